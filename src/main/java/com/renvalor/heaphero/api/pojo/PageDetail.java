package com.renvalor.heaphero.api.pojo;

/**
 * Title and HTML content of a report detail page.
 */
public class PageDetail {
    public String title;
    public String content;
}
