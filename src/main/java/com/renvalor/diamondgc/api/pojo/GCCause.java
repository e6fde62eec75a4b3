package com.renvalor.diamondgc.api.pojo;

public class GCCause {
    private String cause;
    private long count;

    public GCCause() {
    }

    public GCCause(String cause, long count) {
        this.cause = cause;
        this.count = count;
    }

    public String getCause() { return cause; }
    public void setCause(String cause) { this.cause = cause; }
    public long getCount() { return count; }
    public void setCount(long count) { this.count = count; }

}
