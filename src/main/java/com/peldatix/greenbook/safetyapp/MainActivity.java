/*
 * Runs the home screen where the user picks a company and one of its work sites, then opens a
 * report, defect list, template list or saved list for that pair. Companies come from DataManager
 * and fill the company spinner. Picking a company fills the site spinner from that company's
 * location list, and both picks keep companyID, locationID and canContinue current for the button
 * handlers. The stored user role decides which controls show and whether Next skips the
 * report-type popup. A Volley queue posts a sync request whose Base64 JSON reply either stores
 * fresh user data or clears the stored login.
 */
package com.peldatix.greenbook.safetyapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.peldatix.greenbook.safetyapp.admins_activitys.NewCompanyActivity;
import com.peldatix.greenbook.safetyapp.admins_activitys.NewLocationActivity;
import com.peldatix.greenbook.safetyapp.data_manager.DataManager;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.defects_check.DefectListActivity;
import com.peldatix.greenbook.safetyapp.network_post_data.NetworkStatusChange;
import com.peldatix.greenbook.safetyapp.object_models.CompanyModel;
import com.peldatix.greenbook.safetyapp.object_models.LocationModel;
import com.peldatix.greenbook.safetyapp.object_models.PickerItemModel;
import com.peldatix.greenbook.safetyapp.saved_list.SavedListActivity;
import com.peldatix.greenbook.safetyapp.templates_list.TemplateListActivity;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item-selected listener for both spinners, so onItemSelected tells them apart by the
 * view ID of the parent.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    ImageView companyLogo;
    Spinner companySpinner;
    Spinner workPlaceSpinner;
    Button nextBttn;
    Button regularBttn;
    Button prevReportBttn;
    Button byListBttn;
    Button savedBttn, backBttn;
    ConstraintLayout popupLayput;

    ImageView setting;
    ImageView syncImg;
    DataManager dataManager;
    PreferencesHelper preferencesHelper;
    NetworkStatusChange networkStatusChange;

    /**
     * Runs parallel to the company spinner: spinner position i is companyModels.get(i), and
     * onItemSelected relies on that order.
     */
    List<CompanyModel> companyModels;
    /**
     * Holds the locations of the currently selected company, in the same order as the site spinner
     * items. It is replaced on each company pick.
     */
    List<LocationModel> locationModelList;
    /**
     * Holds the IDs passed to the next screens. Both stay 0 until a selection sets them.
     */
    int companyID = 0;
    int locationID = 0;

    int REQUEST_CODE_WRITE=10101;
    int REQUEST_CODE_READ=10102;
    int REQUEST_CODE_CAMERA=10103;
    private RequestQueue queue;
    /**
     * Gates the Next button. It is false when there are no companies or when the selected company
     * has no sites.
     */
    boolean canContinue=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        View contentView=null;

        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null){
            // On API 23 and up, the light status bar flag draws dark status-bar icons, and the bar
            // itself is painted colorPrimary.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M ) {
                contentView=getWindow().getDecorView();
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary,null));
            }

            actionBar.hide();
        }

        companyLogo=(ImageView)findViewById(R.id.compLogoIV);
        companySpinner=(Spinner)findViewById(R.id.spinnerCompany);
        workPlaceSpinner=(Spinner)findViewById(R.id.SpinnerWorkPlace);
        nextBttn=(Button)findViewById(R.id.nextBttn);
        popupLayput=(ConstraintLayout)findViewById(R.id.popupLayout);
        regularBttn=(Button)findViewById(R.id.regularBttn);
        prevReportBttn=(Button)findViewById(R.id.prevReportBttn);
        byListBttn=(Button)findViewById(R.id.byListBttn);
        savedBttn=(Button)findViewById(R.id.SavedBttn);
        backBttn=(Button)findViewById(R.id.logOutBttn);

        setting=(ImageView)findViewById(R.id.settings);
        syncImg=(ImageView)findViewById(R.id.syncImg);

        queue = Volley.newRequestQueue(this);
        dataManager=new DataManager(this);
        networkStatusChange=new NetworkStatusChange();
        preferencesHelper=new PreferencesHelper(this);
        // The role is compared as a string: "100" shows the settings icon, "3" hides the
        // saved-list button, and any other value keeps the layout defaults.
        String role=preferencesHelper.getUserRole();

        if(!role.isEmpty()){
            if(role.equals("100"))
                setting.setVisibility(View.VISIBLE);
            else if(role.equals("3")){
                savedBttn.setVisibility(View.GONE);
            }
        }

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The add-company and add-site choices are offered only when online. Offline, the
                // click just shows a long toast and returns.
                if(!networkStatusChange.isOnline(MainActivity.this)){
                    Toast.makeText(MainActivity.this,"אין חיבור לאינטרנט",Toast.LENGTH_LONG).show();
                    return;
                }
                dialogPicker();
            }
        });

        backBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Exit");
                alertDialog.setMessage("Click \"Yes\" to log out!");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Blanking the token and ID logs the user out locally.
                                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                                // splash instance in the task.
                                preferencesHelper.setUserToken("");
                                preferencesHelper.setUserID("");
                                Intent intent=new Intent(getApplicationContext(),SplashViewActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

            }
        });


        syncImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Syncs with the stored ID and token. The callback only writes to preferences, so
                // the spinners on this screen are not rebuilt by it.
                getDataPost(preferencesHelper.getUserID(),preferencesHelper.getUserToken());

            }
        });

        savedBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,SavedListActivity.class));

            }
        });

        // The cached logo is a Base64 string. When it is empty the logo is downloaded if online;
        // otherwise the layout's default image stays.
        String encodedImage=preferencesHelper.getImageBitmapLogo();

        if(!encodedImage.isEmpty()){
            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, and that leaves the
            // ImageView empty.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            companyLogo.setImageBitmap(decodedByte);
        }else {
            if (networkStatusChange.isOnline(MainActivity.this)) {
                try {
                    // getDataLogoUrl can throw JSONException. In that case the error is only
                    // printed and no download starts.
                    new DownloadImageTask(companyLogo, this)
                            .execute(dataManager.getDataLogoUrl());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Html.fromHtml renders any markup or entities in the names as styled text, which is why
        // the items are CharSequence.
        ArrayList<CharSequence> spinnerArray = new ArrayList<>();
        try {
            // On a JSONException the spinner gets an empty or partial list. An empty list sets
            // canContinue to false below.
            companyModels=dataManager.getDataCompanys();
            for (int i = 0; i< companyModels.size(); i++){
                spinnerArray.add(Html.fromHtml(companyModels.get(i).getCompany_name()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>( this, android.R.layout.simple_spinner_item,spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companySpinner.setAdapter(adapter);
        companySpinner.setOnItemSelectedListener(this);

        // Selecting item 0 makes the spinner report an initial selection. That runs
        // onItemSelected, which fills the site spinner and sets companyID, locationID and
        // canContinue.
        if(spinnerArray.size()>0){
            canContinue=true;
            companySpinner.setSelection(0);
        }else {
            canContinue=false;
        }


        nextBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(canContinue){

                    // Role "3" bypasses the popup and opens the defect list straight away with the
                    // two IDs. Every other role sees the report-type popup.
                    String role=preferencesHelper.getUserRole();
                    if(!role.isEmpty()) {
                        if (role.equals("3")) {
                            if(workPlaceSpinner.getSelectedItem()==null||companySpinner.getSelectedItem()==null)
                                return;
                            Intent defectCheckIntent = new Intent(MainActivity.this, DefectListActivity.class);
                            defectCheckIntent.putExtra("company_id", companyID);
                            defectCheckIntent.putExtra("location_id", locationID);
                            startActivity(defectCheckIntent);
                            return;
                        }
                    }

                    // The popup offers a regular report, previous reports (the defect list) or a
                    // template list. Tapping the popup layout itself hides it again.
                    popupLayput.setVisibility(View.VISIBLE);
                }else
                    Toast.makeText(MainActivity.this,"אתר או חברה לא נבחרו",Toast.LENGTH_LONG).show();
            }
        });


        popupLayput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupLayput.setVisibility(View.GONE);

            }
        });

        regularBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both spinners must have a selection, because bundleToNextActivity calls toString
                // on each selected item.
                if(workPlaceSpinner.getSelectedItem()==null||companySpinner.getSelectedItem()==null)
                    return;
                Intent regularIntent=new Intent(MainActivity.this,RegularReportActivity.class);
                regularIntent.putExtras(bundleToNextActivity());
                startActivity(regularIntent);
            }
        });


        prevReportBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(workPlaceSpinner.getSelectedItem()==null||companySpinner.getSelectedItem()==null)
                    return;
                // The defect list receives only the two IDs, not the display names.
                Intent defectCheckIntent=new Intent(MainActivity.this, DefectListActivity.class);
                defectCheckIntent.putExtra("company_id",companyID);
                defectCheckIntent.putExtra("location_id",locationID);
                startActivity(defectCheckIntent);
            }
        });


        byListBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(workPlaceSpinner.getSelectedItem()==null||companySpinner.getSelectedItem()==null)
                    return;
                Intent intent=new Intent(MainActivity.this,TemplateListActivity.class);
                intent.putExtras(bundleToNextActivity());
                startActivity(intent);
            }
        });


        //Check For Permissions.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // On API 23 and up, write access is requested when it is not held. Otherwise read
            // access is requested under its own request code.
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE);
            }else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_READ);
            }
        }

    }

    /**
     * Requires both spinners to have a selected item, or toString throws NullPointerException;
     * each caller checks this first. The names are the spinners' display text, so any HTML is
     * already rendered.
     */
    private Bundle bundleToNextActivity(){
        Bundle bundle=new Bundle();
        bundle.putString("company",companySpinner.getSelectedItem().toString());
        bundle.putString("location",workPlaceSpinner.getSelectedItem().toString());
        bundle.putInt("company_id",companyID);
        bundle.putInt("location_id",locationID);
        return bundle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sync and logout here mirror the sync icon and the logout button on the screen.
        switch (item.getItemId()){
            case R.id.SincBttn: {
                getDataPost(preferencesHelper.getUserID(),preferencesHelper.getUserToken());
                return true;
            }
            // There is no return here. After the splash screen starts, control leaves the switch
            // and the superclass result is returned.
            case R.id.logOut: {
                preferencesHelper.setUserToken("");
                preferencesHelper.setUserID("");
                Intent intent=new Intent(getApplicationContext(),SplashViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the form fields handler=getData and json=Base64 of {"user_id","user_token"} to the
     * stored URI. The asynchronous reply is Base64-encoded JSON handled in onResponse.
     */
    void getDataPost(String id,String token){
        String URI=preferencesHelper.getUriForPost();
        StringRequest myReq = new StringRequest(Request.Method.POST,URI,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String decodedJson= null;
                        try {
                            // A reply that is not valid Base64 throws IllegalArgumentException.
                            // decodedJson then stays null and nothing is changed.
                            byte[] decodedString = Base64.decode(response, Base64.DEFAULT);
                            decodedJson = new String(decodedString, "UTF-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }

                        if(decodedJson!=null){
                            try {
                                JSONObject jsonObject=new JSONObject(decodedJson);
                                // Only a reply whose "response" is "success" has any effect.
                                // Status "0000" stores the data string, and any other status
                                // clears the stored ID and token. A missing key throws
                                // JSONException, which is only printed.
                                if(jsonObject.getString("response").equals("success")){
                                    if(jsonObject.getString("status").equals("0000"))
                                    {
                                        String data=jsonObject.getString("data");
                                        preferencesHelper.setUserData(data);

                                    }else{
                                        preferencesHelper.setUserID("");
                                        preferencesHelper.setUserToken("");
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
                        // Network and HTTP errors are only logged; stored data and login stay as
                        // they were.
                        Log.d("Error.Response", error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                JSONObject jsonObject=new JSONObject();
                try {
                    jsonObject.put("user_id",id);
                    jsonObject.put("user_token",token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String encodedString = "";
                String flags=jsonObject.toString();
                byte[] flagsData = flags.getBytes(Charset.forName("UTF-8"));
                // Base64.DEFAULT inserts line breaks into the output, and these are sent as part
                // of the json form value.
                encodedString = Base64.encodeToString(flagsData, Base64.DEFAULT);

                params.put("handler", "getData");
                params.put("json", encodedString);

                return params;
            }
        };

        queue.add(myReq);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the SincBttn and logOut items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.sinc_item,menu);
        return super.onCreateOptionsMenu(menu);
    }

    void loadImage(String URL){
        Bitmap bmp = null;
        try {
            URL url = new URL(URL);
            bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            companyLogo.setImageBitmap(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // A company pick rebuilds the site list. For example, choosing a company with id 7 whose
        // sites have ids 12 and 15 sets companyID to 7 and locationID to 12, and picking the
        // second site later sets locationID to 15.
        if (parent.getId()==R.id.spinnerCompany){
            ArrayList<CharSequence> spinnerArray = new ArrayList<>();
            companyID=companyModels.get(position).getId();
            locationModelList=companyModels.get(position).getLocationList();
            for(int i=0;i<locationModelList.size();i++){
                spinnerArray.add( Html.fromHtml(locationModelList.get(i).getLoc_title()));
            }
            // A company with no sites disables Next through canContinue. The site spinner then
            // gets an empty adapter.
            if(locationModelList.size()>0) {
                locationID = locationModelList.get(0).getId();
                canContinue = true;
            }else
                canContinue = false;
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // A new adapter resets the site spinner to position 0 and fires onItemSelected for it,
            // which sets locationID to the same first-site ID.
            workPlaceSpinner.setAdapter(adapter);
            workPlaceSpinner.setOnItemSelectedListener(this);
        }else if(parent.getId()==R.id.SpinnerWorkPlace){
            // The position indexes locationModelList directly, because the adapter was built from
            // that list in the same order.
            locationID=locationModelList.get(position).getId();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // If the company spinner loses its selection, it is forced back to the first company,
        // which triggers onItemSelected again.
        if(parent.getId()==R.id.spinnerCompany)
            parent.setSelection(0);
    }

    private void dialogPicker(){
        // Order matters: the click handler treats index 0 as add-company and any other index as
        // add-site.
        final PickerItemModel[] pickerItems = new PickerItemModel[] {
                new PickerItemModel("הוסף חברה", android.R.drawable.ic_menu_directions),
                new PickerItemModel("הוסף אתר", android.R.drawable.ic_menu_compass)
        };

        ArrayAdapter<PickerItemModel> adapter = new ArrayAdapter<PickerItemModel>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                pickerItems){
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView tv = (TextView)v.findViewById(android.R.id.text1);

                tv.setCompoundDrawablesWithIntrinsicBounds(pickerItems[position].icon, 0, 0, 0);

                // Converts 5 dp to pixels, rounding to the nearest pixel. For example, density 2.0
                // gives 10.5, truncated to 10; density 3.0 gives 15.5, truncated to 15.
                int scale =(int) (getResources().getDisplayMetrics().density * 5 + 0.5f);
                tv.setCompoundDrawablePadding(scale);
                return v;
            }
        };

        new AlertDialog.Builder(this)
                .setTitle("בחר")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        // Each choice opens its screen and then cancels the dialog, so returning
                        // to this activity shows no dialog.
                        if(item==0){

                            Intent newCompanyIntent=new Intent(MainActivity.this,NewCompanyActivity.class);
                            startActivity(newCompanyIntent);
                            dialog.cancel();
                        }else {

                            Intent newCompanyIntent=new Intent(MainActivity.this,NewLocationActivity.class);
                            startActivity(newCompanyIntent);
                            dialog.cancel();
                        }
                    }
                }).show();
    }
}
