/*
 * Lists the two URL schemes; toString gives the lowercase scheme for building URLs.
 */
package com.renvalor.util;

public enum Protocol {
    HTTP("http"),
    HTTPS("https");

    private final String scheme;

    Protocol(String scheme) {
        this.scheme = scheme;
    }

    @Override
    public String toString() {
        return scheme;
    }
}
