/*
 * Holds a Double setting with an inclusive allowed range and a NumberFormat used to display it.
 * setValue first type-checks, then asks isValid against min and max, and keeps the old value when
 * the check fails. The limits can be changed at any time through setLimits, setMin or setMax, and
 * later calls to setValue are checked against them.
 */
package com.solleren.clusterfinder.main.config.parameters;

import com.solleren.clusterfinder.main.config.parameters.gui.DoubleParameterGui;
import com.solleren.clusterfinder.main.config.parameters.gui.ParameterGui;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DoubleParameter extends Parameter
{
    private NumberFormat format;
    private double min;
    private double max;

    protected DoubleParameter()
    {
        // min and max keep Java's default 0.0 here, so isValid accepts only 0.0 until limits are
        // set.
        format = new DecimalFormat( "###.###" );
    }

    public DoubleParameter( String name , Object value , boolean advanced , NumberFormat format )
    {
        super( name , Double.class , value , advanced );
        if ( !( value instanceof Double ) ) {
            throw new IllegalArgumentException( "Value should be double!" );
        }
        this.format = format;
        // Starts unbounded; -Double.MAX_VALUE is the most negative finite double, whereas
        // Double.MIN_VALUE would be the smallest positive one.
        min = -Double.MAX_VALUE;
        max = Double.MAX_VALUE;
    }
    
    /**
     * Leaves format null, so getFormattedValue needs setFormat first.
     */
    public DoubleParameter( String name , Object value , boolean advanced )
    {
        super( name , Double.class , value , advanced );
        if ( !( value instanceof Double ) ) {
            throw new IllegalArgumentException( "Value should be double!" );
        }
        min = -Double.MAX_VALUE;
        max = Double.MAX_VALUE;
    }

    /**
     * The current value is not rechecked against the new limits.
     */
    public void setLimits( double min , double max )
    {
        this.min = min;
        this.max = max;
    }

    public double getDoubleValue()
    {
        return (Double) value;
    }

    public NumberFormat getFormat()
    {
        return format;
    }

    public void setFormat( NumberFormat format )
    {
        this.format = format;
    }

    public String getFormattedValue()
    {
        // With the default "###.###" pattern, 3.14159 displays as "3.142".
        return format.format( ( (Double) value ).doubleValue() );
    }

    public boolean isValid( double newValue )
    {
        // Both bounds are inclusive: with limits 0..1, 1.0 passes and 1.0001 fails.
        if ( newValue < min ) {
            return false;
        }
        if ( newValue > max ) {
            return false;
        }
        return true;
    }

    @Override
    public void setValue( Object value )
    {
        if ( !( value instanceof Double ) ) {
            throw new IllegalArgumentException( "Value should be double!" );
        }
        // A value outside the limits is dropped without error or notification, so callers should
        // check isValid first if they need to know.
        if ( isValid( (double) value ) ) {
            this.value = value;
        }
    }

    @Override
    public ParameterGui getGuiComponent()
    {
        return new DoubleParameterGui( this );
    }

    public double getMin()
    {
        return min;
    }

    public void setMin( double min )
    {
        this.min = min;
    }

    public double getMax()
    {
        return max;
    }

    public void setMax( double max )
    {
        this.max = max;
    }
}
