package com.ixvato.tize.models;

/**
 * The sound font a track plays, by name.
 */
public class SoundBank {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
