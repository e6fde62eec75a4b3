/*
 * Immutable holder of one text figure, the combined size of all object headers, for the API
 * answer.
 */
package com.renvalor.heaphero.api.pojo;

/**
 * Memory taken by object headers.
 */
public class ObjectsHeaderSummary {
    private final String allHeadersSize;

    public ObjectsHeaderSummary(String allHeadersSize) {
        this.allHeadersSize = allHeadersSize;
    }

    public String getAllHeadersSize() { return allHeadersSize; }
}
