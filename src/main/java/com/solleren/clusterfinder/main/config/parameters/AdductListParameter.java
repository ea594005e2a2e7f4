/*
 * Holds the set of ChemicalModification entries chosen as adducts and exposes them as a sorted
 * set, a ";"-joined name string, or a list filtered by polarity. The constructor and setValue both
 * copy incoming collections into the same TreeSet, and getValue returns that set rather than the
 * inherited value field.
 */
package com.solleren.clusterfinder.main.config.parameters;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.main.config.parameters.gui.AdductListParameterGui;
import com.solleren.clusterfinder.main.config.parameters.gui.ParameterGui;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AdductListParameter extends Parameter
{

    /**
     * Sorted by ChemicalModification's own ordering, so entries that compare as equal are kept
     * once.
     */
    private Collection<ChemicalModification> selectedModifications;

    protected AdductListParameter()
    {
        selectedModifications = new TreeSet<>();
    }

    public AdductListParameter( String name , Collection<ChemicalModification> values , boolean advanced )
    {
        super( name , Collection.class , values , advanced );
        if ( !( values instanceof Collection ) ) {
            throw new IllegalArgumentException( "Value should be a collection of objects!" );
        }
        // The inherited value field keeps the caller's collection, while this copy is what
        // getValue, getModifications and the string form read.
        selectedModifications = new TreeSet<>();
        selectedModifications.addAll( values );
    }

    public String getStringValue()
    {
        // Names are joined in the set's sorted order; two entries named "M+H" and "M+Na" give
        // "M+H;M+Na" if they sort in that order, and an empty set gives "".
        return StringUtils.join( selectedModifications.stream().map( ( modification ) ->
        {
            return modification.getName();
        } ).collect( Collectors.toList() ) , ";" );
    }

    public Collection<ChemicalModification> getModifications()
    {
        return selectedModifications;
    }

    public Collection<ChemicalModification> getModificationsForPolarity( Polarity polarity )
    {
        // Builds a new list on each call, so changing it does not touch the selection.
        return selectedModifications.stream().filter( ( modification ) ->
        {
            return modification.getPolarity().equals( polarity );
        } ).collect( Collectors.toList() );
    }

    @Override
    public void setValue( Object adducts )
    {
        // A non-collection argument is ignored without error; a collection replaces the whole
        // selection by clearing first and then adding.
        if ( Collection.class.isAssignableFrom( adducts.getClass() ) ) {
            selectedModifications.clear();
            selectedModifications.addAll( ( Collection<ChemicalModification> ) adducts );
        }
    }

    @Override
    public Object getValue()
    {
        return selectedModifications;
    }


    @Override
    public ParameterGui getGuiComponent()
    {
        return new AdductListParameterGui( this );
    }
}
