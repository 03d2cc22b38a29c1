/*
 * Builds a hazard report from three spinners (hazard, status, variant), a free-text note and an
 * optional image string, and either POSTs it at once or stores it for a scheduled upload job.
 * onCreate binds the views and listeners and calls spinnerSettings, which fills the spinners from
 * DataManager. onItemSelected then keeps hazardID, statusID and hvID in step with the user's
 * choices. Camera and gallery results arrive in onActivityResult and are handed to
 * EditPicActivity, while the report button reads the image string back from PreferencesHelper.
 * Every send path, online or queued, encodes the same Base64 JSON payload through
 * collectDataToBase64.
 */
package com.peldatix.greenbook.safetyapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.peldatix.greenbook.safetyapp.data_manager.DataManager;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.defects_check.DefectListActivity;
import com.peldatix.greenbook.safetyapp.network_post_data.NetworkStatusChange;
import com.peldatix.greenbook.safetyapp.object_models.HazardVariantsModel;
import com.peldatix.greenbook.safetyapp.object_models.HazardsModel;
import com.peldatix.greenbook.safetyapp.object_models.PickerItemModel;
import com.peldatix.greenbook.safetyapp.object_models.StatusModel;
import com.peldatix.greenbook.safetyapp.selectiv_check.PathUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the OnItemSelectedListener, so one onItemSelected serves all three
 * spinners and tells them apart by the parent view's ID.
 */
