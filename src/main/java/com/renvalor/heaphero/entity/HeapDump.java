package com.renvalor.heaphero.entity;

import java.util.List;

/**
 * A heap dump as the text pipeline reads it: its class histogram.
 */
public class HeapDump {
    public final List<ObjectStatistics> classHistogram;

    public HeapDump(List<ObjectStatistics> classHistogram) {
        this.classHistogram = classHistogram;
    }
}
