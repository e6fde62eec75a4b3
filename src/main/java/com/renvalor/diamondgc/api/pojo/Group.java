package com.renvalor.diamondgc.api.pojo;

public class Group {
    private String start;
    private String end;
    private int numberOfGCs;

    public Group() {
    }

    public Group(String start, String end, int numberOfGCs) {
        this.start = start;
        this.end = end;
        this.numberOfGCs = numberOfGCs;
    }

    public String getStart() { return start; }
    public void setStart(String start) { this.start = start; }
    public String getEnd() { return end; }
    public void setEnd(String end) { this.end = end; }
    public int getNumberOfGCs() { return numberOfGCs; }
    public void setNumberOfGCs(int numberOfGCs) { this.numberOfGCs = numberOfGCs; }

}
