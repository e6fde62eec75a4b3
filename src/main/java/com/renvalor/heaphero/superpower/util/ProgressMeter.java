/*
 * Subclasses supply getProgressPercentage and may override getExtraInfo and reportProgress;
 * start() runs a daemon thread that passes both values to reportProgress once a second until
 * stopReporting() clears the running flag.
 */
package com.renvalor.heaphero.superpower.util;

/**
 * Reports the progress of a long task once a second from a daemon thread.
 */
public abstract class ProgressMeter {
    private volatile boolean running;
    private Thread thread;

    public abstract int getProgressPercentage();

    public String getExtraInfo() {
        return null;
    }

    public void reportProgress(int percentage, String extraInfo) {
    }

    public void start() {
        running = true;
        thread = new Thread(() -> {
            while (running) {
                reportProgress(getProgressPercentage(), getExtraInfo());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "progress-meter");
        thread.setDaemon(true);
        thread.start();
    }

    public void stopReporting() {
        running = false;
        // Interrupting wakes the thread from its sleep, so it exits at once instead of after the
        // rest of the second.
        if (thread != null) thread.interrupt();
    }
}
