package com.ixvato.tize.models;

/**
 * A named effect setting with the range its value was given in.
 */
public class Parameter {
    private String name;
    private float value;
    private float minValue;
    private float maxValue;

    public String getName() {
        return name;
    }

    public float getValue() {
        return value;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }
}
