/*
 * Carries the state of one inspection question (note, image reference, status flags, creation date
 * and an optional Base64 image string) and turns it into a JSONObject whose keys match its field
 * names. The only constructor sets every field. toJSONobject reads the fields as they are at call
 * time, so setters applied before conversion show up in the output.
 */
package com.peldatix.greenbook.safetyapp.object_models;

import org.json.JSONException;
import org.json.JSONObject;

public class Inspection_Q_State_model {
    private int id;
    private int question_id;
    private int image_id;
    private String note;
    /**
     * The constructor always overwrites these zero initialisers, so they only take effect if
     * another constructor is added.
     */
    private int status = 0;
    private int is_removed = 0;
    private String date_created;
    private String base64image;


    public Inspection_Q_State_model(int id, int question_id, int image_id, String note, int status, int is_removed, String date_created, String base64image) {
        this.id = id;
        this.question_id = question_id;
        this.image_id = image_id;
        this.note = note;
        this.status = status;
        this.is_removed = is_removed;
        this.date_created = date_created;
        this.base64image = base64image;
    }

    /**
     * A null note, date_created or base64image is left out, because JSONObject.put with a null
     * value removes the key, so the result can hold fewer than eight entries. The int fields are
     * always present.
     */
    public JSONObject toJSONobject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.id);
        jsonObject.put("question_id", this.question_id);
        jsonObject.put("image_id", this.image_id);
        jsonObject.put("note", this.note);
        jsonObject.put("status", this.status);
        jsonObject.put("is_removed", this.is_removed);
        jsonObject.put("date_created", this.date_created);
        jsonObject.put("base64image", this.base64image);
        return jsonObject;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }

    public int getImage_id() {
        return image_id;
    }

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIs_removed() {
        return is_removed;
    }

    public void setIs_removed(int is_removed) {
        this.is_removed = is_removed;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public String getBase64image() {
        return base64image;
    }

    public void setBase64image(String base64image) {
        this.base64image = base64image;
    }
}
