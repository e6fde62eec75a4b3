package com.renvalor.heaphero.entity.web;

/**
 * Memory taken by object headers.
 */
public class ObjectHeadersResponse {
    public String headersSize;
    public String percentage;
}
