/*
 * Pairs a safepoint's total duration with the time taken to reach it; both doubles are fixed at
 * construction and have no setters.
 */
package com.renvalor.diamondgc.entity;

public class SafePoint {
    private double safePointDuration;
    private double timeToSafePoint;

    public SafePoint(double safePointDuration, double timeToSafePoint) {
        this.safePointDuration = safePointDuration;
        this.timeToSafePoint = timeToSafePoint;
    }

    public double getSafePointDuration() {
        return safePointDuration;
    }

    public double getTimeToSafePoint() {
        return timeToSafePoint;
    }
}
