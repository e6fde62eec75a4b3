/*
 * Heap area a size belongs to: young, old, perm, metaspace or none.
 */
package com.renvalor.diamondgc.entity;

public enum GenType {
    YOUNG, OLD, PERM, METASPACE, NONE
}
