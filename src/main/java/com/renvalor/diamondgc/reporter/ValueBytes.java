package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter.Format;

/** A number with its byte unit, e.g. "512m" → 512, mb. */
public class ValueBytes {
    private float value;
    private Format format;

    public ValueBytes(float value, Format format) {
        this.value = value;
        this.format = format;
    }

    /** Drops the unit suffix of suffixLen characters and reads the number before it. */
    public static ValueBytes buildValueBytes(String input, int suffixLen, Format format) {
        return new ValueBytes(Float.parseFloat(input.substring(0, input.length() - suffixLen).trim()), format);
    }

    public float getValue() {
        return value;
    }

    public Format getFormat() {
        return format;
    }
}
