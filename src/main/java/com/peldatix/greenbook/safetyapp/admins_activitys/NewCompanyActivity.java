/*
 * Lets an administrator create a company on the server. onCreate wires the form and immediately
 * posts a getUsers request whose reply fills userModels. The users button shows those users in a
 * multi-choice dialog, which writes the chosen ids into usersIDstr. The save button validates the
 * text fields and email, then submitCompany posts everything, reading usersIDstr and status from
 * the fields when the request body is built. Both requests share one Volley queue, the same
 * Base64-wrapped JSON envelope and the same reply check, and the queue is stopped in onDestroy.
 */
package com.peldatix.greenbook.safetyapp.admins_activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.object_models.UserModel;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCompanyActivity extends AppCompatActivity {

    private EditText compNameET, nameET, phoneEt,emailET;
    private Spinner statusSpin;
    private Button usersBttn,saveBttn;
    private ImageView backImg;
    private PreferencesHelper preferencesHelper;
    private RequestQueue queue;
    private List<UserModel> userModels = new ArrayList<>();
    /**
     * Holds ids with no leading or trailing comma, such as "12,15". It stays empty until the
     * picker's OK is pressed with at least one box checked, and it is sent as the company's
     * inspectors value.
     */
    private String usersIDstr ="";// , separated
    /**
     * Holds the selected status spinner row: 0 for the first row, 1 for the second. It is sent
     * unchanged as the company's status.
     */
    private int status = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_company);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The light status bar flag and the two-argument getColor both need API 23, so older
            // devices skip the styling. The block only runs when the theme supplies an action bar
            // to hide.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                getWindow()
                        .getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));
            }
            actionBar.hide();
        }


        //init

        compNameET = findViewById(R.id.compNameET);
        nameET = findViewById(R.id.nameET);
        phoneEt = findViewById(R.id.phoneET);
        emailET = findViewById(R.id.emailET);
        statusSpin = findViewById(R.id.statusSpin);
        usersBttn = findViewById(R.id.usersBttn);
        saveBttn = findViewById(R.id.savePostBttn);
        backImg = findViewById(R.id.backImg);
        preferencesHelper = new PreferencesHelper(this);
        queue = Volley.newRequestQueue(this);

        //request getUsers
        getUsers(preferencesHelper.getUserID(),preferencesHelper.getUserToken());


        usersBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whatever list the field holds at click time. getUsers replaces the field
                // with a new list, so a click after the reply sees the loaded users.
                dialogPicker(userModels);
            }
        });


        List<String> spinnerArray =  new ArrayList<String>();
        spinnerArray.add("לא פעיל"); //false
        spinnerArray.add("פעיל"); //true

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpin.setAdapter(adapter);

        statusSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The row position doubles as the status value, so the two labels above must stay
                // in the order 0 then 1.
                status = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        saveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each required text field only has to be non-empty. The first failing check shows
                // its toast and returns, so one tap shows at most one message.
                if(compNameET.getText().toString().isEmpty()){
                    Toast.makeText(NewCompanyActivity.this,"שדה לא תקין", Toast.LENGTH_LONG).show();
                    return;
                }
                if(nameET.getText().toString().isEmpty()){
                    Toast.makeText(NewCompanyActivity.this,"שדה לא תקין", Toast.LENGTH_LONG).show();
                    return;
                }
                if(phoneEt.getText().toString().isEmpty()){
                    Toast.makeText(NewCompanyActivity.this,"שדה לא תקין", Toast.LENGTH_LONG).show();
                    return;
                }
                if(!isValidEmail(emailET)){
                    Toast.makeText(NewCompanyActivity.this,"אימייל לא תקין", Toast.LENGTH_LONG).show();
                    return;
                }

                // send request post company

                submitCompany(preferencesHelper.getUserID(),preferencesHelper.getUserToken(),compNameET.getText().toString(),
                        nameET.getText().toString(),phoneEt.getText().toString(),emailET.getText().toString());

            }
        });



    }


    /**
     * Builds parallel lists, so dialog row i shows the i-th user's first and last name and
     * ids.get(i) holds that user's id. checkedItems starts all false on every call, so earlier
     * choices are not shown again, and OK replaces usersIDstr with only what is checked now.
     * Cancel or dismissing the dialog leaves usersIDstr as it was.
     */
    private void dialogPicker(final List<UserModel> models){

        //ini list dialog
        List<String> items = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();

        for (int i = 0; i < models.size(); i++){
            String name = models.get(i).getF_name() +" "+ models.get(i).getL_name();
            items.add(name);
            ids.add(models.get(i).getId());
        }

        //to array list for dialog
        final CharSequence[] arrItems = items.toArray(new CharSequence[models.size()]);



        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Select Item");

        // all items start unchecked
        final boolean[] checkedItems = new boolean[arrItems.length];

        final int count = arrItems.length;

        // The listener does nothing. The OK handler reads checkedItems, the same array passed
        // here, which the dialog updates as boxes are toggled.
        alertDialog.setMultiChoiceItems(arrItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        });

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StringBuilder selected= new StringBuilder();
                // For example, with ids [12, 15, 11] and rows 0 and 2 checked, the builder holds
                // ",12,11", and dropping its first character gives "12,11".
                for(int i=0;i<count;i++)
                    if(checkedItems[i])
                        selected.append(",").append(ids.get(i)); //concat! "12,15,11"
                // With nothing checked the builder is empty and the selection is cleared.
                usersIDstr = "";
                if (!selected.toString().isEmpty()){
                    usersIDstr = selected.substring(1); //erase first ,
                }

            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();

    }


    /**
     * Posts a new company under the handler name submitCompany. It closes the screen only when the
     * decoded reply has response "success" and status "0000". Any other reply, a body that is not
     * valid Base64 or lacks either key, and network errors all leave the screen open with nothing
     * beyond a log entry.
     */
    void submitCompany(final String uId, final String uToken, final String compName, final String name, final String phone,final String email) {

        final String uri = preferencesHelper.getUriForPost();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) { //Success

                        // Stays null when the body is not valid Base64, which skips JSON parsing
                        // entirely.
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

                                    Toast.makeText(NewCompanyActivity.this,"נוצר בהצלחה",Toast.LENGTH_LONG).show();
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

                // Volley calls getParams when it builds the POST body, so usersIDstr and status
                // are read from the fields at that point rather than at the click. The map is sent
                // form-encoded as two fields, handler and json.
                Map<String, String> params = new HashMap<>();

                // creation date
                Calendar calendar = Calendar.getInstance();
                // Uses the device clock in its default time zone, formatted as year.month.day
                // followed by 24-hour hours:minutes:seconds.
                Date time = calendar.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                String date = sdf.format(time);

                // params to json
                JSONObject data = new JSONObject();
                try {
                    data.put("id",0);
                    data.put("user_id",uId);
                    data.put("company_name",compName);
                    data.put("inspectors",usersIDstr);
                    data.put("contact_name",name);
                    data.put("contact_phone",phone);
                    data.put("contact_email",email);
                    data.put("status",status);
                    data.put("date_created",date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The outer envelope carries the credentials beside the data object. getUsers
                // sends the same envelope without data.
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("user_id", uId);
                    jsonParam.put("user_token", uToken);
                    jsonParam.put("data", data);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The JSON text is encoded as UTF-8 bytes, then Base64 with DEFAULT flags, which
                // wraps long output with line breaks. Replies are decoded with the same flags.
                String base64 = Base64.encodeToString(jsonParam.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);


                params.put("handler", "submitCompany");
                params.put("json", base64);

                return params;
            }


        };


        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Loads the users offered by the picker. On a success reply, userModels is replaced by a new
     * empty list before parsing starts. If a user object lacks one of the six keys, the
     * JSONException stops the loop and the list keeps only the users read before it. A failed or
     * rejected reply leaves the previous list untouched.
     */
    void getUsers(final String uId, final String uToken) {

        final String uri = preferencesHelper.getUriForPost();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) { //Success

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

                                    // get data
                                    JSONObject json_data = jObj.getJSONObject("data");

                                    // get users
                                    JSONArray usersArr = json_data.getJSONArray("users");

                                    userModels = new ArrayList<>();

                                    for (int c = 0; c < usersArr.length(); c++) {

                                        JSONObject obj = usersArr.getJSONObject(c);


                                        // id and role are read with getInt and the other four keys
                                        // with getString. A missing key throws rather than giving
                                        // a default.
                                        UserModel userModel = new UserModel(obj.getInt("id"),obj.getString("f_name"),obj.getString("l_name")
                                                ,obj.getString("phone"),obj.getString("email"),obj.getInt("role"));

                                        userModels.add(userModel);
                                    }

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

                Map<String, String> params = new HashMap<>();

                // params to json
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("user_id", uId);
                    jsonParam.put("user_token", uToken);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String base64 = Base64.encodeToString(jsonParam.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);


                params.put("handler", "getUsers");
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
        // String.split drops trailing empty strings. So "@" yields an empty array, which is why
        // the length 0 guard comes before s[0], and "a@" yields ["a"], which the length check
        // below rejects.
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
        // A leading dot, as in "a@.co", splits to ["", "co"] and is rejected by the d[0] check
        // below.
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
