package com.renvalor.heaphero.superpower.dump.read;

/**
 * Thrown when the heap dump file does not hold what its records say (truncated or not HPROF).
 */
public class DumpCorruptedException extends RuntimeException {
    public DumpCorruptedException(String message) {
        super(message);
    }
}
