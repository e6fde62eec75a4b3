/*
 * Lists two problem scopes, APP and DEVICE, with no behaviour attached.
 */
package com.renvalor.fastthread.entity;

public enum ProblemScope {
	APP, DEVICE
}
