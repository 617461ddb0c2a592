package com.lanvebex;

/**
 * An application property as the widget service holds it: its server id and its value.
 */
public class ApplicationProperty {
    private final String id;
    private final String value;

    public ApplicationProperty(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
