package com.renvalor.heaphero.api.pojo;

/**
 * A large object in the API answer, with the problem it may cause (or null). The getters are what
 * the XML answer (org.json bean reading) writes.
 */
public class ObjectType {
    private final String objectName;
    private final float percentage;
    private final String size;
    private final String problem;

    public ObjectType(String objectName, float percentage, String size, String problem) {
        this.objectName = objectName;
        this.percentage = percentage;
        this.size = size;
        this.problem = problem;
    }

    public String getObjectName() { return objectName; }
    public float getPercentage() { return percentage; }
    public String getSize() { return size; }
    public String getProblem() { return problem; }
}
