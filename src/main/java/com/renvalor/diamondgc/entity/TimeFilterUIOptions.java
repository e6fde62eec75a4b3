/*
 * Gathers options for a time filter: a list of before-end-time choices added one by one, and a
 * single start-end option.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

public class TimeFilterUIOptions {
    /**
     * Created empty and only appended to, so getBeforeEndTimeOptions never returns null.
     */
    private List<TimeFilterInput> beforeEndTimeOptions = new ArrayList<>();
    private TimeFilterInput startEndTimeOption;

    public void addBeforeEndTimeOption(TimeFilterInput option) { beforeEndTimeOptions.add(option); }
    public List<TimeFilterInput> getBeforeEndTimeOptions() { return beforeEndTimeOptions; }
    public void setStartEndTimeOption(TimeFilterInput option) { this.startEndTimeOption = option; }
}
