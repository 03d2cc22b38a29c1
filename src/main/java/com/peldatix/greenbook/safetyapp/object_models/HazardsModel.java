/*
 * Holds one hazard; only its id and title are exposed, while status and date_created are stored
 * with no accessor.
 */
package com.peldatix.greenbook.safetyapp.object_models;

/**
 * A hazard (report subject) as DataManager.getDataHazards reads it.
 */
public class HazardsModel {
    private int id;
    private String title;
    private int status;
    private String date_created;

    /**
     * Assigns the arguments as given, without checks.
     */
    public HazardsModel(int id, String title, int status, String date_created) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.date_created = date_created;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
