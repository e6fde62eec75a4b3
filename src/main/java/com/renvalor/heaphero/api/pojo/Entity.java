package com.renvalor.heaphero.api.pojo;

/**
 * One class in an API list: name, share of the heap, size and number of instances. The getters
 * are what the XML answer (org.json bean reading) writes.
 */
public class Entity {
    private final String name;
    private final String percentage;
    private final String size;
    private final String instances;

    public Entity(String name, String percentage, String size, String instances) {
        this.name = name;
        this.percentage = percentage;
        this.size = size;
        this.instances = instances;
    }

    public String getName() { return name; }
    public String getPercentage() { return percentage; }
    public String getSize() { return size; }
    public String getInstances() { return instances; }
}
