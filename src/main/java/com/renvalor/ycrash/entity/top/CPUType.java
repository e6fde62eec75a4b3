/*
 * Fixes the eight CPUType constants; code matching on them must use these exact lowercase names.
 */
package com.renvalor.ycrash.entity.top;

public enum CPUType {
	us,
	sy,
	ni,
	id,
	wa,
	hi,
	si,
	st
}
