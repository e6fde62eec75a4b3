package com.renvalor.util;

/**
 * Uncompressed file types accepted in uploads (the capture agent writes .out, .txt and .log
 * files); compressed ones are listed by ContentEncoding.
 */
public enum SupportedFileType {
    TXT,
    LOG,
    OUT;

    /** "txt, log, out, " - the same form as ContentEncoding.getSupportedEncodings(). */
    public static String getSupportedEncodings() {
        StringBuilder content = new StringBuilder();
        for (SupportedFileType type : values()) {
            content.append(type.name().toLowerCase()).append(", ");
        }
        return content.toString();
    }
}
