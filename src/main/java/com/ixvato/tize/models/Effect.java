package com.ixvato.tize.models;

import java.util.ArrayList;

/**
 * One effect of a track. The type is a four-character code (see EffectUtils) and a bypass of 1
 * turns the effect off.
 */
public class Effect {
    private int effectType;
    private int bypass;
    private ArrayList<Parameter> parameters;

    public int getEffectType() {
        return effectType;
    }

    public int getBypass() {
        return bypass;
    }

    public ArrayList<Parameter> getParameters() {
        return parameters;
    }
}
