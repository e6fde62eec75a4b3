package com.renvalor.heaphero.entity;

/**
 * The memory problems the report shows reference chains for, with the page of advice on each.
 */
public enum ProblemType {
    BOXED_NUMBERS("boxed", "boxed-numbers.jsp"),
    DUPLICATE_STRINGS("dstrings", "duplicate-strings.jsp");

    private final String text;
    private final String recommendationLocation;

    ProblemType(String text, String recommendationLocation) {
        this.text = text;
        this.recommendationLocation = recommendationLocation;
    }

    /** The type whose text or name matches (ignoring case), or null. */
    public static ProblemType fromText(String text) {
        for (ProblemType pt : values()) {
            if (pt.text.equalsIgnoreCase(text) || pt.name().equalsIgnoreCase(text)) return pt;
        }
        return null;
    }

    public String getRecommendationLocation() {
        return recommendationLocation;
    }
}
