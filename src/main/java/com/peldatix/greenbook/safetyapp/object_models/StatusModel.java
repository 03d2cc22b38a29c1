package com.peldatix.greenbook.safetyapp.object_models;

/**
 * A report status. The value, not the id, is what reports carry and send.
 */
public class StatusModel {
    private int id;
    private String title;
    private int value;

    public StatusModel(int id, String title, int value) {
        this.id = id;
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public int getValue() {
        return value;
    }
}
