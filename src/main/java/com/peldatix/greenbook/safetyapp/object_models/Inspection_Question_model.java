package com.peldatix.greenbook.safetyapp.object_models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One answered question of an inspection with its answer states. The id is the question's index
 * in the checklist until the server gives it its own.
 */
public class Inspection_Question_model {
    private int id;
    private int inspection_id;
    private String text;
    private int status;
    private int state;
    private int position;
    private int score;
    private List<Inspection_Q_State_model> stateModelList = new ArrayList<>();

    public Inspection_Question_model(int id, int inspection_id, String text, int status, int state, int position, int score) {
        this.id = id;
        this.inspection_id = inspection_id;
        this.text = text;
        this.status = status;
        this.state = state;
        this.position = position;
        this.score = score;
    }

    /**
     * Keys are the ones DataManager.sendCheckListReport reads, with the states as a JSON array.
     */
    public JSONObject toJSONobject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", this.id);
        jsonObject.put("inspection_id", this.inspection_id);
        jsonObject.put("text", this.text);
        jsonObject.put("status", this.status);
        jsonObject.put("state", this.state);
        jsonObject.put("position", this.position);
        jsonObject.put("score", this.score);
        JSONArray states = new JSONArray();
        for (int i = 0; i < stateModelList.size(); i++) {
            states.put(stateModelList.get(i).toJSONobject());
        }
        jsonObject.put("states", states);
        return jsonObject;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<Inspection_Q_State_model> getStateModelList() {
        return stateModelList;
    }

    public void setStateModelObject(Inspection_Q_State_model stateModel) {
        stateModelList.add(stateModel);
    }

    /**
     * The state with this id, or null when the question has none.
     */
    public Inspection_Q_State_model getStateModelObject(int stateId) {
        for (int i = 0; i < stateModelList.size(); i++) {
            if (stateModelList.get(i).getId() == stateId) {
                return stateModelList.get(i);
            }
        }
        return null;
    }
}
