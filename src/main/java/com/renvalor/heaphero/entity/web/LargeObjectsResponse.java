package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.api.pojo.PageDetail;

import java.util.HashMap;
import java.util.Map;

/**
 * The largest objects (GC roots with what they retain): table, chart data and detail pages.
 */
public class LargeObjectsResponse {
    public String largeObjects;
    public String largeObjectsJSON;
    public Map<Integer, PageDetail> objectDetails = new HashMap<>();

    public void addObjectDetail(int id, PageDetail pageDetail) {
        objectDetails.put(id, pageDetail);
    }
}
