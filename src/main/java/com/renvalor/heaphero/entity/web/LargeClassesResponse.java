package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.api.pojo.PageDetail;

import java.util.HashMap;
import java.util.Map;

/**
 * The class histogram table and a detail page per class row.
 */
public class LargeClassesResponse {
    public String buildLargeClasses;
    public Map<Integer, PageDetail> classDetails = new HashMap<>();

    public Map<Integer, PageDetail> getClassDetails() {
        return classDetails;
    }
}
