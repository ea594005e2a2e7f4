/*
 * Wraps a single Boolean setting and gives its GUI editor a primitive view of it. Both the
 * constructor and setValue reject anything that is not a Boolean, including null, with
 * IllegalArgumentException.
 */
package com.solleren.clusterfinder.main.config.parameters;

import com.solleren.clusterfinder.main.config.parameters.gui.BooleanParameterGui;
import com.solleren.clusterfinder.main.config.parameters.gui.ParameterGui;

public class BooleanParameter extends Parameter
{

    /**
     * Leaves value null, so getBooleanValue throws until a Boolean has been set.
     */
    protected BooleanParameter()
    {
    }

    public BooleanParameter( String name , Object value , boolean advanced )
    {
        super( name , Boolean.class , value , advanced );
        if ( !( value instanceof Boolean ) ) {
            throw new IllegalArgumentException( "Value should be boolean!" );
        }
    }
    
    public boolean getBooleanValue()
    {
        return (Boolean)value;
    }

    @Override
    public void setValue( Object value )
    {
        if ( !( value instanceof Boolean ) ) {
            throw new IllegalArgumentException( "Value should be boolean!" );
        }
        // Stores the value without calling fireParameterEvent.
        this.value = value;
    }

    
    @Override
    public ParameterGui getGuiComponent()
    {
        return new BooleanParameterGui( this );
    }
    
}
