/*
 * Broad class of a collection: young, full, other or unknown.
 */
package com.renvalor.diamondgc.entity;

public enum GCEventType {
    YOUNG, FULL, OTHER, UNKNOWN
}
