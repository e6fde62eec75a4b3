package com.renvalor.ycrash.entity;

/**
 * Kernel parameters of the incident's host; no parser fills it yet.
 */
public class KernelData {
}
