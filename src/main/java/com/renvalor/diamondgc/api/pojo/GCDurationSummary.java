/*
 * Ordered list of duration groups; the list is created on the first addGroup, so getGroups returns
 * null until then.
 */
package com.renvalor.diamondgc.api.pojo;

import java.util.ArrayList;
import java.util.List;

public class GCDurationSummary {
    private List<Group> groups;

    public List<Group> getGroups() { return groups; }

    public void addGroup(Group group) {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        groups.add(group);
    }
}
