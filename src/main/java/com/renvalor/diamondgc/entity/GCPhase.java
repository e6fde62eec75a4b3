/*
 * A phase with a display label and whether it pauses the application.
 */
package com.renvalor.diamondgc.entity;

public interface GCPhase {
    String getDisplayText();

    boolean isSTWPhase();
}
