package com.renvalor.common.entity;

/** A boolean that remembers whether it was seen in the input (detected) or only taken as a default (assumed). */
public enum IBoolean {
    DETECTED_TRUE(true, false), ASSUMED_FALSE(false, true);

    private final boolean value;
    private final boolean isAssumed;

    private IBoolean(boolean value, boolean isAssumed) {
        this.value = value;
        this.isAssumed = isAssumed;
    }

    public boolean value() {
        return value;
    }

    public boolean isAssumed() {
        return isAssumed;
    }
}
