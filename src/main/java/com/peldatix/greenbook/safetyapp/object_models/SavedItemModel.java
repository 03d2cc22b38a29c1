/*
 * Wraps one saved inspection record as a JSONObject and copies five of its string values (company,
 * location, template, savedTimeDate, savedID) into fields for display. A missing key stops the
 * copying there, leaving later fields null, and the exception is printed rather than thrown.
 */
package com.peldatix.greenbook.safetyapp.object_models;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedItemModel {
    private JSONObject savesItemList;
    private String comp;
    private String loc;
    private String templ;
    private String date;
    private String savedItemID;

    public SavedItemModel(JSONObject savesItemList) {
        this.savesItemList = savesItemList;
        try {
            this.comp = savesItemList.getString("company");
            this.loc = savesItemList.getString("location");
            this.templ = savesItemList.getString("template");
            this.date = savesItemList.getString("savedTimeDate");
            this.savedItemID = savesItemList.getString("savedID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the wrapped object is replaced; the five copied fields keep the values read in the
     * constructor.
     */
    public void setSavesItemList(JSONObject savesItemList) {
        this.savesItemList = savesItemList;
    }

    public String getComp() {
        return comp;
    }

    public String getLoc() {
        return loc;
    }

    public String getDate() {
        return date;
    }

    public String getTempl() {
        return templ;
    }

    public String getSavedItemID() {
        return savedItemID;
    }

    public JSONObject getSavesItemList() {
        return savesItemList;
    }
}
