/*
 * Maps a free-text label to one of four stored data kinds, each pairing a short tag used to match
 * text with a file name.
 */
package com.renvalor.runmetrics.entity;

import com.renvalor.util.StringUtil;

public enum DataType {

    GC("gc", "gc.txt"),
    THREAD_DUMP("td", "td.txt"),
    HEAP_DUMP("hd", "hd.zip"),
    CPU("cpu", "cpu.txt");

    private DataType(String text, String fileName) {
        this.text = text;
        this.fileName = fileName;
    }

    /**
     * Matches by substring on the lower-cased text, in declaration order. So "TD.3" gives
     * THREAD_DUMP, and text containing both "gc" and "td" gives GC. Null or invalid text, or text
     * that matches no tag, gives null.
     */
    public static DataType fromText(String text) {
        if (!StringUtil.isValid(text)) {
            return null;
        }

        for (DataType dataType : DataType.values()) {
            if (text.toLowerCase().contains(dataType.text)) {
                return dataType;
            }
        }

        return null;
    }

    private String text;
    private String fileName;

    public String getText() {
        return text;
    }

    public String fileName() {
        return fileName;
    }
}
