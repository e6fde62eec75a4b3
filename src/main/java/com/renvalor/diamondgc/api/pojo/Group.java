/*
 * One bucket of the duration summary: start and end bounds as text and the number of GCs in it,
 * all fixed at construction.
 */
package com.renvalor.diamondgc.api.pojo;

public class Group {
    private String start;
    private String end;
    private int numberOfGCs;

    public Group(String start, String end, int numberOfGCs) {
        this.start = start;
        this.end = end;
        this.numberOfGCs = numberOfGCs;
    }

    public String getStart() { return start; }
    public String getEnd() { return end; }
    public int getNumberOfGCs() { return numberOfGCs; }

}
