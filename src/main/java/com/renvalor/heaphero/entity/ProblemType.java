package com.renvalor.heaphero.entity;

/**
 * The memory problems the report shows reference chains for, with the page of advice on each.
 */
public enum ProblemType {
    BOXED_NUMBERS("boxed-numbers.jsp");

    private final String recommendationLocation;

    ProblemType(String recommendationLocation) {
        this.recommendationLocation = recommendationLocation;
    }

    /** The type whose name matches (ignoring case), or null. */
    public static ProblemType fromText(String text) {
        for (ProblemType pt : values()) {
            if (pt.name().equalsIgnoreCase(text)) return pt;
        }
        return null;
    }

    public String getRecommendationLocation() {
        return recommendationLocation;
    }
}