public class RegularReportActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    Button cameraBttn, reportBttn, preReport;
    ImageView backImgAction;
    DataManager dataManager;
    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    /**
     * Request codes let onActivityResult tell results apart; the gallery pick uses the literal
     * 10106, so any new code must differ from 10101, 10102 and 10106.
     */
    private static final int CAMERA_REQUEST = 10101;
    final int CROP_PIC_REQUEST_CODE = 10102;
    /**
     * Absolute path of the file the camera app writes into; createImageFile sets it and the
     * CAMERA_REQUEST branch of onActivityResult reads it.
     */
    static String mCurrentPhotoPath;
    PreferencesHelper preferencesHelper;
    private RequestQueue queue;
    Spinner subject, status, hvSpinner;
    /**
     * -1 means nothing chosen yet; the report button refuses to send while compID, locID, hazardID
     * or statusID is still -1, but hvID is not checked and starts at 0.
     */
    private int compID = -1, locID = -1, hazardID = -1, statusID = -1, hvID = -1;
    /**
     * Each list is in the same order as its spinner's adapter, so a spinner position indexes
     * straight into the matching list.
     */
    List<HazardsModel> hazardsList;
    List<StatusModel> statusList;
    List<HazardVariantsModel> hvsList;
    ConstraintLayout bgCL;
    EditText description;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regular_report);
        // hide action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Both the light status bar flag and getColor(int, Theme) need API 23, hence the
            // version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));
            }
            actionBar.hide();
        }
        cameraBttn = findViewById(R.id.cameraBttn);
        subject = findViewById(R.id.SubjectSpinner);
        status = findViewById(R.id.StatusSpinner);
        hvSpinner = findViewById(R.id.hvSpinner);
        reportBttn = findViewById(R.id.reportBttn);
        description = findViewById(R.id.description);
        progressBar = findViewById(R.id.progresPostBar);
        backImgAction = findViewById(R.id.backImgAction);
        preReport = findViewById(R.id.preReportBtn);
        progressBar.setVisibility(View.GONE);
        bgCL = findViewById(R.id.bgll);
        preferencesHelper = new PreferencesHelper(this);
        // Clears the image string stored in preferences, so an image left from an earlier report
        // is not attached to this one.
        preferencesHelper.setImageBitmap("");
        if (savedInstanceState != null) {
            // The camera's file path, when the process was ended while the camera was in front.
            mCurrentPhotoPath = savedInstanceState.getString("photoPath", mCurrentPhotoPath);
        }
        Bundle extras = getIntent().getExtras();
        // With no extras both IDs stay -1 and the report button refuses to send; if extras exist
        // but a key is absent, Bundle.getInt gives 0 instead.
        if (extras != null) {
            compID = extras.getInt("company_id");
            locID = extras.getInt("location_id");
        }
        // One request queue for the activity's lifetime; onDestroy stops it.
        queue = Volley.newRequestQueue(this);
        dataManager = new DataManager(this);
        backImgAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // picker
        PickerItemModel[] pickerItems = new PickerItemModel[]{
                new PickerItemModel("צלם", R.drawable.camera_ic),
                new PickerItemModel("בחר מהגלריה", R.drawable.ic_gallery)
        };
        // Overrides getView so each picker row shows the icon of the pickerItems entry at the same
        // position to the left of its text.
        ArrayAdapter<PickerItemModel> adapterPicker = new ArrayAdapter<PickerItemModel>(this, android.R.layout.select_dialog_item, android.R.id.text1, pickerItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setCompoundDrawablesWithIntrinsicBounds(pickerItems[position].icon, 0, 0, 0);
                //add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);
                return view;
            }

        };

        // Opens DefectListActivity for the same company and location this report was started with.
        preReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegularReportActivity.this, DefectListActivity.class);
                intent.putExtra("company_id", compID);
                intent.putExtra("location_id", locID);
                startActivity(intent);
            }
        });
        bgCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(RegularReportActivity.this);
            }
        });
        cameraBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegularReportActivity.this);
                builder.setTitle("בחר")
                        .setAdapter(adapterPicker, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Position 0 is the first picker entry and takes a photo; any
                                // other position opens the gallery. When the permission has to be
                                // requested first, no photo is taken here, and since
                                // onRequestPermissionsResult only shows a toast, the user must
                                // pick the camera again after granting.
                                if (which == 0) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_PERMISSION_CODE);
                                        } else {
                                            dispatchTakePictureIntent();
                                        }
                                    } else {
                                        dispatchTakePictureIntent();
                                    }
                                    dialog.cancel();
                                } else {
                                    // Picks an image from the shared external images collection;
                                    // the result comes back to onActivityResult under code 10106.
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(intent, 10106);
                                    dialog.cancel();
                                }
                            }
                        })
                        .show();
            }
        });
        reportBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // compID and locID come only from the intent extras, while hazardID and statusID
                // come from the spinners, so this also catches an empty hazard or status list.
                if (compID == -1 || locID == -1 || hazardID == -1 || statusID == -1) {
                    Toast.makeText(RegularReportActivity.this, "בחר סטטוס או מיפגע", Toast.LENGTH_LONG).show();
                } else if (progressBar.getVisibility() == View.VISIBLE) {
                    return;
                } else {
                    String uId = preferencesHelper.getUserID(), uToken = preferencesHelper.getUserToken();
                    if (uId.isEmpty() || uToken.isEmpty()) {
                        // no logged-in user: nothing is sent
                    } else {
                        // The image string stored in preferences; it is empty when no image was
                        // set after onCreate cleared it.
                        String compressedBitmap = preferencesHelper.getImageBitmap();
                        boolean isOnline = new NetworkStatusChange().isOnline(RegularReportActivity.this);
                        if (isOnline) {
                            // The request is asynchronous, but the image string has already been
                            // passed in as an argument, so clearing the preference on the next
                            // line does not remove it from the payload built later in getParams.
                            sendRegularReportPost(uId, uToken, compID, locID, hazardID, statusID, compressedBitmap, description.getText().toString(), hvID);
                            preferencesHelper.setImageBitmap("");
                        } else {
                            try {
                                // Offline, the payload is built now, with the current time as
                                // date_created, and stored for the job scheduler to upload later.
                                preferencesHelper.setToPostBase64DataStr((collectDataToBase64(uId, uToken, compID, locID, hazardID, statusID, compressedBitmap, description.getText().toString(), hvID)));
                                preferencesHelper.setImageBitmap("");
                                Toast.makeText(RegularReportActivity.this, "Saved Successfully", Toast.LENGTH_LONG).show();
                                dataManager.startJobScheduler(RegularReportActivity.this);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Only the note is cleared after a send or a store; the spinner selections
                        // stay as they were for the next report.
                        description.setText("");
                    }
                }
            }
        });
        spinnerSettings();
        hideKeyboard(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the camera file path after the process has been ended.
        outState.putString("photoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Volley dispatchers created in onCreate.
        queue.stop();
    }

    /**
     * Static and takes any Activity, so the touch listeners and the background click can all call
     * it.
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

    /**
     * The variant spinner starts with only the placeholder entry, and hvID is set to 0 to match
     * it; a hazard's own variants are loaded only when onItemSelected handles a hazard selection.
     */
    private void spinnerSettings() {
        List<Spanned> hvSpinnerTitles = new ArrayList<>();
        HazardVariantsModel hvInit;
        hvsList = new ArrayList<>();
        hvInit = new HazardVariantsModel(0, 0, 0, 0, "בחר סימוך", "בחר סימוך", "", "");
        hvsList.add(hvInit);
        hvSpinnerTitles.add(Html.fromHtml(hvsList.get(0).getHv_title()));
        hvID = 0;
        ArrayAdapter<Spanned> hvStringAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, hvSpinnerTitles);
        hvStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hvSpinner.setAdapter(hvStringAdapter);
        hvSpinner.setOnItemSelectedListener(this);
        // Returns false so the touch is not consumed and the spinner still opens after the
        // keyboard is hidden.
        hvSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(RegularReportActivity.this);
                return false;
            }
        });
        List<Spanned> titles = new ArrayList<>();
        try {
            // Titles pass through Html.fromHtml so markup or entities in hazard titles are
            // rendered. If getDataHazards throws, the adapter gets no titles and hazardID stays
            // -1.
            hazardsList = dataManager.getDataHazards();
            for (int i = 0; i < hazardsList.size(); i++) {
                titles.add(Html.fromHtml(hazardsList.get(i).getTitle()));
            }
            // Selects the first hazard by default. With no hazards hazardID stays -1, and the
            // report button asks for one.
            if (!hazardsList.isEmpty()) hazardID = hazardsList.get(0).getId();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayAdapter<Spanned> hazardsStringAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, titles);
        hazardsStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subject.setAdapter(hazardsStringAdapter);
        // Selections on this spinner go to onItemSelected, which also rebuilds the variant list
        // for the chosen hazard.
        subject.setOnItemSelectedListener(this);
        subject.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(RegularReportActivity.this);
                return false;
            }
        });
        List<String> statusStrings = new ArrayList<>();
        try {
            statusList = dataManager.getActiveStatuses();
            for (int i = 0; i < statusList.size(); i++) {
                statusStrings.add(statusList.get(i).getTitle());
            }
            // Statuses are identified by getValue, not an ID, and that value is what goes into the
            // payload as status.
            if (!statusList.isEmpty()) statusID = statusList.get(0).getValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayAdapter<String> stringSpinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statusStrings);
        stringSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        status.setAdapter(stringSpinnerArrayAdapter);
        status.setOnItemSelectedListener(this);
        status.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(RegularReportActivity.this);
                return false;
            }
        });
    }

    /**
     * createTempFile adds its own digits after the prefix, giving a name like
     * JPEG_<millis>_<digits>.jpg in the app-specific external Pictures directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Static, so the path is still set in onActivityResult when this activity is recreated
        // while the camera app is in front; onSaveInstanceState keeps it when the process ends.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * When no app can handle the capture intent, or the file cannot be created, nothing happens
     * and no result comes back.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                // The authority must equal the FileProvider authority declared for this package,
                // getPackageName() plus ".fileprovider", or getUriForFile throws. The camera
                // writes the full image to this URI and returns no bitmap, which is why the path
                // is kept in mCurrentPhotoPath.
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only reports the outcome; the capture is not started from here.
        if (requestCode == MY_CAMERA_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Asks the media scanner to index the new file so it shows up in the gallery, then passes
        // the file path to EditPicActivity with fromGallery set to 0.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            MediaScannerConnection.scanFile(
                    this,
                    new String[]{new File(mCurrentPhotoPath).getAbsolutePath()},
                    null, null
            );
            Intent describer = new Intent(this, EditPicActivity.class);
            describer.putExtra("data", mCurrentPhotoPath);
            describer.putExtra("fromGallery", 0);
            startActivity(describer);
        }
        String s = null;
        // PathUtil turns the picked content URI into a file path. If it throws, s stays null and
        // EditPicActivity receives null as its data extra.
        if (requestCode == 10106 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            try {
                s = PathUtil.getPath(RegularReportActivity.this, uri);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            Intent describer = new Intent(this, EditPicActivity.class);
            describer.putExtra("data", s);
            describer.putExtra("fromGallery", 1);
            startActivity(describer);
        }
        // A crop started with return-data true hands the cropped Bitmap back in the "data" extra;
        // it is forwarded as a Parcelable with no fromGallery extra.
        if (requestCode == CROP_PIC_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap image = extras.getParcelable("data");
                Intent describer = new Intent(this, EditPicActivity.class);
                describer.putExtra("data", image);

                startActivity(describer);
            }
        }
    }

    //create helping intent to be used for crop
    private void doCrop(Uri data) {
        try {
            //call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri
            cropIntent.setDataAndType(data, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            // Grants read and write access on the URI to each app that can handle the crop intent,
            // because a FileProvider URI is otherwise closed to other packages.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, data, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, CROP_PIC_REQUEST_CODE);
        } catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Inserts the bitmap into the shared MediaStore images collection under the title "Title" and
     * parses the string that insertImage returns into a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For a hazard choice, hazardID comes from the same position in hazardsList. The variant
        // list is then rebuilt as the placeholder followed by that hazard's variants, e.g. a
        // hazard with two variants gives three spinner rows with the placeholder at position 0.
        if (parent.getId() == R.id.SubjectSpinner) {
            hazardID = hazardsList.get(position).getId();
            List<Spanned> hvSpinnerTitles = new ArrayList<>();
            HazardVariantsModel hvInit;
            hvsList = new ArrayList<>();
            hvInit = new HazardVariantsModel(0, 0, 0, 0, "בחר סימוך", "בחר סימוך", "", "");
            hvsList.add(hvInit);
            try {
                // If getHazardVariants throws, the title loop and the hvID reset are both skipped,
                // so the adapter has no rows and hvID keeps its earlier value.
                hvsList.addAll(dataManager.getHazardVariants(hazardID));
                for (int i = 0; i < hvsList.size(); i++) {
                    hvSpinnerTitles.add(Html.fromHtml(hvsList.get(i).getHv_title()));
                }
                // Resets hvID to the placeholder's ID, so a variant chosen for the previous hazard
                // never carries over to the new one.
                hvID = hvsList.get(0).getId();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayAdapter<Spanned> hvStringAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, hvSpinnerTitles);
            hvStringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            hvSpinner.setAdapter(hvStringAdapter);
            hvSpinner.setOnItemSelectedListener(this);
            hvSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(RegularReportActivity.this);
                    return false;
                }
            });
            // Forces the placeholder to be selected, so a variant position from the old list is
            // not applied to the new list.
            hvSpinner.setSelection(0);
        } else if (parent.getId() == R.id.StatusSpinner) {
            // statusID uses getValue here as in spinnerSettings, while hazards and variants use
            // getId.
            statusID = statusList.get(position).getValue();
        } else if (parent.getId() == R.id.hvSpinner) {
            hvID = hvsList.get(position).getId();
        }
    }

    /**
     * Whichever spinner loses its selection, all three IDs are reset to the first entries of their
     * lists.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        hazardID = hazardsList.get(0).getId();
        statusID = statusList.get(0).getValue();
        hvID = hvsList.get(0).getId();
    }

    /**
     * Shows the progress bar, which blocks repeat presses, then queues a form POST to the URL
     * stored in preferences. Each outcome hides the bar again. A success shows a toast, three
     * status codes log the user out, and a transport error, any other status or an unreadable
     * response stores the payload for later upload.
     */
    void sendRegularReportPost(String userID, String userToken, int companyID, int locationID, int hazardID, int statusID, String imageString, String description, int hvID) {
        progressBar.setVisibility(View.VISIBLE);
        // A one-element array, because the anonymous classes can only capture effectively final
        // locals; getParams fills it, and the listeners read it to store the exact payload that
        // was sent.
        final String[] postBase64DataStr = new String[1];
        String uri = preferencesHelper.getUriForPost();
        StringRequest postRequest = new StringRequest(Request.Method.POST, uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        preferencesHelper.setImageBitmap("");
                        String decodedString = null;
                        try {
                            // The server's reply is itself Base64; once decoded it is parsed as
                            // JSON with a "response" field and, when that field is not "success",
                            // a "status" field.
                            byte[] data = Base64.decode(response, Base64.DEFAULT);
                            decodedString = new String(data, "UTF-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        if (decodedString != null) {
                            JSONObject jsonLocBack;
                            try {
                                jsonLocBack = new JSONObject(decodedString);
                                String posResponse = jsonLocBack.getString("response");
                                if (posResponse.equals("success")) {
                                    Toast.makeText(RegularReportActivity.this, "Sent Successfully", Toast.LENGTH_LONG).show();
                                } else {
                                    String response_status_err = jsonLocBack.getString("status");
                                    // Only these three status codes clear the stored user ID and
                                    // token; any other non-success status falls through to
                                    // queueing.
                                    if (response_status_err.equals("0010") || response_status_err.equals("0009") || response_status_err.equals("0008")) {
                                        // session no longer valid: log out and return to the splash screen
                                        preferencesHelper.setUserToken("");
                                        preferencesHelper.setUserID("");
                                        Intent loginMain = new Intent(getApplicationContext(), SplashViewActivity.class);
                                        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an
                                        // existing SplashViewActivity in the task instead of
                                        // stacking a new one on top.
                                        loginMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(loginMain);
                                    } else {
                                        // The payload is stored for the upload job only when the
                                        // server answered but did not report success.
                                        queueForUploadJob(postBase64DataStr[0]);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // When the reply cannot be decoded, the payload is stored, but
                                // unlike queueForUploadJob no job is scheduled and no toast is
                                // shown.
                                preferencesHelper.setToPostBase64DataStr(postBase64DataStr[0]);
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
                        // After a transport error the same payload is stored and the job scheduler
                        // is started, as for a server error.
                        try {
                            queueForUploadJob(postBase64DataStr[0]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // The payload is built when Volley asks for the body, so date_created is the send
                // time rather than the time of the button press.
                postBase64DataStr[0] = collectDataToBase64(userID, userToken, companyID, locationID, hazardID, statusID, imageString, description, hvID);

                // Volley sends these pairs URL-encoded as form fields: handler selects the server
                // action, and json carries the Base64 payload.
                params.put("handler", "submitReport");
                params.put("json", postBase64DataStr[0]);

                return params;
            }
        };

        queue.add(postRequest);
    }

    /**
     * Stores the payload in the regular report queue and schedules the upload job.
     */
    private void queueForUploadJob(String payload) throws JSONException {
        // The payload is stored before the job is scheduled, so it is already there when the job
        // runs.
        preferencesHelper.setToPostBase64DataStr(payload);
        dataManager.startJobScheduler(this);
        Toast.makeText(this, "Saved Successfully", Toast.LENGTH_LONG).show();
    }

    /**
     * Wraps the report fields in an inner data object, puts that under "data" next to user_id and
     * user_token, and Base64-encodes the UTF-8 bytes of the outer JSON. For example the outer
     * object reads {"user_id":…,"user_token":…,"data":{"id":0,…,"base64image":…}} before encoding.
     * Base64.DEFAULT breaks the output into lines and ends it with a newline.
     */
    String collectDataToBase64(String userID, String userToken, int companyID, int locationID, int hazardID, int statusID, String imageString, String description, int hvID) {
        Date currentTime = Calendar.getInstance().getTime();
        // Formats with the device's default time zone and locale, e.g. a time of 14:05:09 becomes
        // "… 14:05:09" after the dotted date.
        DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String dateTime = formatter.format(currentTime);

        JSONObject data_required = new JSONObject();
        try {
            // id and image_id are always 0 here, because the image travels inline as the
            // base64image string, which may be empty.
            data_required.put("id", 0);
            data_required.put("user_id", userID);
            data_required.put("company_id", companyID);
            data_required.put("location_id", locationID);
            data_required.put("hazard_id", hazardID);
            data_required.put("image_id", 0);
            data_required.put("status", statusID);
            data_required.put("note", description);
            data_required.put("hv_id", hvID);
            // essence is always sent as an empty string.
            data_required.put("essence", "");
            data_required.put("date_created", dateTime);
            data_required.put("base64image", imageString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject valid_data_pair = new JSONObject();
        try {
            valid_data_pair.put("user_id", userID);
            valid_data_pair.put("user_token", userToken);
            // A put that throws is only logged, so the payload is still encoded and returned with
            // the keys added before the failure.
            valid_data_pair.put("data", data_required);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // convert JSONObject to JSON to String
        String json_str = valid_data_pair.toString();

        // Encode using base64
        return Base64.encodeToString(json_str.getBytes(Charset.forName("UTF-8")), Base64.DEFAULT);
    }
}
