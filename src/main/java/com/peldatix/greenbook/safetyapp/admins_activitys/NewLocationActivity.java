/*
 * Lets an administrator create a location under an existing company. onCreate fills the company
 * spinner from the companies DataManager returns, keeping companyModels in the same order as the
 * spinner rows, so a selected position maps straight to a company id in compID. A second spinner
 * sets status to 0 or 1. The post button validates the text fields, the email and the company
 * choice, then submitLocation sends everything as a Base64-wrapped JSON request on this activity's
 * Volley queue. The screen closes on a success reply, and the queue is stopped in onDestroy.
 */
package com.peldatix.greenbook.safetyapp.admins_activitys;

import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.data_manager.DataManager;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.object_models.CompanyModel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewLocationActivity extends AppCompatActivity {

    ImageView backImg;
    EditText loc_nameET, adresET,cont_nameET,phoneET,emailET;
    Spinner compSp, enableSp;
    Button postBttn;

    private RequestQueue queue;
    DataManager dataManager;
    PreferencesHelper preferencesHelper;
    /**
     * Stays null if loading the companies throws, which leaves the company spinner empty. The post
     * handler checks for this case before reading the list.
     */
    List<CompanyModel> companyModels;

private int status = 0;
/**
 * -1 means no company has been picked yet. It is replaced by a selection callback or, at submit
 * time, by the first cached company's id.
 */
private int compID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_location);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The light status bar flag and the two-argument getColor need API 23. The block only
            // runs when the theme provides an action bar to hide.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                getWindow()
                        .getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));
            }
            actionBar.hide();
        }

        preferencesHelper = new PreferencesHelper(this);
        queue = Volley.newRequestQueue(this);
        dataManager = new DataManager(this);

        backImg = findViewById(R.id.newLocbackImg);
        loc_nameET = findViewById(R.id.loc_nameET);
        adresET = findViewById(R.id.adresET);
        cont_nameET = findViewById(R.id.cont_nameET);
        phoneET = findViewById(R.id.phoneET);
        emailET = findViewById(R.id.emailET);
        compSp = findViewById(R.id.compSp);
        enableSp = findViewById(R.id.enableSp);
        postBttn = findViewById(R.id.submitLocBttn);


