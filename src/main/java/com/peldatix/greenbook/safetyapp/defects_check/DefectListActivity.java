/*
 * Lets the user pick a date range, fetches defect records for that range for one company and
 * location, and lists them with a status filter. onCreate reads the ids from the intent, loads the
 * hazard and status lookups through statusSetup, and wires the date fields and the finish button.
 * The finish button builds a JSON object with the date range and calls getDefectsList. That method
 * posts a Base64-wrapped JSON request with Volley and decodes a Base64 JSON reply. Defects not
 * marked removed go into items, and setFilter copies the ones matching the checkbox or spinner
 * choice into filteredList, which the adapter displays.
 */
package com.peldatix.greenbook.safetyapp.defects_check;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.data_manager.DataManager;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.object_models.HazardsModel;
import com.peldatix.greenbook.safetyapp.object_models.StatusModel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectListActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    ImageView backAction;
    RecyclerView recyclerView;
    PreferencesHelper preferencesHelper;
    DataManager dataManager;
    DefectAdapter mAdapter;
    List<StatusModel> statusList;

    CheckBox checkBox;
    Spinner statusSpin;
    List<HazardsModel> subjectList;
    private RequestQueue queue;
    View includeList, includePicker;
    EditText fromDate, toDate;
    Button finishPickBtn;
    /**
     * Hold the last picked start and end dates, so each picker reopens on its own previous choice.
     * Both start at the current date.
     */
    final Calendar myCalendar = Calendar.getInstance();
    final Calendar myCalendar2 = Calendar.getInstance();

    /**
     * items holds every non-removed defect loaded so far. filteredList is the subset on screen,
     * and the adapter keeps this same list object, so setFilter refills it in place.
     */
    List<DefectModel> items = new ArrayList<>();
    List<DefectModel> filteredList = new ArrayList<>();
    /**
     * The status value matched while the checkbox is unchecked. statusSetup sets it to the first
     * active status.
     */
    int selectedStatus = 0;
    /**
     * They stay -1 only when the intent has no extras. If extras exist but lack a key, getInt
     * gives 0.
     */
    private int compID = -1, locID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defect_list);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // The light status bar flag and the getColor overload that takes a theme need API 23,
            // hence the version check. Both are applied only when an action bar exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));
            }
            actionBar.hide();
        }

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            compID = extras.getInt("company_id");
            locID = extras.getInt("location_id");
        }

        queue = Volley.newRequestQueue(this);
        preferencesHelper = new PreferencesHelper(this);
        dataManager = new DataManager(this);

        recyclerView = findViewById(R.id.recyclerView);

        checkBox = findViewById(R.id.checkBox2);
        // Checked applies the default filter and hides the spinner; unchecked shows the spinner
        // and filters by its status. statusSpin is assigned just below, before any check change
        // can fire this listener.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    statusSpin.setVisibility(View.GONE);
                } else {
                    statusSpin.setVisibility(View.VISIBLE);
                }
                setFilter();
            }
        });
        statusSpin = findViewById(R.id.statusSpinner);
        // Hidden at start to match the checked default filter that is applied when results arrive.
        statusSpin.setVisibility(View.GONE);

        // Must run after statusSpin is found, because it sets the spinner's adapter and listeners.
        statusSetup();

        includePicker = findViewById(R.id.includeDate);
        includeList = findViewById(R.id.includeList);
        // Only the date picker shows at start; getDefectsList reveals the list after a non-empty
        // reply.
        includeList.setVisibility(View.GONE);
        finishPickBtn = findViewById(R.id.finishPickBtn);
        finishPickBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both dates are required, and the same toast appears for whichever one is
                // missing.
                if(fromDate.getText().toString().isEmpty()){
                    Toast.makeText(DefectListActivity.this, "יש לבחור תאריך", Toast.LENGTH_SHORT).show();
                } else if(toDate.getText().toString().isEmpty()){
                    Toast.makeText(DefectListActivity.this, "יש לבחור תאריך", Toast.LENGTH_SHORT).show();
                } else {

                    // Appends start-of-day and end-of-day times, so the range covers both chosen
                    // days in full and a single-day range covers that whole day.
                    String dateFrom = fromDate.getText().toString() + " 00:00:00";
                    String dateTo = toDate.getText().toString() + " 23:59:59";

                    JSONObject dates = new JSONObject();
                    try {
                        dates.put("date_from", dateFrom);
                        dates.put("date_to", dateTo);
                        dates.put("company_id", compID);
                        dates.put("location_id", locID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The id and token come from preferences, and each is an empty string if it
                    // was never saved.
                    getDefectsList(preferencesHelper.getUserID(), preferencesHelper.getUserToken(),dates);
                }
            }
        });

        backAction = findViewById(R.id.backImgAction2);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The finish listener above reads fromDate and toDate only when clicked, which happens
        // after these assignments.
        fromDate =  findViewById(R.id.fromDate);
        final DatePickerDialog.OnDateSetListener fDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The picker and Calendar both count months from zero, so the month value passes
                // through unchanged.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(fromDate, myCalendar);
            }
        };
        fromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(DefectListActivity.this, fDate, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        toDate = findViewById(R.id.toDate);
        final DatePickerDialog.OnDateSetListener tDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar2.set(Calendar.YEAR, year);
                myCalendar2.set(Calendar.MONTH, monthOfYear);
                myCalendar2.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(toDate, myCalendar2);
            }
        };
        toDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(DefectListActivity.this, tDate, myCalendar2
                        .get(Calendar.YEAR), myCalendar2.get(Calendar.MONTH),
                        myCalendar2.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale. The finish button appends times
     * to this exact yyyy-MM-dd text.
     */
    private void updateLabel(EditText editText, Calendar calendar) {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        editText.setText(sdf.format(calendar.getTime()));
    }

    void getDefectsList(final String user_id, final String user_token, final JSONObject data){

        // The picker stays hidden while the request runs. It comes back on a network error, a
        // failed reply or an empty result; on success the list is shown instead.
        includePicker.setVisibility(View.GONE);
            // Comes from the safetyapp.server system property, or the built-in address when that
            // property is unset.
            String url = preferencesHelper.getUriForPost();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String str = null;
                    try {
                       // The reply body is Base64 text. A body that is not valid Base64 throws
                       // IllegalArgumentException, which leaves str null, so the reply is skipped
                       // and the picker returns.
                       byte[] decodedString = Base64.decode(response, Base64.DEFAULT);
                       str = new String(decodedString, "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    if(str != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            // Only response "success" with status "0000" is handled. Any other
                            // value, or a missing key (getString throws JSONException), falls
                            // through to the picker check at the end.
                            String res = jsonObject.getString("response");

                            if (res.equals("success")) {
                                String statusNum = jsonObject.getString("status");

                                if (statusNum.equals("0000")) {
                                    String s = jsonObject.getString("data");

                                    // getString returns the text of data whether the server sent
                                    // it as a string or as an array, and that text is parsed here
                                    // into an array.
                                    JSONArray array = new JSONArray(s);

                                    if(array.length() == 0){
                                        includePicker.setVisibility(View.VISIBLE);
                                        Toast.makeText(DefectListActivity.this, "אין ביקורים בתאריכים אלו", Toast.LENGTH_SHORT).show();
                                    } else {
                                        for(int i = 0; i < array.length(); i++ ) {
                                            JSONObject item = array.getJSONObject(i);
                                            //הסיכונים שאינם revmoved 0-1
                                            if(item.getInt("is_removed") == 0) {
                                                // A defect is kept only when is_removed is exactly
                                                // 0. A record without is_removed throws
                                                // JSONException, which ends the loop, and the
                                                // records already added stay in items.
                                                DefectModel defectModel = new DefectModel(item);
                                                items.add(defectModel);
                                            }
                                        }
                                        // If the box was unchecked, this fires its listener, which
                                        // runs setFilter. If it was already checked, no event
                                        // fires, so setFilter is called explicitly.
                                        checkBox.setChecked(true);
                                        setFilter();
                                        // The adapter receives filteredList itself, so later
                                        // setFilter calls update the rows through
                                        // notifyDataSetChanged. Row status titles come from the
                                        // full getDataStatuses list, not the active list shown in
                                        // the spinner.
                                        mAdapter = new DefectAdapter(filteredList,subjectList,dataManager.getDataStatuses(), compID, locID, DefectListActivity.this);
                                        recyclerView.setLayoutManager(new LinearLayoutManager(DefectListActivity.this,LinearLayoutManager.VERTICAL,false));
                                        recyclerView.setAdapter(mAdapter);
                                        includeList.setVisibility(View.VISIBLE);
                                    }

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Any reply that did not show the list brings the picker back.
                    if (includeList.getVisibility() != View.VISIBLE) includePicker.setVisibility(View.VISIBLE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Error.Response", error.toString());
                    // A network or HTTP error only logs the error and restores the picker, leaving
                    // any earlier list as it was.
                    includePicker.setVisibility(View.VISIBLE);
                }
            }
            ) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    JSONObject data_to_post = new JSONObject();
                    try {
                        data_to_post.put("user_id", user_id);
                        data_to_post.put("user_token",user_token);
                        data_to_post.put("data",data);
                    } catch (JSONException e) {
                    e.printStackTrace();
                    }

                    String data_base64 = Base64.encodeToString(data_to_post.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);

                    params.put("handler", "getReports");
                    params.put("json",data_base64);
                    return params;
                }
            };

            // Add the request to the RequestQueue.
            queue.add(stringRequest);
    }

    void statusSetup(){
        ArrayList<String> statusData = new ArrayList<>();

        try {
            // If either load throws, the spinner is still given an adapter, built from whatever
            // titles were added before the failure.
            subjectList = dataManager.getDataHazards();
            statusList = dataManager.getActiveStatuses();

            // Spinner positions follow statusList indexes one to one, and onItemSelected relies on
            // this to map a position back to a status value.
            for (int i = 0; i < statusList.size(); i++){
                statusData.add(statusList.get(i).getTitle());
            }
            // The first active status is the starting filter value. With no active statuses it
            // keeps its default.
            if (!statusList.isEmpty()) selectedStatus = statusList.get(0).getValue();

        } catch (JSONException e) {
            e.printStackTrace();
        }
         ArrayAdapter <String> statusAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,statusData);

        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpin.setAdapter(statusAdapter);
        // A spinner reports its initial selection once laid out, so onItemSelected and setFilter
        // run even before any data loads; on an empty items list that only clears filteredList.
        statusSpin.setOnItemSelectedListener(this);
        statusSpin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so the touch still reaches the spinner and opens its dropdown
                // after the keyboard is hidden.
                hideKeyboard(DefectListActivity.this);
                return false;
            }
        });
    }

    void setFilter(){
        // The list is cleared and refilled in place because the adapter holds this list object.
        filteredList.clear();

        if(checkBox.isChecked()){
            for(int i = 0; i < items.size(); i++){
                // The default filter keeps every defect except those with status 3 or 6. Example:
                // statuses 1, 3, 5 and 6 keep 1 and 5.
                if(items.get(i).status != 3 && items.get(i).status != 6){
                    filteredList.add(items.get(i));
                }
            }
        } else {
            for(int i = 0; i < items.size(); i++){
                // The spinner filter keeps only exact matches of selectedStatus.
                if(items.get(i).status == selectedStatus){
                    filteredList.add(items.get(i));
                }
            }
        }

        // mAdapter stays null until the first non-empty successful reply, so earlier calls only
        // refill the list.
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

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

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

         // Position i indexes statusList directly, matching the order statusSetup gave the
         // adapter.
         selectedStatus = statusList.get(i).getValue();
         setFilter();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Falls back to the first status without rerunning setFilter, so the rows on screen stay
        // unchanged.
        selectedStatus = statusList.get(0).getValue();

    }
}
