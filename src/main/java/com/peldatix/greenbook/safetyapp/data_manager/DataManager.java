/*
 * Builds model lists from a cached user-data JSON string and drains two upload queues kept in
 * preferences by posting them through Volley. Model getters parse the `data` snapshot taken in the
 * constructor and return fresh lists on every call. The regular queue is drained first:
 * `sendSavedRegularReportPost` posts the head item and, on success, drops it and calls itself.
 * Once that queue is empty, control passes to `sendCheckListReport`. It uploads the head checklist
 * report in steps: inspection, then each question, then that question's states. Each successful
 * response writes a server id or an `isSent` mark back into the stored array and calls
 * `sendCheckListReport` again, so every step waits for the previous response.
 */
package com.peldatix.greenbook.safetyapp.data_manager;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.peldatix.greenbook.safetyapp.network_post_data.NetworkStatusChange;
import com.peldatix.greenbook.safetyapp.network_post_data.SchedulerPostService;
import com.peldatix.greenbook.safetyapp.object_models.CompanyModel;
import com.peldatix.greenbook.safetyapp.object_models.HazardVariantsModel;
import com.peldatix.greenbook.safetyapp.object_models.HazardsModel;
import com.peldatix.greenbook.safetyapp.object_models.LocationModel;
import com.peldatix.greenbook.safetyapp.object_models.QuestionModel;
import com.peldatix.greenbook.safetyapp.object_models.StatusModel;
import com.peldatix.greenbook.safetyapp.object_models.TemplateModel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    private Context context;
    private PreferencesHelper preferencesHelper;
    private NetworkStatusChange networkStatusChange;
    /**
     * A single Volley queue per instance; every post in this class is added here, so requests from
     * one instance share its dispatch threads.
     */
    private RequestQueue queue;
    /**
     * The user-data JSON text is read once in the constructor. Every getter re-parses it, so
     * preference changes made after construction are not seen until a new instance is built. If
     * the text is empty or not a JSON object, every getter throws JSONException.
     */
    private String data;

    /**
     * The helper and queue must exist before `data` is read, because the last step pulls the user
     * data from preferences through the helper.
     */
    public DataManager(Context context) {
        this.context = context;
        if (preferencesHelper == null) {
            preferencesHelper = new PreferencesHelper(context);
        }
        networkStatusChange = new NetworkStatusChange();
        queue = Volley.newRequestQueue(context);
        data = preferencesHelper.getUserData();
    }

    /**
     * Throws JSONException if the cached object has no `logo_url` key; there is no default value.
     */
    public String getDataLogoUrl() throws JSONException {
        return new JSONObject(data).getString("logo_url");
    }

    /**
     * Returns only variants whose `is_removed` is 0 and whose `hazard_id` equals the argument. For
     * example, variants (hazard 3, removed 0), (hazard 3, removed 1) and (hazard 5, removed 0)
     * with `hazard_id` 3 give one item. No match gives an empty list, not null.
     */
    public List<HazardVariantsModel> getHazardVariants(int hazard_id) throws JSONException {
        List<HazardVariantsModel> hazardVariantsModels = new ArrayList<>();

        // Reading the section with `getString` and re-parsing it works whether the server stored
        // the array as nested JSON or as JSON text, because Android's `getString` turns any
        // non-null value into its string form.
        String data_from_server = new JSONObject(data).getString("hazard_variants");
        JSONArray jsonArray = new JSONArray(data_from_server);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject hazard_variants = jsonArray.getJSONObject(i);
            HazardVariantsModel hazardVariant = new HazardVariantsModel(hazard_variants);
            if (hazardVariant.getIs_removed() == 0) {
                if (hazardVariant.getHazard_id() == hazard_id) {
                    hazardVariantsModels.add(hazardVariant);
                }
            }
        }
        return hazardVariantsModels;
    }

    /**
     * Each `companies` entry must hold a `locations` array and a `company` object. The locations
     * are parsed first and attached to that entry's company, so each `CompanyModel` owns only its
     * own entry's locations. Any missing key throws and aborts the whole list.
     */
    public List<CompanyModel> getDataCompanys() throws JSONException {
        List<CompanyModel> companyModels = new ArrayList<>();

        String data_from_server = new JSONObject(data).getString("companies");
        JSONArray jsonArray = new JSONArray(data_from_server);
        for (int i = 0; i < jsonArray.length(); i++) {
            // A new list is made per company so that location lists are not shared between
            // companies.
            List<LocationModel> locationModels = new ArrayList<>();
            String locs = jsonArray.getJSONObject(i).getString("locations");
            JSONArray jsonArr_loc = new JSONArray(locs);
            for (int j = 0; j < jsonArr_loc.length(); j++) {
                int id_loc = jsonArr_loc.getJSONObject(j).getInt("id");
                int userId = jsonArr_loc.getJSONObject(j).getInt("user_id");
                int companyId = jsonArr_loc.getJSONObject(j).getInt("company_id");
                String location_title = jsonArr_loc.getJSONObject(j).getString("loc_title");
                String location_address = jsonArr_loc.getJSONObject(j).getString("loc_address");
                String location_contact_name = jsonArr_loc.getJSONObject(j).getString("contact_name");
                String location_contact_phone = jsonArr_loc.getJSONObject(j).getString("contact_phone");
                String location_contact_email = jsonArr_loc.getJSONObject(j).getString("contact_email");
                int location_status = jsonArr_loc.getJSONObject(j).getInt("status");
                String location_date_created = jsonArr_loc.getJSONObject(j).getString("date_created");
                locationModels.add(new LocationModel(id_loc, userId, companyId, location_title, location_address, location_contact_name, location_contact_phone, location_contact_email, location_status, location_date_created));
            }
            String company = jsonArray.getJSONObject(i).getString("company");
            JSONObject jsonArr_company = new JSONObject(company);
            int id_company = jsonArr_company.getInt("id");
            int userId = jsonArr_company.getInt("user_id");
            String company_title = jsonArr_company.getString("company_name");
            // `inspectors` is kept as raw text, whatever JSON shape the server sends.
            String inspectorID = jsonArr_company.getString("inspectors");
            String company_contact_name = jsonArr_company.getString("contact_name");
            String company_contact_phone = jsonArr_company.getString("contact_phone");
            String company_contact_email = jsonArr_company.getString("contact_email");
            int company_status = jsonArr_company.getInt("status");
            String company_date_created = jsonArr_company.getString("date_created");
            companyModels.add(new CompanyModel(id_company, userId, company_title, inspectorID, company_contact_name, company_contact_phone, company_contact_email, company_status, company_date_created, locationModels));
        }
        return companyModels;
    }

    /**
     * The id comes from the key `i`, not `id`; a status entry without `i` throws JSONException.
     */
    public List<StatusModel> getDataStatuses() throws JSONException {
        List<StatusModel> statusModels = new ArrayList<>();

        String data_from_server = new JSONObject(data).getString("statuses");
        JSONArray jsonArray = new JSONArray(data_from_server);
        for (int i = 0; i < jsonArray.length(); i++) {
            int id = jsonArray.getJSONObject(i).getInt("i");
            String title = jsonArray.getJSONObject(i).getString("title");
            int value = jsonArray.getJSONObject(i).getInt("value");
            statusModels.add(new StatusModel(id, title, value));
        }

        return statusModels;
    }

    /**
     * Same parse as `getDataStatuses`, but entries whose `value` is 4 or 7 are left out. For
     * example, values 1, 4, 5 and 7 give a list holding only the statuses with values 1 and 5.
     */
    public List<StatusModel> getActiveStatuses() throws JSONException {
        List<StatusModel> statusModels = new ArrayList<>();

        String data_from_server = new JSONObject(data).getString("statuses");
        JSONArray jsonArray = new JSONArray(data_from_server);
        for (int i = 0; i < jsonArray.length(); i++) {
            int id = jsonArray.getJSONObject(i).getInt("i");
            String title = jsonArray.getJSONObject(i).getString("title");
            int value = jsonArray.getJSONObject(i).getInt("value");
            if (value != 4 && value != 7) {
                statusModels.add(new StatusModel(id, title, value));
            }
        }

        return statusModels;
    }

    /**
     * Every hazard is returned whatever its `status`; no filtering happens here.
     */
    public List<HazardsModel> getDataHazards() throws JSONException {
        List<HazardsModel> hazardsModels = new ArrayList<>();

        String data_from_server = new JSONObject(data).getString("hazards");
        JSONArray jsonArray = new JSONArray(data_from_server);
        for (int i = 0; i < jsonArray.length(); i++) {
            int id = jsonArray.getJSONObject(i).getInt("id");
            String hname = jsonArray.getJSONObject(i).getString("title");
            int hstat = jsonArray.getJSONObject(i).getInt("status");
            String hdate = jsonArray.getJSONObject(i).getString("date_created");
            hazardsModels.add(new HazardsModel(id, hname, hstat, hdate));
        }

        return hazardsModels;
    }

    /**
     * Each `templates` entry pairs a `questions` array with a `template` object. The questions are
     * built first and passed into that template's model.
     */
    public List<TemplateModel> getDataTemplates() throws JSONException {
        List<TemplateModel> templateModels = new ArrayList<>();

        String data_from_server = new JSONObject(data).getString("templates");
        JSONArray jsonArray = new JSONArray(data_from_server);
        for (int j = 0; j < jsonArray.length(); j++) {
            List<QuestionModel> questionModels = new ArrayList<>();
            String quest = jsonArray.getJSONObject(j).getString("questions");
            JSONArray jsonArr_quest = new JSONArray(quest);
            for (int k = 0; k < jsonArr_quest.length(); k++) {
                int quest_id = jsonArr_quest.getJSONObject(k).getInt("id");
                int templateId = jsonArr_quest.getJSONObject(k).getInt("template_id");
                String quest_text = jsonArr_quest.getJSONObject(k).getString("text");
                int quest_position = jsonArr_quest.getJSONObject(k).getInt("position");
                // `score` is optional per question. When the key is absent, the question gets 0
                // instead of throwing, unlike every other field here.
                int quest_score = 0;
                if (jsonArr_quest.getJSONObject(k).has("score")){
                    quest_score = jsonArr_quest.getJSONObject(k).getInt("score");
                }
                questionModels.add(new QuestionModel(quest_id, templateId, quest_text, quest_position, quest_score));
            }

            String template_ = jsonArray.getJSONObject(j).getString("template");
            JSONObject jsonArr_templ = new JSONObject(template_);
            int id_template = jsonArr_templ.getInt("id");
            int userId = jsonArr_templ.getInt("user_id");
            String template_title = jsonArr_templ.getString("title");
            int template_status = jsonArr_templ.getInt("status");
            String templ_date_created = jsonArr_templ.getString("date_created");
            templateModels.add(new TemplateModel(id_template, userId, template_title, template_status, templ_date_created, questionModels));
        }
        return templateModels;
    }

    //Send saved regular report post
    public void sendSavedRegularReportPost() throws JSONException {
        // The regular queue is a JSON array of strings stored in preferences. The checklist queue
        // is only reached when this string is empty or parses to an empty array. If it holds
        // items, only the head is posted now, and the checklist queue waits until a success
        // response empties the regular queue.
        String postDataStr = preferencesHelper.getToPostBase64DataStr();
        if (!postDataStr.isEmpty()){
            JSONArray js_arr = new JSONArray(postDataStr);
            if (js_arr.length() > 0) {
                // Each queue entry must be a String, because it is cast and sent as the request's
                // `json` value. The whole array is passed along so the response handler can check
                // whether items remain.
                sendRegularReportPost((String) js_arr.get(0), js_arr);
            } else {
                checklistRepo();
            }
        }else {
            checklistRepo();
        }
    }

    /**
     * Starts the checklist upload only when the stored checklist text is non-empty and parses to a
     * non-empty array. A parse failure is logged and nothing is sent.
     */
    void checklistRepo(){
        String postDataStr = preferencesHelper.getCheckListArrReportToPost();
        if (!postDataStr.isEmpty()){
            try {
                JSONArray js_arr = new JSONArray(postDataStr);
                if (js_arr.length() > 0) {
                    sendCheckListReport();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one stored regular report and, on a success reply, advances the queue. Other replies
     * and network errors leave the item at the head, so it is retried on the next call of
     * `sendSavedRegularReportPost`.
     */
    void sendRegularReportPost(final String toPost, final JSONArray js_arr) {
        String url = preferencesHelper.getUriForPost();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The stored image is cleared as soon as any reply arrives, before the
                        // reply is decoded or checked for success.
                        preferencesHelper.setImageBitmap("");
                        //decode base64 response
                        String decodedString = null;
                        try {
                            // A reply that is not Base64, such as an error page, leaves
                            // decodedString null and the queue as it is.
                            byte[] decodedBytes = Base64.decode(response, Base64.DEFAULT);
                            decodedString = new String(decodedBytes, "UTF-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        if (decodedString != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(decodedString);
                                String decode_res = jsonObject.getString("response");
                                // Success is read from the `response` field equal to `success`,
                                // unlike the checklist posts, which check `status` equal to
                                // `0000`.
                                if (decode_res.equals("success")) {
                                    if (js_arr.length() > 0) {
                                        jsArrRemoveIndex(js_arr);
                                        // Calling the entry point again posts the new head item.
                                        // When the queue is now empty, it falls through to
                                        // `checklistRepo`, which chains the regular and checklist
                                        // uploads.
                                        sendSavedRegularReportPost();
                                    }
                                } else {
                                    // On any non-success reply the chain stops here. A reply
                                    // without a `status` key throws and is only logged.
                                    String stat = jsonObject.getString("status");
                                    // These three status codes clear the stored token and user ID.
                                    // Later checklist posts then read and send empty values from
                                    // preferences.
                                    if (stat.equals("0010") || stat.equals("0009") || stat.equals("0008")){
                                        preferencesHelper.setUserToken("");
                                        preferencesHelper.setUserID("");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures are only logged after Volley's retry policy gives up;
                        // the item stays queued and nothing is re-sent from here.
                        Log.d("Error.Response", error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form body. The stored string is sent as it
                // is, without the user/token wrapping and Base64 step that the checklist posts
                // apply.
                Map<String, String> params = new HashMap<String, String>();

                params.put("handler", "submitReport");
                params.put("json", toPost);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    //remove index with repeat post
    void jsArrRemoveIndex(JSONArray js_arr) throws JSONException {
        // Always drops index 0, the item just sent, and stores the rest, so [a, b, c] becomes [b,
        // c]. It works from a fresh read of preferences, so a report queued while the request was
        // in flight is kept.
        js_arr = new JSONArray(preferencesHelper.getToPostBase64DataStr());
        JSONArray new_js = new JSONArray();
        int arrLen = js_arr.length();
        int del_index = 0;
        for (int i = 0; i < arrLen; i++) {
            if (i != del_index)
                new_js.put(js_arr.get(i));
        }
        // The array without its first item replaces the stored regular queue, so the next
        // `sendSavedRegularReportPost` sees the following report at index 0.
        preferencesHelper.setToPostBase64Update(new_js.toString());
    }

    /**
     * Cancels the job registered by `startJobScheduler`; both use job id 123. Below Lollipop
     * nothing happens, matching the version check in `startJobScheduler`.
     */
    private void stopJobSchedulerRegular() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(123);
        }
    }

    /**
     * Drives the checklist upload for the head report only, one request per call. The order is:
     * the inspection until it carries `isSent`, then, for each question in order, the question
     * itself and then each of its states. Every response handler updates the stored array and
     * calls this method again, so it resumes at the first item still lacking `isSent`. When
     * nothing in the head report is left, that report is removed and the next one starts.
     */
    public void sendCheckListReport() {
        //get array from saved
        String postDataStr = preferencesHelper.getCheckListArrReportToPost();
        if (postDataStr.isEmpty()) {
            return;
        }
        try {
            JSONArray js_arr = new JSONArray(postDataStr);
            if (js_arr.length() > 0) {
                // The head entry must be a JSONObject holding an `inspection` value and, once the
                // inspection is sent, a `questions` array.
                JSONObject jsonInsp = (JSONObject) js_arr.get(0);
                // `getString` followed by a re-parse accepts the inspection both as JSON text and
                // as the nested object that `updateInspectionData` writes.
                String inspection = jsonInsp.getString("inspection");
                JSONObject js_inspection = new JSONObject(inspection);
                // Until the inspection has a server id, no question is sent, because questions
                // need the `inspection_id` that `updateInspectionData` stamps on them.
                if (!js_inspection.has("isSent")) {
                    sendInspectionPost(js_inspection);
                } else {
                    JSONArray js_questions_all = jsonInsp.getJSONArray("questions");
                    System.out.println(js_questions_all);
                    // For example, with questions q0 (sent, states s0 sent, s1 unsent) and q1
                    // (unsent), the next request is s1. q1 is only reached after all of q0's
                    // states are marked.
                    for (int i = 0; i < js_questions_all.length(); i++) {
                        //Question Post
                        JSONObject js_quest = js_questions_all.getJSONObject(i);
                        if (!js_quest.has("isSent")) {
                            // Only the listed fields are sent, with `id` 0, so local keys such as
                            // `states` and `isSent` never reach the server. `inspection_id` must
                            // be present, which holds once the inspection step has run.
                            JSONObject JObjQ = new JSONObject();
                            JObjQ.put("id", 0);
                            JObjQ.put("inspection_id", js_quest.getInt("inspection_id"));
                            JObjQ.put("text", js_quest.getString("text"));
                            JObjQ.put("status", js_quest.getInt("status"));
                            JObjQ.put("state", js_quest.getInt("state"));
                            JObjQ.put("position", js_quest.getInt("position"));
                            int score = 0;
                            if (js_quest.has("score")){
                                score = js_quest.getInt("score");
                            }
                            JObjQ.put("score", score);
                            // Returning right after queuing the post keeps one request per chain
                            // step in flight. The index `i` travels with it so the reply can mark
                            // the same question.
                            sendQuestionPost(JObjQ, i);
                            return;
                        } else {
                            JSONArray js_qStates_all = js_quest.getJSONArray("states");
                            System.out.println(js_qStates_all);
                            for (int j = 0; j < js_qStates_all.length(); j++) {
                                JSONObject js_qState = js_qStates_all.getJSONObject(j);
                                //question state post
                                if (!js_qState.has("isSent")) {
                                    // Setting `id` to 0 changes only this parsed copy; the stored
                                    // state keeps its old fields until `updateStateData` marks it
                                    // sent.
                                    js_qState.put("id", 0);
                                    sendQStatePost(js_qState, j, i);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached only when the inspection, every question and every state carry
                    // `isSent`. The report is dropped and the method calls itself to start the
                    // next stored report.
                    jsArrRemovefirstItemReport(js_arr, js_inspection.getInt("id"));
                    sendCheckListReport();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Inspection post
    void sendInspectionPost(JSONObject JsObjectInStr) {
        // Posts the head report's inspection to the `submitInspection` handler. Only the `0000`
        // reply with a `data.id` advances the chain; other replies and errors leave the inspection
        // unsent for a later run.
        String url = preferencesHelper.getUriForPost();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //decode base64 response
                        String decodedString = null;
                        try {
                            byte[] decodedBytes = Base64.decode(response, Base64.DEFAULT);
                            decodedString = new String(decodedBytes, "UTF-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        if (decodedString != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(decodedString);
                                String decode_res = jsonObject.getString("status");
                                if (decode_res.equals("0000")) {
                                    String data = jsonObject.getString("data");
                                    JSONObject jsData = new JSONObject(data);
                                    // The server's new inspection id is written into the stored
                                    // report before the chain resumes. The re-entered
                                    // `sendCheckListReport` then sees `isSent` on the inspection
                                    // and moves on to the first question.
                                    int inspID = jsData.getInt("id");
                                    //add id of inspection
                                    updateInspectionData(inspID);
                                    sendCheckListReport();
                                } else if (decode_res.equals("0010") || decode_res.equals("0009") || decode_res.equals("0008")) {
                                    preferencesHelper.setUserToken("");
                                    preferencesHelper.setUserID("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Builds the same envelope as the other checklist posts: `user_id` and
                // `user_token` read from preferences when Volley builds the body, plus the item
                // under `data`, all Base64-encoded into the `json` field.
                Map<String, String> params = new HashMap<String, String>();
                JSONObject jsonObjectIn = new JSONObject();
                    try {
                        String userId = preferencesHelper.getUserID();
                        String userToken = preferencesHelper.getUserToken();
                        jsonObjectIn.put("user_id", userId);
                        jsonObjectIn.put("user_token", userToken);
                        jsonObjectIn.put("data", JsObjectInStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                // `Base64.DEFAULT` inserts line breaks into long output, so the posted value can
                // span several lines of Base64 text.
                String post_base64 = Base64.encodeToString(jsonObjectIn.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
                params.put("handler", "submitInspection");
                params.put("json", post_base64);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Rewrites the stored checklist array so that the head report carries the server inspection
     * id. Every other report is copied unchanged. An empty store does nothing, and a parse error
     * is only logged.
     */
    void updateInspectionData(final int inspectionID) {
        String postDataStr = preferencesHelper.getCheckListArrReportToPost();
        if (postDataStr.isEmpty()) {
            return;
        }
        try {
            JSONArray js_arr = new JSONArray(postDataStr);
            JSONArray new_arr = new JSONArray();
            if (js_arr.length() > 0) {
                for (int i = 0; i < js_arr.length(); i++) {
                    //get  first index of report in array
                    JSONObject JObjR = (JSONObject) js_arr.get(i);
                    int arr_index = 0;
                    // Only index 0 is rebuilt, which matches `sendCheckListReport`, since it
                    // always sends the head report's inspection.
                    if (i == arr_index) {
                        // The rebuilt head holds only `inspection` and `questions`; any other key
                        // on the stored report is not carried over.
                        JSONObject jsNewReport = new JSONObject();
                        //Inspection data
                        String inspection = JObjR.getString("inspection");
                        JSONObject newInspection = new JSONObject(inspection);
                        newInspection.put("id", inspectionID);
                        // The inspection is stored as a nested object with `isSent`, which
                        // `sendCheckListReport` checks to skip straight to the questions.
                        newInspection.put("isSent", 1);
                        jsNewReport.put("inspection", newInspection);
                        //questions array
                        String questions = JObjR.getString("questions");
                        JSONArray jsArr_questions = null;
                        // Questions may be stored as an empty string. In that case the head gets
                        // an empty array, so `getJSONArray` in `sendCheckListReport` still finds
                        // an array.
                        if (!questions.isEmpty()) {
                            jsArr_questions = new JSONArray(questions);
                        }
                        JSONArray js_arr_quest = new JSONArray();
                        if (jsArr_questions != null) {
                            for (int g = 0; g < jsArr_questions.length(); g++) {
                                JSONObject jsForQuest_in = (JSONObject) jsArr_questions.get(g);
                                // Each question gets the new `inspection_id`, which
                                // `sendCheckListReport` copies into the question post.
                                jsForQuest_in.put("inspection_id", inspectionID);
                                js_arr_quest.put(jsForQuest_in);
                            }
                        }
                        jsNewReport.put("questions", js_arr_quest);
                        new_arr.put(jsNewReport);
                    } else {
                        new_arr.put(js_arr.get(i));
                    }
                    // The store is written after every item, so the write made after the last item
                    // holds the whole rebuilt array.
                    preferencesHelper.addCheckListReportToPost(new_arr.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Question post
    void sendQuestionPost(final JSONObject JsObjectInStr, final int lPosition) {
        // Posts one question to `submitInspectionQuestion`. `lPosition` is its index in the head
        // report's `questions`, carried so that the reply updates that same question.
        String url = preferencesHelper.getUriForPost();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //decode base64 response
                        String decodedString = null;
                        try {
                            byte[] decodedBytes = Base64.decode(response, Base64.DEFAULT);
                            decodedString = new String(decodedBytes, "UTF-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        if (decodedString != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(decodedString);
                                String decode_res = jsonObject.getString("status");
                                if (decode_res.equals("0000")) {
                                    String data = jsonObject.getString("data");
                                    JSONObject jsData = new JSONObject(data);
                                    // The `id` in this reply is the question's new server id,
                                    // despite the local name, and is passed to
                                    // `updateQuestionData` as `questionID`.
                                    int inspID = jsData.getInt("id");
                                    updateQuestionData(inspID, lPosition);
                                    //repeat Post
                                    sendCheckListReport();
                                } else if (decode_res.equals("0010") || decode_res.equals("0009") || decode_res.equals("0008")) {
                                    preferencesHelper.setUserToken("");
                                    preferencesHelper.setUserID("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                JSONObject jsonObjectIn = new JSONObject();
                    try {
                        String userId = preferencesHelper.getUserID();
                        String userToken = preferencesHelper.getUserToken();
                        jsonObjectIn.put("user_id", userId);
                        jsonObjectIn.put("user_token", userToken);
                        jsonObjectIn.put("data",JsObjectInStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                String post_base64 = Base64.encodeToString(jsonObjectIn.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);

                params.put("handler", "submitInspectionQuestion");
                params.put("json", post_base64);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Marks the question at `lPosition` in the head report as sent, stores its server id, and
     * stamps that id on each of its states. Other questions and reports are copied unchanged.
     */
    void updateQuestionData(final int questionID, final int lPosition) {
        String postDataStr = preferencesHelper.getCheckListArrReportToPost();
        if (postDataStr.isEmpty()) {
            return;
        }
        try {
            JSONArray js_arr = new JSONArray(postDataStr);
            JSONArray new_arr = new JSONArray();
            if (js_arr.length() > 0) {
                for (int i = 0; i < js_arr.length(); i++) {
                    //get first index of report in array
                    JSONObject JObjR = (JSONObject) js_arr.get(i);
                    int arr_index = 0;
                    if (i == arr_index) {
                        JSONObject jsNewReport ;
                        // Unlike `updateInspectionData`, the head object itself is reused, so its
                        // `inspection` and any other keys are kept and only `questions` is
                        // replaced.
                        jsNewReport = (JSONObject)js_arr.get(i);
                        String questions = JObjR.getString("questions");
                        JSONArray jsArr_questions = null;
                        if (!questions.isEmpty()) {
                            jsArr_questions = new JSONArray(questions);
                        }
                        JSONArray js_arr_quest = new JSONArray();
                        if (jsArr_questions != null) {
                            for (int g = 0; g < jsArr_questions.length(); g++) {
                                JSONObject jsObjectQ_in = (JSONObject) jsArr_questions.get(g);
                                // `lPosition` must still point at the same question as when the
                                // post was made. The index is only valid while the order of the
                                // stored `questions` is unchanged between the post and the reply.
                                if (g == lPosition) {
                                    //assign id to question
                                    jsObjectQ_in.put("id", questionID);
                                    //assign id to states
                                    JSONArray js_arr_state_new = new JSONArray();
                                    JSONArray states = jsObjectQ_in.getJSONArray("states");
                                    for (int y = 0; y < states.length(); y++) {
                                        JSONObject jsState = (JSONObject) states.get(y);
                                        // Each state gets `question_id` here because state posts
                                        // send the stored state object as it is, and this is how
                                        // they carry their parent's server id.
                                        jsState.put("question_id", questionID);
                                        //add to states
                                        js_arr_state_new.put(jsState);
                                    }
                                    //put in array question
                                    jsObjectQ_in.put("states", js_arr_state_new);
                                    // With `isSent` set, the next `sendCheckListReport` walks this
                                    // question's `states` instead of posting the question again.
                                    jsObjectQ_in.put("isSent", 1);
                                }
                                //add to new js_array
                                js_arr_quest.put(jsObjectQ_in);
                            }
                        }
                        jsNewReport.put("questions", js_arr_quest);
                        new_arr.put(jsNewReport);
                    } else {
                        //add all data in array
                        new_arr.put(js_arr.get(i));
                    }
                    // Written after each report, as in `updateInspectionData`; the write after the
                    // last item holds the full array.
                    preferencesHelper.addCheckListReportToPost(new_arr.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Question state post
    void sendQStatePost(final JSONObject JsObjectInStr, final int state_position, final int question_position) {
        // Posts one question state to `submitInspectionQuestionState`. The two positions locate
        // the state inside the head report's questions, so the reply marks the right one.
        String url = preferencesHelper.getUriForPost();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //decode base64 response
                        String decodedString = null;
                        try {
                            byte[] decodedBytes = Base64.decode(response, Base64.DEFAULT);
                            decodedString = new String(decodedBytes, "UTF-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        if (decodedString != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(decodedString);
                                String decode_res = jsonObject.getString("status");
                                if (decode_res.equals("0000")) {
                                    // The value is discarded, but a reply without `data` throws
                                    // here. In that case the state is not marked, and the chain
                                    // stops until the next run.
                                    jsonObject.getString("data");
                                    updateStateData(state_position, question_position);
                                    //repeat Post
                                    sendCheckListReport();
                                } else if (decode_res.equals("0010") || decode_res.equals("0009") || decode_res.equals("0008")) {
                                    preferencesHelper.setUserToken("");
                                    preferencesHelper.setUserID("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                JSONObject jsonObjectIn = new JSONObject();
                    try {
                        String userId = preferencesHelper.getUserID();
                        String userToken = preferencesHelper.getUserToken();
                        jsonObjectIn.put("user_id", userId);
                        jsonObjectIn.put("user_token", userToken);
                        jsonObjectIn.put("data",JsObjectInStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                String post_base64 = Base64.encodeToString(jsonObjectIn.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
                params.put("handler", "submitInspectionQuestionState");
                params.put("json", post_base64);
                return params;
            }
        };
        // Gives state posts a 7500 ms timeout instead of Volley's default, keeping Volley's
        // default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(7500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    /**
     * Sets `isSent` on one state, chosen by question index and state index within the head report.
     * Every other state, question and report is copied unchanged.
     */
    void updateStateData(final int state_position, final int question_position) {
        String postDataStr = preferencesHelper.getCheckListArrReportToPost();
        if (postDataStr.isEmpty()) {
            return;
        }
        try {
            JSONArray js_arr = new JSONArray(postDataStr);
            JSONArray new_arr = new JSONArray();
            if (js_arr.length() > 0) {
                for (int i = 0; i < js_arr.length(); i++) {
                    //get first index of report in array
                    JSONObject JObjR = (JSONObject) js_arr.get(i);
                    int arr_index = 0;
                    if (i == arr_index) {
                        JSONObject jsNewReport = (JSONObject) js_arr.get(i);
                        //questions array
                        String questions = JObjR.getString("questions");
                        JSONArray jsArr_questions = null;
                        if (!questions.isEmpty()) {
                            jsArr_questions = new JSONArray(questions);
                        }
                        JSONArray js_arr_quest = new JSONArray();
                        if (jsArr_questions != null) {
                            for (int g = 0; g < jsArr_questions.length(); g++) {
                                JSONObject jsObjectQ_in = (JSONObject) jsArr_questions.get(g);
                                if (g == question_position) {
                                    //mark the sent state
                                    JSONArray js_arr_state_new = new JSONArray();
                                    JSONArray states = jsObjectQ_in.getJSONArray("states");
                                    for (int y = 0; y < states.length(); y++) {
                                        JSONObject jsState = (JSONObject) states.get(y);
                                        // For example, with `question_position` 1 and
                                        // `state_position` 0, only `questions[1].states[0]` is
                                        // marked.
                                        if (y == state_position) {
                                            jsState.put("isSent", 1);
                                        }
                                        js_arr_state_new.put(jsState);
                                    }
                                    //put in array question
                                    jsObjectQ_in.put("states", js_arr_state_new);
                                }
                                //add to new js_array
                                js_arr_quest.put(jsObjectQ_in);
                            }
                        }
                        jsNewReport.put("questions", js_arr_quest);
                        new_arr.put(jsNewReport);
                    } else {
                        new_arr.put(js_arr.get(i));
                    }
                    // As in the other update methods, the complete array is stored once the loop
                    // has passed the last report.
                    preferencesHelper.addCheckListReportToPost(new_arr.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //keep only reports whose inspection is unsent and not the given one
    void jsArrRemovefirstItemReport(JSONArray js_arr, int insp_id) throws JSONException {
        // For example, with a stored array holding A (sent, id 12), B (unsent, id 0) and C
        // (unsent, id 0) and `insp_id` 12, A is dropped and B and C are kept. Every unsent
        // inspection must have an `id`, or the parse throws before anything is written.
        JSONArray new_js = new JSONArray();
        int arrLen = js_arr.length();
        for (int i = 0; i < arrLen; i++) {
            String inspection = ((JSONObject) js_arr.get(i)).getString("inspection");
            JSONObject JsonObjInsp = new JSONObject(inspection);
            if (!JsonObjInsp.has("isSent")) {
                int id = JsonObjInsp.getInt("id");
                if (id != insp_id) {
                    new_js.put(js_arr.get(i));
                }
            }
        }
        // The filtered array replaces the stored checklist queue, and the caller then restarts the
        // walk on the new head.
        preferencesHelper.addCheckListReportToPost(new_js.toString());
    }

    ///Job Scheduler Create on API > 20
    public void startJobScheduler(Context context) {
        // The job runs `SchedulerPostService`. The `context` parameter is used here instead of the
        // field.
        ComponentName componentName = new ComponentName(context, SchedulerPostService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Job id 123 is the one `stopJobSchedulerRegular` cancels. The job runs only with some
            // network available, is kept across reboots, and repeats every 1000 × 60 × 30 =
            // 1,800,000 ms, that is 30 minutes.
            JobInfo.Builder builder = new JobInfo.Builder(123, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(1000 * 60 * 30);
            JobInfo myJobInfo = builder.build();
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Scheduling again with the same id replaces the existing job rather than adding a
            // second one.
            jobScheduler.schedule(myJobInfo);
        }
    }

}
