/*
 * A GC cause label with its count; there are no setters, so both are fixed at construction.
 */
package com.renvalor.diamondgc.api.pojo;

public class GCCause {
    private String cause;
    private long count;

    public GCCause(String cause, long count) {
        this.cause = cause;
        this.count = count;
    }

    public String getCause() { return cause; }
    public long getCount() { return count; }

}
