/*
 * Holds one defect report as thirteen plain fields and converts it to and from org.json objects
 * under keys identical to the field names. An object made by getJsObject can therefore be passed
 * back to the JSON constructor to rebuild the same values. The thirteen-argument constructor sets
 * every field directly, and the getters and setters read and write single fields with no checks.
 */
package com.peldatix.greenbook.safetyapp.defects_check;

import org.json.JSONException;
import org.json.JSONObject;

public class DefectModel {

    /**
     * Ids and flags are plain ints with no range checks, and status and is_removed keep whatever
     * number the source gives. date_created and updated_at are kept as unparsed strings.
     */
    int id;
    int user_id;
    int company_id;
    int location_id;
    int hazard_id;
    int hv_id;
    int image_id;
    int status;
    String note;
    String essence;
    String date_created;
    int is_removed;
    String updated_at;

    /**
     * Assigns all thirteen fields as given, so a null string stays null and is later left out by
     * getJsObject.
     */
    public DefectModel(int id, int user_id, int company_id, int location_id, int hazard_id, int hv_id, int image_id, int status, String note, String essence, String date_created, int is_removed, String updated_at) {
        this.id = id;
        this.user_id = user_id;
        this.company_id = company_id;
        this.location_id = location_id;
        this.hazard_id = hazard_id;
        this.hv_id = hv_id;
        this.image_id = image_id;
        this.status = status;
        this.note = note;
        this.essence = essence;
        this.date_created = date_created;
        this.is_removed = is_removed;
        this.updated_at = updated_at;
    }

    /**
     * Fills the fields in order. A missing text key, as getJsObject leaves out for a null value,
     * reads as null. The first missing or wrongly typed number key stops the rest, so those
     * fields keep their defaults (0 or null) and no exception reaches the caller.
     */
    public DefectModel(JSONObject object) {

        try {
            // Key order matters. If id fails, every field stays at its default; if is_removed
            // fails, the note, essence and date_created already read are kept.
            this.id = object.getInt("id");
            this.user_id = object.getInt("user_id");
            this.company_id = object.getInt("company_id");
            this.location_id = object.getInt("location_id");
            this.hazard_id = object.getInt("hazard_id");
            this.hv_id = object.getInt("hv_id");
            this.image_id= object.getInt("image_id");
            this.status = object.getInt("status");
            this.note=object.optString("note", null);
            this.essence=object.optString("essence", null);
            this.date_created=object.optString("date_created", null);
            this.is_removed = object.getInt("is_removed");
            this.updated_at=object.optString("updated_at", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Builds a new JSONObject on each call. Int fields always appear, while a null text field is
     * not written, because org.json's put removes the key for a null value; a model with a null
     * note yields an object with no note key.
     */
    public JSONObject getJsObject() {
        JSONObject object = new JSONObject();

        try {
            object.put("id",this.id);
            object.put("user_id",this.user_id);
            object.put("company_id",this.company_id);
            object.put("location_id",this.location_id);
            object.put("hazard_id",this.hazard_id);
            object.put("hv_id",this.hv_id);
            object.put("image_id", this.image_id);
            object.put("status",this.status);
            object.put("note",this.note);
            object.put("essence",this.essence);
            object.put("date_created",this.date_created);
            object.put("is_removed",this.is_removed);
            object.put("updated_at",this.updated_at);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the object even if a put failed, holding only the keys written before the
        // failure.
        return object;
    }

    /**
     * Plain accessors with no validation. Setters change only this object and not any JSON built
     * from it earlier, since getJsObject copies the values into a new object.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public int getLocation_id() {
        return location_id;
    }

    public void setLocation_id(int location_id) {
        this.location_id = location_id;
    }

    public int getHazard_id() {
        return hazard_id;
    }

    public void setHazard_id(int hazard_id) {
        this.hazard_id = hazard_id;
    }

    public int getHv_id() {
        return hv_id;
    }

    public void setHv_id(int hv_id) {
        this.hv_id = hv_id;
    }

    public int getImage_id() {
        return image_id;
    }

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getEssence() {
        return essence;
    }

    public void setEssence(String essence) {
        this.essence = essence;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public int getIs_removed() {
        return is_removed;
    }

    public void setIs_removed(int is_removed) {
        this.is_removed = is_removed;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }
}
