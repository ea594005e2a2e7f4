/*
 * Holds an Integer setting with inclusive limits and an optional NumberFormat for display.
 * setValue type-checks the argument, then checks it against min and max through isValid, and keeps
 * the old value when either check fails. The limits can be changed later through setLimits, setMin
 * or setMax.
 */
package com.solleren.clusterfinder.main.config.parameters;

import com.solleren.clusterfinder.main.config.parameters.gui.IntegerParameterGui;
import com.solleren.clusterfinder.main.config.parameters.gui.ParameterGui;

import java.text.NumberFormat;

public class IntegerParameter extends Parameter
{
    private static final long serialVersionUID = 7842418611213691453L;
    private int min;
    private int max;
    private NumberFormat format;

    /**
     * min, max and value are left at 0, 0 and null, so isValid accepts only 0 until limits are
     * set.
     */
    protected IntegerParameter()
    {
    }

    public IntegerParameter( String name , Object value , boolean advanced )
    {
        super( name , Integer.class , value , advanced );
        if ( !( value instanceof Integer ) ) {
            throw new IllegalArgumentException( "Value should be integer!" );
        }
        // Starts with the full int range as limits, so any Integer is accepted.
        min = Integer.MIN_VALUE;
        max = Integer.MAX_VALUE;
    }

    public IntegerParameter( String name , Object value , boolean advanced , NumberFormat format )
    {
        super( name , Double.class , value , advanced );
        if ( !( value instanceof Integer ) ) {
            throw new IllegalArgumentException( "Value should be integer!" );
        }
        min = Integer.MIN_VALUE;
        max = Integer.MAX_VALUE;
        this.format = format;
    }

    public int getIntegerValue()
    {
        return (int) value;
    }

    public String getFormattedValue()
    {
        // Without a format the plain decimal form is used, for example 1500 becomes "1500".
        if ( format == null ) {
            return Integer.toString( (int) ( value ) );
        } else {
            return format.format( (int) ( value ) );
        }
    }

    /**
     * The current value is not rechecked when limits change.
     */
    public void setLimits( int min , int max )
    {
        this.min = min;
        this.max = max;
    }

    @Override
    public void setValue( Object value )
    {
        if ( !( value instanceof Integer ) ) {
            throw new IllegalArgumentException( "Value should be integer!" );
        }
        // Out-of-range values are dropped without error; with limits 1..10, setValue(11) keeps the
        // old value.
        if ( isValid( (int) value ) ) {
            this.value = value;
        }
    }

    @Override
    public ParameterGui getGuiComponent()
    {
        return new IntegerParameterGui( this );
    }

    /**
     * @param newValue the value to check
     * @return true if the value lies within the limits
     */
    public boolean isValid( int newValue )
    {
        // Both bounds are inclusive, so newValue equal to min or max passes.
        if ( newValue < min ) {
            return false;
        }
        if ( newValue > max ) {
            return false;
        }
        return true;

    }

    /**
     * @return the min
     */
    public int getMin()
    {
        return min;
    }

    /**
     * @param min the min to set
     */
    public void setMin( int min )
    {
        this.min = min;
    }

    /**
     * @return the max
     */
    public int getMax()
    {
        return max;
    }

    /**
     * @param max the max to set
     */
    public void setMax( int max )
    {
        this.max = max;
    }

}