//back click
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // set spinner
        List<String> spinnerArray =  new ArrayList<String>();
        try {
            // The company list comes from DataManager, not the network. If it throws
            // JSONException, no names are added and the spinner has no rows.
            companyModels = dataManager.getDataCompanys();
            for (int i = 0; i < companyModels.size(); i++){
                spinnerArray.add(companyModels.get(i).getCompany_name());
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        compSp.setAdapter(adapter);

        compSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Relies on spinner row i and companyModels.get(i) coming from the same list in
                // the same order. Reordering either one would map a row to the wrong id.
                compID = companyModels.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                compSp.setSelection(0);
            }
        });



        List<String> spinnerArray1 =  new ArrayList<String>();
        spinnerArray1.add("לא פעיל"); //false
        spinnerArray1.add("פעיל"); //true

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerArray1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        enableSp.setAdapter(adapter1);

        enableSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The row position is the status value, so the first label must stay at row 0 and
                // the second at row 1.
                status = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        //post click
        postBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//check
                if(loc_nameET.getText().toString().isEmpty()
                    ||adresET.getText().toString().isEmpty()
                    ||cont_nameET.getText().toString().isEmpty()
                    ||phoneET.getText().toString().isEmpty()
                ){
                    Toast.makeText(NewLocationActivity.this,"שדה לא תקין", Toast.LENGTH_LONG).show();
                    return;
                }

                if(!isValidEmail(emailET)){
                    Toast.makeText(NewLocationActivity.this,"אימייל לא תקין", Toast.LENGTH_LONG).show();
                    return;
                }

                // Covers a submit before the spinner's first callback by using the first cached
                // company. With no cached company there is none to submit the site under.
                if(compID == -1 && (companyModels == null || companyModels.isEmpty())){
                    Toast.makeText(NewLocationActivity.this,"שדה לא תקין", Toast.LENGTH_LONG).show();
                    return;
                }
                if(compID == -1)
                    compID = companyModels.get(0).getId();

                //submit
                submitLocation(preferencesHelper.getUserID(),preferencesHelper.getUserToken(),
                        loc_nameET.getText().toString(),adresET.getText().toString(),
                        cont_nameET.getText().toString(),phoneET.getText().toString(),
                        emailET.getText().toString(),compID,status);

            }
        });


    }



    /**
     * Posts the new location under the handler submitLocation. compID and status arrive as final
     * parameters that shadow the fields, so the body uses the values captured at the click. The
     * screen closes only when the decoded reply has response "success" and status "0000". Other
     * replies, undecodable bodies, missing keys and network errors leave it open with only a log
     * entry.
     */
    void submitLocation(final String uId, final String uToken
            ,final String loc_name, final String adres, final String contName, final String phone, final String email,final int compID, final int status) {

        final String uri = preferencesHelper.getUriForPost();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) { //Success

                        // Stays null when the body is not valid Base64, and parsing is then
                        // skipped.
                        String s = null;
                        try {

                            byte[] b = Base64.decode(response, Base64.DEFAULT);
                            s = new String(b, "UTF-8");

                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }


                        if (s != null) {

                            try {
                                JSONObject jObj = new JSONObject(s);

                                // Check for error node in json
                                String posResponse = jObj.getString("response");
                                String posStatus = jObj.getString("status");


                                if (posResponse.equals("success") && posStatus.equals("0000")) {

                                    Toast.makeText(NewLocationActivity.this,"נוצר בהצלחה",Toast.LENGTH_LONG).show();
                                    finish(); //close activity

                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error.Response", error.toString());
            }
        })
        {   @Override
            protected Map<String, String> getParams() {

                // Volley calls getParams when it builds the form body. The two fields sent are
                // handler and json.
                Map<String, String> params = new HashMap<>();

                // creation date
                Calendar calendar = Calendar.getInstance();
                // Uses device-local time, formatted as year.month.day followed by 24-hour
                // hours:minutes:seconds.
                Date time = calendar.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                String date = sdf.format(time);

                // params to json
                JSONObject data = new JSONObject();
                try {
                    data.put("id",0);
                    data.put("user_id",uId);
                    // This is the parameter, which the post handler has already replaced with a
                    // real company id when it was still -1.
                    data.put("company_id",compID);
                    data.put("loc_title",loc_name);
                    data.put("loc_address",adres);
                    data.put("contact_name",contName);
                    data.put("contact_phone",phone);
                    data.put("contact_email",email);
                    data.put("status",status);
                    data.put("date_created",date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("user_id", uId);
                    jsonParam.put("user_token", uToken);
                    jsonParam.put("data", data);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The JSON is encoded as UTF-8 bytes, then Base64 with DEFAULT flags, which wraps
                // long output with line breaks. Replies are decoded with the same flags.
                String base64 = Base64.encodeToString(jsonParam.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);


                params.put("handler", "submitLocation");
                params.put("json", base64);

                return params;
            }


        };


        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this screen's own queue when the activity is destroyed.
        queue.stop();
    }

    boolean isValidEmail(EditText editText) {

        String input = editText.getText().toString();

        if (input.isEmpty()) {
            return false; // empty
        }
        if (!input.contains("@")) {
            return false; // missing @
        }
        // split drops trailing empty strings. So "@" gives an empty array, caught by the length 0
        // test, and "x@" gives ["x"], rejected by the length check below.
        String s[] = input.split("@");
        if (s.length == 0 || s[0].isEmpty()) {
            return false; // missing text before @

        }

        if (s.length != 2) {
            return false; // more than one @

        }

        if (s[1].isEmpty()) {
            return false; // missing text after @

        }

        if (s[1].length() < 3) {
            return false; // too short text after @

        }

        if (!s[1].contains(".")) {
            return false; // missing . after @
        }
        String d[] = s[1].split("\\.");
        if (d.length < 2 || s[1].contains("..")) {
            return false; // missing text around a . after @
        }

        if (d[0].isEmpty()) {
            return false; // missing text before the . after @
        }
        if (d[1].length() <= 0) {
            return false; // missing text after the . after @
        }

        return true;
    }
}
