/*
 * Defines a fixed set of three operating system family constants.
 */
package com.renvalor.common.entity;

public enum OSType
{
    LINUX,
    WINDOWS,
    MAC
}
