/*
 * Wraps a single String setting. The constructor and setValue both reject anything that is not a
 * String, including null, with IllegalArgumentException, so getStringValue only ever sees a String
 * or the null left by the no-argument constructor.
 */
package com.solleren.clusterfinder.main.config.parameters;

import com.solleren.clusterfinder.main.config.parameters.gui.ParameterGui;
import com.solleren.clusterfinder.main.config.parameters.gui.StringParameterGui;

public class StringParameter extends Parameter
{

    protected StringParameter()
    {
    }

    public StringParameter(String name, Object value , boolean advanced )
    {
        super( name , String.class , value , advanced );
        if ( !( value instanceof String ) ) {
            throw new IllegalArgumentException( "Value should be string!" );
        }
    }

    public String getStringValue()
    {
        return (String) value;
    }
    
    @Override
    public void setValue( Object value )
    {
        if ( !( value instanceof String ) ) {
            throw new IllegalArgumentException( "Value should be string!" );
        }
        // The string is stored as given, with no trimming, and no change event is fired.
        this.value = value;
    }

    @Override
    public ParameterGui getGuiComponent()
    {
        return new StringParameterGui( this );
    }
}
