package com.renvalor.diamondgc.entity;

/**
 * How a log line carries its timestamp: CLASSIC "2019-07-11T15:44:47.888+0100: 1.992:", UNIFIED
 * "[2019-07-11T15:44:47.888+0100][0.667s]", IBM/IBM_OLD verbose-gc XML attributes, HP, ANDROID logcat
 * and COMPACT.
 */
public enum TimestampType {
    CLASSIC, UNIFIED, IBM, IBM_OLD, HP, ANDROID, COMPACT
}
