package com.renvalor.util;

/**
 * Titles of the error page; an error text is "title_@_html".
 */
public enum ErrorTitle {
    LIMIT_EXCEEDED("Limit exceeded");

    private final String title;

    ErrorTitle(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }
}
