/*
 * Lets the user pick one value from a fixed set of allowed objects: values holds the choices and
 * the inherited value field holds the current pick. setValue only accepts members of the choice
 * set, and the GUI component reads both through getObjectCollection and the value.
 */
package com.solleren.clusterfinder.main.config.parameters;

import com.solleren.clusterfinder.main.config.parameters.gui.CollectionParameterGui;
import com.solleren.clusterfinder.main.config.parameters.gui.ParameterGui;

import java.util.Collection;
import java.util.LinkedHashSet;

public class CollectionParameter extends Parameter
{
    private static final long serialVersionUID = 669254461693130123L;
    private Collection<Object> values;

    protected CollectionParameter()
    {
        // Leaves value null, so getStringValue throws until a choice is set.
        values = new LinkedHashSet<>();
    }

    public CollectionParameter( String name , Collection<Object> values, Object value, boolean advanced )
    {
        super( name , Collection.class , value , advanced );
        if ( !( values instanceof Collection ) ) {
            throw new IllegalArgumentException( "Value should be a collection of objects!" );
        }
        // A LinkedHashSet keeps the choices in the order given and drops duplicates; the initial
        // value is not checked against them.
        this.values = new LinkedHashSet<>();
        this.values.addAll( values );
    }
    
    public String getStringValue()
    {
        return value.toString();
    }

    @Override
    public void setValue( Object value )
    {
        // An object outside the choices is ignored without error; with choices {"A", "B"},
        // setValue("C") leaves the current pick unchanged.
        if ( values.contains( value ) ) {
            this.value = value;
        }
    }

    public Collection getObjectCollection()
    {
        // Returns the live set, so changes made by a caller alter which values setValue accepts.
        return values;
    }
    
    @Override
    public ParameterGui getGuiComponent()
    {
        return new CollectionParameterGui( this );
    }
}
