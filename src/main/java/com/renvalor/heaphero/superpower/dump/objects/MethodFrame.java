/*
 * Holds one stack frame's class, method, source file and line number and prints it like a line of
 * a Java stack trace.
 */
package com.renvalor.heaphero.superpower.dump.objects;

/**
 * One frame of a thread's stack trace.
 */
public class MethodFrame {
    public final String className;
    public final String methodName;
    public final String sourceFile;
    public final int lineNumber;

    public MethodFrame(String className, String methodName, String sourceFile, int lineNumber) {
        this.className = className;
        this.methodName = methodName;
        this.sourceFile = sourceFile;
        this.lineNumber = lineNumber;
    }

    /** As Throwable prints it: at pkg.Cls.method(File.java:12); hprof uses -3 for native methods. */
    @Override
    public String toString() {
        String location;
        // -3 is tested first, so a native frame prints Native Method even with a source file; a
        // null file gives Unknown Source; any other line of 0 or below prints the file alone, as
        // in Foo.java.
        if (lineNumber == -3) {
            location = "Native Method";
        } else if (sourceFile == null) {
            location = "Unknown Source";
        } else {
            location = lineNumber > 0 ? sourceFile + ":" + lineNumber : sourceFile;
        }
        return "at " + className + "." + methodName + "(" + location + ")";
    }
}
