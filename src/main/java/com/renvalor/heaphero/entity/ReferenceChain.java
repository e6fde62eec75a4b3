package com.renvalor.heaphero.entity;

/**
 * A chain of references from a GC root down to objects of a problem type, with their totals.
 */
public class ReferenceChain {
    public final String chain;
    public final int nObjects;
    public final String size;

    public ReferenceChain(String chain, int nObjects, String size) {
        this.chain = chain;
        this.nObjects = nObjects;
        this.size = size;
    }
}
