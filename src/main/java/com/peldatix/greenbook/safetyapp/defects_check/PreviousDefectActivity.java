/*
 * Shows a previously saved defect report for editing and resubmits it. onCreate reads the company,
 * location and report JSON from the launching intent and loads the report through DefectModel.
 * spinnerSettings then fills the hazard, hazard-variant and status spinners and preselects the
 * report's values. onItemSelected keeps hazardID, hvID and statusID in step with the spinners and
 * rebuilds the variant list when the hazard changes. The report button posts a Base64 payload
 * through Volley when the device is online, or stores it in preferences for a scheduled upload job
 * when it is not; the server reply decides between closing, signing out and queueing.
 */
package com.peldatix.greenbook.safetyapp.defects_check;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.SplashViewActivity;
import com.peldatix.greenbook.safetyapp.data_manager.DataManager;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.network_post_data.NetworkStatusChange;
import com.peldatix.greenbook.safetyapp.object_models.HazardVariantsModel;
import com.peldatix.greenbook.safetyapp.object_models.HazardsModel;
import com.peldatix.greenbook.safetyapp.object_models.StatusModel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviousDefectActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    static String mCurrentPhotoPath;
    Spinner subject;
    Spinner status;
    Spinner hvSpinner;
    Button reportBttn;
    EditText description;
    ConstraintLayout bgCL;
    PreferencesHelper preferencesHelper;
    DataManager dataManager;
    EditText essence;
    ConstraintLayout hvCL;

    List<HazardsModel> hazardsList;
    List<HazardVariantsModel> hvsList;
    private RequestQueue queue;
    /**
     * -1 marks an id as not yet chosen. The report button refuses to send while the company,
     * location, hazard or status id is still -1, but hvID is not checked and can be sent as -1.
     */
    private int compID = -1;
    private int locID = -1;
    private int hazardID = -1;
    private int statusID = -1;
    private int reportID = -1;
    /**
     * formattedDate and imgID come from the loaded report and are copied into every payload by
     * collectDataToBase64, so a resubmission keeps the original creation date and image reference
     * while imgBase64 is sent empty.
     */
    private String formattedDate = "";
    private int imgID = 0;
    private int hvID=-1;
    List<StatusModel> statusList;
    /**
     * Lets the first hazard rebuild in onItemSelected skip the explicit reset of the variant
     * spinner to position 0; later rebuilds always reset it.
     */
    boolean isFirstLoadSpinner=true;

    private ProgressBar progressBar;
 ImageView backImgAction;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_previous_defect);

        // The status bar is recoloured only when an action bar exists and only on API 23 or later,
        // where the light status bar flag exists. The action bar itself is then hidden.
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = getWindow().getDecorView();
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));
            }

            actionbar.hide();
        }

        queue = Volley.newRequestQueue(this);
        dataManager = new DataManager(this);
        subject = (Spinner) findViewById(R.id.SubjectSpinner);
        status = (Spinner) findViewById(R.id.StatusSpinner);
        hvSpinner = (Spinner) findViewById(R.id.hvsSpinner);
        reportBttn = (Button) findViewById(R.id.reportBttn);
        description = (EditText) findViewById(R.id.description);
        progressBar = (ProgressBar) findViewById(R.id.progresPostBar);
        backImgAction = (ImageView) findViewById(R.id.backImgAction);
        progressBar.setVisibility(View.GONE);
        bgCL = (ConstraintLayout) findViewById(R.id.bgCL);
        essence = (EditText) findViewById(R.id.essenceET);
        hvCL=(ConstraintLayout)findViewById(R.id.fvCL);
        preferencesHelper = new PreferencesHelper(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt gives 0 for a missing key, so the -1 defaults remain only when the
            // intent carries no extras at all.
            compID = extras.getInt("company_id");
            locID = extras.getInt("location_id");

            String defectItem = extras.getString("item");

            if (defectItem != null) {

                JSONObject object = null;
                try {
                    object = new JSONObject(defectItem);
                    DefectModel model=new DefectModel(object);
                    reportID=model.getId();
                    formattedDate=model.getDate_created();
                    description.setText(model.getNote());
                    imgID=model.getImage_id();
                    hazardID=model.getHazard_id();
                    statusID=model.getStatus();
                    hvID=model.getHv_id();
                    // Runs only after the model's ids are copied into the fields, because the
                    // spinners preselect by comparing against hazardID, hvID and statusID. Without
                    // an item extra, no spinner gets an adapter.
                    spinnerSettings();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        backImgAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bgCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(PreviousDefectActivity.this);
            }
        });

        reportBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a report loaded with hazard 12 and status 2, under company 5 and
                // location 9, passes. If the screen opened without extras, compID stays -1 and
                // only the toast is shown.
                if (compID == -1 || locID == -1 || hazardID == -1 || statusID == -1) {
                    Toast.makeText(PreviousDefectActivity.this, "בחר סטטוס או מיפגע", Toast.LENGTH_LONG).show();
                    return;
                }
                // A visible progress bar means a post is in flight, so a second tap does nothing
                // until the response or error listener hides it.
                if (progressBar.getVisibility() == View.VISIBLE) return;
                String uId = preferencesHelper.getUserID();
                String uToken = preferencesHelper.getUserToken();
                // Without a stored user id and token, nothing is sent or saved and no message is
                // shown.
                if (uId.isEmpty() || uToken.isEmpty()) return;

                if (new NetworkStatusChange().isOnline(PreviousDefectActivity.this)) {

                    sendRegularReportPost(uId, uToken, compID, locID, hazardID, statusID, "", description.getText().toString(), essence.getText().toString(),hvID);

                } else {
                    // Offline, the same payload the online path would send is stored for the
                    // scheduled job. Unlike queueForUploadJobAndClose, this path leaves the screen
                    // open.
                    try {
                        preferencesHelper.setToPostBase64DataStr(collectDataToBase64(reportID,uId, uToken, compID, locID, hazardID, statusID, "", description.getText().toString(), essence.getText().toString(),hvID));
                        Toast.makeText(PreviousDefectActivity.this, "Saved Successfully", Toast.LENGTH_LONG).show();
                        dataManager.startJobScheduler(PreviousDefectActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        hideKeyboard(this);
    }

    /**
     * Builds the three spinners from DataManager data and preselects the loaded report's values;
     * an id with no matching entry falls back to position 0. Each setSelection comes after its
     * adapter and listener are attached. For role "3" it then locks the hazard spinner and the
     * description.
     */
    private void spinnerSettings() {
        List<CharSequence> list = new ArrayList<>();
        int hazardTemp=0;
        try {
            hazardsList = dataManager.getDataHazards();
            for (int i = 0; i < hazardsList.size(); i++) {
                // Titles go through Html.fromHtml, so markup or entities in stored titles display
                // as formatted text.
                list.add(Html.fromHtml(hazardsList.get(i).getTitle()));
                if (hazardID == hazardsList.get(i).getId()) hazardTemp = i;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subject.setAdapter(adapter);
        subject.setOnItemSelectedListener(this);
        subject.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(PreviousDefectActivity.this);
                return false;
            }
        });

        subject.setSelection(hazardTemp);
//    HV Spinner
        List<CharSequence> listhvs = new ArrayList<>();
         hvsList=new ArrayList<>();
        // A placeholder with id 0 always sits at position 0, ahead of the hazard's variants.
        // Variant positions are therefore shifted by one, and a report whose hv_id is 0 opens on
        // the placeholder.
        hvsList.add(new HazardVariantsModel(0,0,0,0,"בחר סימוך","בחר סימוך","",""));
        int hvTemp=0;
        try {
            hvsList.addAll(dataManager.getHazardVariants(hazardID));
            for (int i = 0; i < hvsList.size(); i++) {
                listhvs.add(Html.fromHtml(hvsList.get(i).getHv_title()));
                // The report's own variant is preselected, as the hazard and status are.
                if (hvID == hvsList.get(i).getId()) hvTemp=i;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayAdapter<CharSequence> hvsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listhvs);
        hvsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hvSpinner.setAdapter(hvsAdapter);
        hvSpinner.setOnItemSelectedListener(this);
        hvSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(PreviousDefectActivity.this);
                return false;
            }
        });

        hvSpinner.setSelection(hvTemp);


        List<CharSequence> statusTitles = new ArrayList<>();
       int statusTemp=0;
        try {
            statusList=dataManager.getActiveStatuses();
            for (int i = 0; i < statusList.size(); i++) {
                statusTitles.add(statusList.get(i).getTitle());
                // Statuses 4 and 7 are not matched against the list, so such a report opens on
                // index 0 even if value 7 appears later in the list.
                if(statusID==4 || statusID==7) statusTemp=0;
                else {
                    // Matches on the status value, not the list position. With values [1, 2, 5]
                    // and statusID 5, the spinner opens at index 2.
                    if (statusID == statusList.get(i).getValue()) statusTemp = i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayAdapter<CharSequence> statusAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statusTitles);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        status.setAdapter(statusAdapter);
        status.setOnItemSelectedListener(this);
        status.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(PreviousDefectActivity.this);
                return false;
            }
        });
        status.setSelection(statusTemp);

 //       Now block editing
        String userRole=preferencesHelper.getUserRole();
        // For role "3", the variant section is hidden, the hazard spinner loses its listeners and
        // is disabled, and the description swallows every touch so it cannot gain focus by touch.
        // The status spinner and the essence field stay editable.
        if(!userRole.isEmpty()&& userRole.equals("3")){
            hvCL.setVisibility(View.GONE);
            subject.setOnItemSelectedListener(null);
            subject.setOnTouchListener(null);
            subject.setEnabled(false);
            description.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                  return true;
                }
            });
        }

    }

    /**
     * All three spinners share this listener and are told apart by view id. Positions index
     * hazardsList, statusList and hvsList, which must match the adapters built from them.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (parent.getId() == R.id.SubjectSpinner) {
            // The hazard already shown (the report's own, on the initial selections) keeps its
            // variants; rebuilding them would drop the preselected variant.
            if (hazardID == hazardsList.get(pos).getId()) return;
            hazardID = hazardsList.get(pos).getId();
            List<CharSequence> listhvs = new ArrayList<>();
            // hvsList is replaced before the new adapter is attached, so later variant-spinner
            // positions index the list that is shown, with the same placeholder at position 0.
            hvsList=new ArrayList<>();
            hvsList.add(new HazardVariantsModel(0,0,0,0,"בחר סימוך","בחר סימוך","",""));

            try {
                hvsList.addAll(dataManager.getHazardVariants(hazardID));
                for (int i = 0; i < hvsList.size(); i++) {
                    listhvs.add(Html.fromHtml(hvsList.get(i).getHv_title()));
                }
                // hvID is reset to the placeholder's id 0, because the previous variant belongs to
                // another hazard.
                hvID=hvsList.get(0).getId();
            } catch (JSONException e) {
                e.printStackTrace();
            }

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listhvs);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                hvSpinner.setAdapter(adapter);
                hvSpinner.setOnItemSelectedListener(this);
                hvSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        hideKeyboard(PreviousDefectActivity.this);
                        return false;
                    }
                });
                if(!isFirstLoadSpinner) {
                        hvSpinner.setSelection(0);
                }
                isFirstLoadSpinner=false;



        } else if (parent.getId() == R.id.StatusSpinner) {
            // Status and variant selections store the entry's value or id, not its position;
            // choosing the variant placeholder sets hvID to 0.
            statusID = statusList.get(pos).getValue();
        }
        else if (parent.getId() == R.id.hvsSpinner) {
            hvID = hvsList.get(pos).getId();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Posts the report once to the URI kept in preferences, with fields handler=submitReport and
     * json set to the Base64 payload. The progress bar stays visible until one of the two
     * listeners runs.
     */
    void sendRegularReportPost(String uId, String uToken, int compID, int locID, int hazardID, int statusID, String imgBase64, String desc, String es, int hvID) {

        progressBar.setVisibility(View.VISIBLE);

        String uri = preferencesHelper.getUriForPost();
        // A one-element array lets the anonymous listeners read the payload that getParams builds;
        // it stays null until Volley asks for the body.
        final String[] arr = new String[1];
        StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String imgResponse) {
                        progressBar.setVisibility(View.GONE);

                        preferencesHelper.setImageBitmap("");
                        String message = null;
                        try {
                            // The reply body is Base64-encoded UTF-8 JSON. A body that is not
                            // valid Base64 leaves message null.
                            byte[] decodedMyByte = Base64.decode(imgResponse, Base64.DEFAULT);
                            message = new String(decodedMyByte, "UTF-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        if (message != null) {
                            try {
                                JSONObject object = new JSONObject(message);
                                // Example: a body decoding to {"response":"success"} shows the
                                // toast and closes the screen. One decoding to
                                // {"response":"fail","status":"0009"} clears the stored
                                // credentials and opens the splash screen. A reply missing a key
                                // read here throws JSONException and leaves the screen open with
                                // no message.
                                if (object.getString("response").equals("success")) {
                                    Toast.makeText(PreviousDefectActivity.this, "Sent Successfully", Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    String error = object.getString("status");
                                    if (error.equals("0010") || error.equals("0009") || error.equals("0008")) {
                                        preferencesHelper.setUserToken("");
                                        preferencesHelper.setUserID("");
                                        Intent mainIntent = new Intent(getApplicationContext(), SplashViewActivity.class);
                                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        startActivity(mainIntent);
                                    } else {
                                        // Any status other than the three above is handled like a
                                        // transport error.
                                        queueForUploadJobAndClose(arr[0]);
                                    }
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        } else {
                            // An undecodable reply stores the payload but neither schedules the
                            // job nor closes the screen.
                            try {
                                preferencesHelper.setToPostBase64DataStr(arr[0]);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        Log.d("Error.Response", error.toString());
                        // A transport error queues the payload for the scheduled job, as a server
                        // error does.
                        try {
                            queueForUploadJobAndClose(arr[0]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The payload is built here, when Volley asks for the body, and kept in arr so
                // both listeners requeue exactly what was sent. reportID and imgID are read from
                // the fields at that moment.
                arr[0] = collectDataToBase64(reportID,uId, uToken, compID, locID, hazardID, statusID, imgBase64, desc, es,hvID);
                params.put("handler", "submitReport");
                params.put("json", arr[0]);
                return params;
            }
        };


        queue.add(postRequest);
    }

    /**
     * Wraps the report fields in an envelope holding the user id, token and data, serializes it,
     * and Base64-encodes the UTF-8 bytes with Base64.DEFAULT, which wraps lines at 76 characters.
     * Example: a 100-byte JSON string becomes 136 encoded characters (34 groups of 3 bytes) before
     * line breaks.
     */
    String collectDataToBase64(int repID,String uId, String uToken, int compID, int locID, int hazardID, int statusID, String imgBase64, String desc, String essence, int hvID) {

        JSONObject dataObject = new JSONObject();
        try {
            // The report id and the other ids come from the arguments, but image_id and
            // date_created are read from the imgID and formattedDate fields. user_id is written as
            // the preference string, not as a number.
            dataObject.put("id", repID);
            dataObject.put("user_id", uId);
            dataObject.put("company_id", compID);
            dataObject.put("location_id", locID);
            dataObject.put("hazard_id", hazardID);
            dataObject.put("image_id", imgID);
            dataObject.put("status", statusID);
            dataObject.put("note", desc);
            dataObject.put("hv_id", hvID);
            dataObject.put("essence", essence);
            dataObject.put("date_created", formattedDate);
            dataObject.put("base64image", imgBase64);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The token travels only in the outer object, beside user_id and the nested data.
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", uId);
            object.put("user_token", uToken);
            object.put("data", dataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String message = object.toString();
        byte[] data = message.getBytes(Charset.forName("UTF-8"));
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * Stores the payload in the regular report queue, schedules the upload job and closes.
     */
    private void queueForUploadJobAndClose(String payload) throws JSONException {
        preferencesHelper.setToPostBase64DataStr(payload);
        // The job is scheduled only after the payload is stored. If storing throws, no job starts
        // and the screen stays open.
        dataManager.startJobScheduler(this);
        Toast.makeText(this, "Saved Successfully", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue created in onCreate, including after finish() on success or queueing.
        queue.stop();
    }

    /**
     * Static, so the listeners here can call it with this activity. It hides the keyboard but
     * leaves focus where it is.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
