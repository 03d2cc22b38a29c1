/*
 * Holds one hazard variant record, built either from eight explicit values or from a JSONObject
 * whose keys match the field names. The JSON constructor fills fields in declaration order and
 * stops at the first missing or unconvertible key. It prints the exception instead of throwing, so
 * a partly filled object can be returned. The other members are plain getters and setters with no
 * checks.
 */
package com.peldatix.greenbook.safetyapp.object_models;

import org.json.JSONException;
import org.json.JSONObject;

public class HazardVariantsModel {
    private int id;
    private int hazard_id;
    private int is_removed;
    private int status;
    private String hv_title;
    private String hv_desc;
    private String date_created;
    private String updated_at;
    public HazardVariantsModel(int id, int hazard_id, int is_removed, int status, String hv_title, String hv_desc, String date_created, String updated_at) {
        this.id = id;
        this.hazard_id = hazard_id;
        this.is_removed = is_removed;
        this.status = status;
        this.hv_title = hv_title;
        this.hv_desc = hv_desc;
        this.date_created = date_created;
        this.updated_at = updated_at;
    }
    /**
     * Fields read before a failing key keep their values, and the rest stay at Java defaults. For
     * example, if "status" is absent, id, hazard_id and is_removed are set, while status is 0 and
     * all four strings are null. Android's JSONObject also coerces values, so getInt accepts a
     * numeric string such as "7" and getString turns a number into text.
     */
    public HazardVariantsModel(JSONObject jsonObject){
        try {
            this.id = jsonObject.getInt("id");
            this.hazard_id = jsonObject.getInt("hazard_id");
            this.is_removed = jsonObject.getInt("is_removed");
            this.status = jsonObject.getInt("status");
            this.hv_title = jsonObject.getString("hv_title");
            this.hv_desc = jsonObject.getString("hv_desc");
            this.date_created = jsonObject.getString("date_created");
            this.updated_at = jsonObject.getString("updated_at");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getHazard_id() {
        return hazard_id;
    }

    public void setHazard_id(int hazard_id) {
        this.hazard_id = hazard_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIs_removed() {
        return is_removed;
    }

    public void setIs_removed(int is_removed) {
        this.is_removed = is_removed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getHv_title() {
        return hv_title;
    }

    public void setHv_title(String hv_title) {
        this.hv_title = hv_title;
    }

    public String getHv_desc() {
        return hv_desc;
    }

    public void setHv_desc(String hv_desc) {
        this.hv_desc = hv_desc;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }
}
