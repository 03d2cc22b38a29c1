/*
 * Runs the sign-in screen and the request plumbing it needs. Every call goes through post, which
 * wraps the id, token and optional payload as Base64 JSON in the form fields "handler" and "json",
 * and hands its listener either the reply's data object or null. The Volley queue is created only
 * when no stored session skips the screen, so post may be used only after that point in onCreate.
 * Login and getData run as a chain of callbacks, each started from the previous reply.
 */
package com.peldatix.greenbook.safetyapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A stored user id and token go straight to MainActivity; otherwise it signs in with
 * handler "login", stores the user id, token and role, fetches the user data with "getData" and
 * then opens MainActivity, which reads that data in onCreate.
 */
public class SplashViewActivity extends AppCompatActivity {

    EditText emailET, passwordET;
    Button loginBttn;
    PreferencesHelper preferencesHelper;
    /**
     * Created in onCreate only after the stored-session check; post adds to it, so it stays null
     * on the path that opens MainActivity directly.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_view);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The light status bar flag and the getColor overload taking a theme exist from API
            // 23, hence the version check; below it only the action bar is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));
            }
            actionBar.hide();
        }

        preferencesHelper = new PreferencesHelper(this);
        // Both values must be non-empty; a stored id without a token still shows the login form.
        if (!preferencesHelper.getUserID().isEmpty() && !preferencesHelper.getUserToken().isEmpty()) {
            openMain();
            // Returning here skips creating the queue and the views, which are not needed once the
            // activity has finished.
            return;
        }

        queue = Volley.newRequestQueue(this);
        emailET = findViewById(R.id.emailET);
        passwordET = findViewById(R.id.passwordET);
        loginBttn = findViewById(R.id.loginBttn);

        loginBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailET.getText().toString();
                String password = passwordET.getText().toString();
                // Empty fields stop here with a toast, so no request is sent.
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(SplashViewActivity.this, "יש למלא אימייל וסיסמה", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject data = new JSONObject();
                // With two non-null string values put does not throw in practice; the catch only
                // logs.
                try {
                    data.put("email", email);
                    data.put("password", password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Login has no session yet, so id and token go out as empty strings and the
                // credentials travel under "data".
                post("login", "", "", data, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject user) {
                        // post gives null for any reply that is not success with status 0000,
                        // unreadable ones included, so all such cases show the same
                        // wrong-credentials toast.
                        if (user == null) {
                            Toast.makeText(SplashViewActivity.this, "אימייל או סיסמה שגויים", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // optString yields an empty string for a missing key, so a reply without
                        // user_id stores an empty id, which the check in onCreate treats as no
                        // session.
                        preferencesHelper.setUserID(user.optString("user_id"));
                        preferencesHelper.setUserToken(user.optString("user_token"));
                        preferencesHelper.setUserRole(user.optString("role"));
                        // The fresh id and token are passed directly rather than read back from
                        // preferences.
                        getDataPost(user.optString("user_id"), user.optString("user_token"));
                    }
                });
            }
        });
    }

    /**
     * Stores the user data as MainActivity.getDataPost does, then opens the main screen.
     */
    void getDataPost(String id, String token) {
        post("getData", id, token, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                // On a null reply nothing is stored and the activity stays on the login form.
                if (data != null) {
                    preferencesHelper.setUserData(data.toString());
                    openMain();
                }
            }
        });
    }

    void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish();
    }

    /**
     * Posts {user_id, user_token, data} as Base64 JSON under the given handler. The listener gets
     * the reply's "data" object on "success" with status "0000", and null on any other reply.
     */
    void post(final String handler, final String id, final String token, final JSONObject data, final Response.Listener<JSONObject> listener) {
        // The URL is read from preferences on each call.
        StringRequest myReq = new StringRequest(Request.Method.POST, preferencesHelper.getUriForPost(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject reply = null;
                        try {
                            // The body is Base64 text of UTF-8 JSON; a bad Base64 body raises
                            // IllegalArgumentException and a missing key raises JSONException,
                            // both leaving reply null.
                            JSONObject jsonObject = new JSONObject(new String(Base64.decode(response, Base64.DEFAULT), Charset.forName("UTF-8")));
                            if (jsonObject.getString("response").equals("success") && jsonObject.getString("status").equals("0000")) {
                                reply = jsonObject.getJSONObject("data");
                            }
                        } catch (JSONException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        // The listener runs for every delivered response, null included, so each
                        // caller must check for null.
                        listener.onResponse(reply);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport and HTTP errors only log; the listener is not called, so the
                        // caller gets no callback at all.
                        Log.d("Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("user_id", id);
                    jsonObject.put("user_token", token);
                    // The data key is left out entirely for null, as getDataPost relies on.
                    if (data != null) {
                        jsonObject.put("data", data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("handler", handler);
                // The payload is UTF-8 encoded before Base64, mirroring how the reply is decoded
                // in onResponse.
                params.put("json", Base64.encodeToString(jsonObject.toString().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT));
                return params;
            }
        };
        queue.add(myReq);
    }
}
