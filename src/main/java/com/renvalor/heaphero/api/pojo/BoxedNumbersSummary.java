/*
 * Carries the boxed-numbers figures of the heap API answer as ready-made strings, set one by one
 * through the setters; nothing here checks, parses or computes them, so a field left unset stays
 * null.
 */
package com.renvalor.heaphero.api.pojo;

import java.util.List;

/**
 * Boxed numbers in the heap: how many, the memory they take and the largest classes.
 */
public class BoxedNumbersSummary {
    private String totalBoxedObjects;
    private String wastedMemorySize;
    private String wastedMemoryPercentage;
    /**
     * Entity rows, each a class name with its share, size and instance count as text, for the
     * largest boxed-number classes; null until setBoxedNumbers is called.
     */
    private List<Entity> boxedNumbers;

    public String getTotalBoxedObjects() { return totalBoxedObjects; }
    public void setTotalBoxedObjects(String totalBoxedObjects) { this.totalBoxedObjects = totalBoxedObjects; }
    public String getWastedMemorySize() { return wastedMemorySize; }
    public void setWastedMemorySize(String wastedMemorySize) { this.wastedMemorySize = wastedMemorySize; }
    public String getWastedMemoryPercentage() { return wastedMemoryPercentage; }
    public void setWastedMemoryPercentage(String wastedMemoryPercentage) { this.wastedMemoryPercentage = wastedMemoryPercentage; }
    public List<Entity> getBoxedNumbers() { return boxedNumbers; }
    public void setBoxedNumbers(List<Entity> boxedNumbers) { this.boxedNumbers = boxedNumbers; }
}
