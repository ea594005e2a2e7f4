/*
 * Keeps the list of per-element count limits for formula generation and turns the enabled ones
 * into a CDK ElementRule. getElementRule looks up each enabled symbol's major isotope and adds its
 * min-max range to a MolecularFormulaRange, with an optional override for carbon. setValue accepts
 * either an encoded string or a collection, and getValue and getStringValue both read the same
 * elementLimits list.
 */
package com.solleren.clusterfinder.main.config.parameters;

import com.solleren.clusterfinder.data.ElementLimit;
import com.solleren.clusterfinder.main.config.parameters.gui.ElementLimitsParameterGui;
import com.solleren.clusterfinder.main.config.parameters.gui.ParameterGui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.formula.rules.ElementRule;
import org.openscience.cdk.interfaces.IIsotope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElementLimitsParameter extends Parameter
{

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger( ElementLimitsParameter.class );

    /**
     * Holds the limits in the order they were given; getElementLimits hands out this live list.
     */
    private List<ElementLimit> elementLimits;

    protected ElementLimitsParameter()
    {
        elementLimits = new ArrayList<>();
    }

    public ElementLimitsParameter( String name , Collection<ElementLimit> values , boolean advanced )
    {
        // The superclass and this field each get their own copy, so the inherited value field is a
        // separate list until the first setValue.
        super( name , Collection.class, new ArrayList<>(values) , advanced );
        elementLimits = new ArrayList<>();
        elementLimits.addAll( values );
    }

    public List<ElementLimit> getElementLimits()
    {
        return elementLimits;
    }

    /**
     * Builds an ElementRule containing only the user-enabled elements. The
     * molecular formula carbon count, when known, replaces the carbon range.
     * Unlisted CDK elements are not added to the generator.
     *
     * @param numberOfCarbons molecular formula carbon count, or zero when
     * unknown
     * @return CDK element rule
     */
    public ElementRule getElementRule( int numberOfCarbons )
    {
        ElementRule elementRule = new ElementRule();
        MolecularFormulaRange elementContainer = new MolecularFormulaRange();
        Isotopes isotopes;
        // Isotopes.getInstance reads CDK's isotope data and can fail with IOException; in that
        // case the rule comes back with no element ranges applied.
        try {
            isotopes = Isotopes.getInstance();
        } catch ( IOException exception ) {
            LOGGER.error( "Could not load the CDK isotope factory; formula generation cannot proceed" , exception );
            return elementRule;
        }

        for ( ElementLimit limit : elementLimits ) {
            // Disabled elements are left out of the range entirely, so a carbon count is ignored
            // when the carbon limit itself is disabled.
            if ( !limit.isEnabled() ) {
                continue;
            }
            IIsotope isotope = isotopes.getMajorIsotope( limit.getSymbol() );
            // getMajorIsotope returns null for a symbol CDK does not know, and that limit is
            // skipped with a warning rather than stopping the build.
            if ( isotope == null ) {
                LOGGER.warn( "Unknown element symbol \"{}\" in the formula generator element limits" ,
                        limit.getSymbol() );
                continue;
            }
            // A positive carbon count pins carbon to exactly that number: with numberOfCarbons 12
            // and a stored limit of 0..50, carbon is added as 12..12; with 0 the stored 0..50 is
            // used.
            if ( "C".equals( limit.getSymbol() ) && numberOfCarbons > 0 ) {
                elementContainer.addIsotope( isotope , numberOfCarbons , numberOfCarbons );
            } else {
                elementContainer.addIsotope( isotope , limit.getMin() , limit.getMax() );
            }
        }

        try {
            // ElementRule expects its ranges wrapped as the single entry of an Object array; if
            // this throws, the rule is still returned and only the error is logged.
            elementRule.setParameters( new Object[]{elementContainer} );
        } catch ( CDKException exception ) {
            LOGGER.error( "Could not apply the element ranges to the CDK element rule" , exception );
        }
        return elementRule;
    }

    public String getStringValue()
    {
        return ElementLimit.encode( elementLimits );
    }

    @Override
    public void setValue( Object value )
    {
        // A string is passed to ElementLimit.decode, and a collection is copied into a new list;
        // both cases point the inherited value at the same list as elementLimits, and any other
        // type leaves both unchanged.
        if ( value instanceof String ) {
            elementLimits = ElementLimit.decode( (String) value );
            super.value = elementLimits;
        } else if ( value instanceof Collection ) {
            elementLimits = new ArrayList<>( (Collection<ElementLimit>) value );
            super.value = elementLimits;
        }
    }

    @Override
    public Object getValue()
    {
        return elementLimits;
    }

    @Override
    public ParameterGui getGuiComponent()
    {
        return new ElementLimitsParameterGui( this );
    }
}
