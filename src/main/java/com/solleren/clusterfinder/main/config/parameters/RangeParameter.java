/*
 * Holds a Range setting whose lower and upper ends must stay inside inclusive outer limits, plus a
 * NumberFormat for display. setValue type-checks the new Range and keeps it only when isValid
 * passes. getRange gives the current value to callers such as the GUI component.
 */
package com.solleren.clusterfinder.main.config.parameters;

import com.solleren.clusterfinder.main.config.parameters.gui.ParameterGui;
import com.solleren.clusterfinder.main.config.parameters.gui.RangeParameterGui;
import com.solleren.clusterfinder.utils.Range;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class RangeParameter extends Parameter {

    private NumberFormat format;
    private double min;
    private double max;

    /**
     * min and max stay at 0.0 here, so only a range of 0 to 0 passes isValid until limits are set.
     */
    protected RangeParameter() {
        format = new DecimalFormat("###.###");

    }

    /**
     * Leaves format null; only the four-argument and no-argument constructors supply one.
     */
    public RangeParameter(String name, Object value, boolean advanced) {
        super(name, Range.class, value, advanced);
        if (!(value instanceof Range)) {
            throw new IllegalArgumentException("Value should be Range!");
        }
        min = -Double.MAX_VALUE;
        max = Double.MAX_VALUE;

    }

    public RangeParameter(String name, Object value, boolean advanced, NumberFormat format) {
        super(name, Range.class, value, advanced);
        if (!(value instanceof Range)) {
            throw new IllegalArgumentException("Value should be Range!");
        }
        this.format = format;
        min = -Double.MAX_VALUE;
        max = Double.MAX_VALUE;
    }

    public void setLimits(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public boolean isValid(Range range) {
        // Only the ends are checked against the limits: with limits 0..100, a range of 5..120
        // fails because its max is over 100, while 5..80 passes.
        if (range.getMin() < min) {
            return false;
        }
        if (range.getMax() > max) {
            return false;
        }
        return true;
    }

    @Override
    public void setValue(Object newValue) {
        if (!(newValue instanceof Range)) {
            throw new IllegalArgumentException("Value should be Range!");
        }
        // A range that fails the check is dropped without error, and the previous range stays.
        if (isValid((Range) newValue)) {
            super.value = newValue;
        }
    }

    public Range getRange() {
        return (Range) value;
    }

    @Override
    public ParameterGui getGuiComponent() {
        return new RangeParameterGui(this);
    }

    /**
     * @return the format
     */
    public NumberFormat getFormat() {
        return format;
    }

    /**
     * @param format the format to set
     */
    public void setFormat(NumberFormat format) {
        this.format = format;
    }

    /**
     * @return the min
     */
    public double getMin() {
        return min;
    }

    /**
     * @param min the min to set
     */
    public void setMin(double min) {
        this.min = min;
    }

    /**
     * @return the max
     */
    public double getMax() {
        return max;
    }

    /**
     * @param max the max to set
     */
    public void setMax(double max) {
        this.max = max;
    }

}
