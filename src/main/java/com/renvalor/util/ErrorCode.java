package com.renvalor.util;

/**
 * Codes passed to the index pages as "err" when an upload carries no file.
 */
public enum ErrorCode {
    NO_GC,
    NO_THREADDUMP,
    NO_HEAP_DUMP
}
