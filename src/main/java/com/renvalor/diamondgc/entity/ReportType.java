package com.renvalor.diamondgc.entity;

/** Stored with toString() and read back with valueOf, so the names are the stored text. */
public enum ReportType {
    API, WEB
}
