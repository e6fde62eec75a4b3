package com.renvalor.ycrash.entity;

/**
 * Ping results of the incident's host; no parser fills it yet.
 */
public class PingData {
}
