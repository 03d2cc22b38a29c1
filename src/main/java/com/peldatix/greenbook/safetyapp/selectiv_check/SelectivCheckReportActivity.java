/*
 * Runs one checklist inspection from the extras it is started with to either the saved list or the
 * upload queue in preferences. onCreate reads company, site, template and questions from the
 * Intent, clears the adapter's static answer list and, for a reopened item, refills it from the
 * saved list before building the adapter. Save and submit serialize the same answers through
 * inspectionJSON and questionsJSON, and both rewrite the saved list without the reopened item,
 * save adding the new copy back. onActivityResult carries photos through EditPicActivity into the
 * selected state and note edits from UpdateReportActivity back into the adapter.
 */
package com.peldatix.greenbook.safetyapp.selectiv_check;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldatix.greenbook.safetyapp.EditPicActivity;
import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.data_manager.DataManager;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.network_post_data.NetworkStatusChange;
import com.peldatix.greenbook.safetyapp.object_models.Inspection_Q_State_model;
import com.peldatix.greenbook.safetyapp.object_models.Inspection_Question_model;
import com.peldatix.greenbook.safetyapp.object_models.QuestionModel;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checklist inspection of one template at one company and site. The answers live in
 * CheckLisdtAdapter.questionModels; they can be saved for later (the saved list) or submitted to
 * the checklist upload queue that DataManager.sendCheckListReport sends.
 */
public class SelectivCheckReportActivity extends AppCompatActivity {
    /**
     * The code onRequestPermissionsResult answers to; only results carrying it produce a toast.
     */
    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    /**
     * The four request codes must stay distinct because onActivityResult picks its branch by them
     * alone; camera and gallery share a branch and differ only in the path source and the
     * fromGallery flag.
     */
    private static final int CAMERA_REQUEST = 10101;
    private static final int UPDATE_REQUEST = 10102;
    private static final int EDIT_PIC_REQUEST = 10103;
    private static final int GALLERY_REQUEST = 10106;

    RecyclerView recyclerView;
    CheckLisdtAdapter mAdapter;
    ImageView backImgAction;
    TextView compTV, locTV, templTV;
    Button saveForLaterBttn, submitBttn;
    PreferencesHelper preferencesHelper;
    DataManager dataManager;
    /**
     * Starts empty and is replaced by the extras' list, which the adapter receives in
     * updateListRecycleView.
     */
    ArrayList<QuestionModel> questions = new ArrayList<>();
    /**
     * An empty savedItemID marks a new inspection; otherwise it is the savedID of the saved item
     * being reopened.
     */
    String company = "", location = "", template = "", savedItemID = "";
    int compID, locID, templateID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectiv_check_report);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));
            }
            actionBar.hide();
        }

        preferencesHelper = new PreferencesHelper(this);
        dataManager = new DataManager(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            questions = extras.getParcelableArrayList("questions");
            company = extras.getString("company", "");
            location = extras.getString("location", "");
            template = extras.getString("template", "");
            // Bundle.getInt returns 0 for a missing key, so these ids default to 0.
            compID = extras.getInt("comp_id");
            locID = extras.getInt("loc_id");
            templateID = extras.getInt("template_id");
            savedItemID = extras.getString("savedItemID", "");
        }

        // The adapter fills questionModels only while it is empty: a new inspection starts clean
        // and a reopened one brings its saved answers.
        CheckLisdtAdapter.questionModels.clear();
        // Only a reopened inspection loads answers; a JSON failure part way leaves the questions
        // added before it in the list.
        if (!savedItemID.isEmpty()) {
            try {
                loadSavedAnswers();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        compTV = findViewById(R.id.compTV);
        locTV = findViewById(R.id.locTV);
        templTV = findViewById(R.id.templTV);
        // Html.fromHtml renders any markup in the passed names rather than showing the tags.
        compTV.setText(Html.fromHtml(company));
        locTV.setText(Html.fromHtml(location));
        templTV.setText(Html.fromHtml(template));

        recyclerView = findViewById(R.id.checkListRV);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        updateListRecycleView();

        backImgAction = findViewById(R.id.backImgAction);
        backImgAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveForLaterBttn = findViewById(R.id.saveForLaterBttn);
        saveForLaterBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    saveForLater();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        submitBttn = findViewById(R.id.submitBttn);
        submitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    submit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A new adapter gets new holders, so rows flagged as removed are no longer shown.
     */
    public void updateListRecycleView() {
        mAdapter = new CheckLisdtAdapter(questions, this);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Finds the saved item by savedID and appends its questions, with their states, to the
     * adapter's static list. The stored string is parsed without an empty check, so a parse
     * failure throws to onCreate, which logs it.
     */
    private void loadSavedAnswers() throws JSONException {
        JSONArray saved = new JSONArray(preferencesHelper.getSavedList());
        for (int i = 0; i < saved.length(); i++) {
            if (!saved.getJSONObject(i).getString("savedID").equals(savedItemID)) {
                continue;
            }
            JSONArray savedQuestions = saved.getJSONObject(i).getJSONArray("questions");
            for (int q = 0; q < savedQuestions.length(); q++) {
                JSONObject jq = savedQuestions.getJSONObject(q);
                // The int fields must be present, since getInt throws otherwise; this mirrors the
                // keys toJSONobject writes.
                Inspection_Question_model question = new Inspection_Question_model(jq.getInt("id"), jq.getInt("inspection_id"), jq.getString("text"), jq.getInt("status"), jq.getInt("state"), jq.getInt("position"), jq.getInt("score"));
                JSONArray states = jq.getJSONArray("states");
                for (int s = 0; s < states.length(); s++) {
                    JSONObject js = states.getJSONObject(s);
                    // note, date_created and base64image fall back to empty strings through
                    // optString, while the int keys are required.
                    question.setStateModelObject(new Inspection_Q_State_model(js.getInt("id"), js.getInt("question_id"), js.getInt("image_id"), js.optString("note"), js.getInt("status"), js.getInt("is_removed"), js.optString("date_created"), js.optString("base64image")));
                }
                CheckLisdtAdapter.questionModels.add(question);
            }
        }
    }

    private JSONObject inspectionJSON() throws JSONException {
        JSONObject inspection = new JSONObject();
        // Every call builds a new object with id 0 and the current time, so the time recorded is
        // that of the save or submit click.
        inspection.put("id", 0);
        inspection.put("user_id", preferencesHelper.getUserID());
        inspection.put("company_id", compID);
        inspection.put("location_id", locID);
        inspection.put("template_id", templateID);
        // SimpleDateFormat uses the default locale; the pattern yields year.month.day
        // hour:minute:second in 24-hour time.
        inspection.put("date_created", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(Calendar.getInstance().getTime()));
        return inspection;
    }

    private JSONArray questionsJSON() throws JSONException {
        JSONArray array = new JSONArray();
        // Serializes the adapter's static list in order, so the report holds whatever answers it
        // has at click time.
        for (int i = 0; i < CheckLisdtAdapter.questionModels.size(); i++) {
            array.put(CheckLisdtAdapter.questionModels.get(i).toJSONobject());
        }
        return array;
    }

    /**
     * The saved list without the item this inspection was reopened from.
     */
    private JSONArray savedListWithoutThis() throws JSONException {
        String str = preferencesHelper.getSavedList();
        // An empty stored string is treated as an empty list instead of being parsed.
        JSONArray saved = str.isEmpty() ? new JSONArray() : new JSONArray(str);
        JSONArray rest = new JSONArray();
        for (int i = 0; i < saved.length(); i++) {
            // Items are compared by savedID string; with an empty savedItemID only items whose
            // savedID is empty are dropped, and saveForLater never writes one.
            if (!saved.getJSONObject(i).getString("savedID").equals(savedItemID)) {
                rest.put(saved.getJSONObject(i));
            }
        }
        return rest;
    }

    void saveForLater() throws JSONException {
        JSONObject inspection = inspectionJSON();
        JSONObject item = new JSONObject();
        item.put("company", company);
        item.put("location", location);
        item.put("template", template);
        item.put("savedTimeDate", inspection.getString("date_created"));
        // A reopened inspection keeps its ID so that the removal below plus the append replaces
        // the old entry instead of duplicating it; a new one gets the current millisecond time as
        // its ID.
        item.put("savedID", savedItemID.isEmpty() ? String.valueOf(System.currentTimeMillis()) : savedItemID);
        // The inspection is stored as a JSON string and the questions as an array;
        // loadSavedAnswers reads only the questions.
        item.put("inspection", inspection.toString());
        item.put("questions", questionsJSON());
        // Removing before appending moves a re-saved item to the end of the list.
        JSONArray saved = savedListWithoutThis();
        saved.put(item);
        preferencesHelper.setSavedList(saved.toString());
        Toast.makeText(this, "Saved Successfully", Toast.LENGTH_LONG).show();
        finish();
    }

    void submit() throws JSONException {
        JSONObject report = new JSONObject();
        report.put("inspection", inspectionJSON());
        report.put("questions", questionsJSON());
        // The queue is read, extended and written back whole, so the new report goes after any
        // still unsent ones.
        String str = preferencesHelper.getCheckListArrReportToPost();
        JSONArray queue = str.isEmpty() ? new JSONArray() : new JSONArray(str);
        queue.put(report);
        preferencesHelper.addCheckListReportToPost(queue.toString());
        // Removing the reopened item keeps a submitted inspection from also staying in the saved
        // list.
        preferencesHelper.setSavedList(savedListWithoutThis().toString());
        // Either way the report is already in the queue: online it is sent at once, offline
        // startJobScheduler is called instead.
        if (new NetworkStatusChange().isOnline(this)) {
            dataManager.sendCheckListReport();
            Toast.makeText(this, "Sent Successfully", Toast.LENGTH_LONG).show();
        } else {
            dataManager.startJobScheduler(this);
            Toast.makeText(this, "Saved Successfully", Toast.LENGTH_LONG).show();
        }
        // The screen closes in both branches.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        // Cancelled or failed results of every request are ignored, including a cancelled photo
        // edit, which leaves the stored image in preferences untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CAMERA_REQUEST || requestCode == GALLERY_REQUEST) {
            // The photo is edited first; EditPicActivity leaves the result in preferences.
            String path = CheckLisdtAdapter.mCurrentPhotoPath;
            if (requestCode == GALLERY_REQUEST) {
                try {
                    path = PathUtil.getPath(this, data.getData());
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            Intent describer = new Intent(this, EditPicActivity.class);
            describer.putExtra("data", path);
            // 1 for a gallery pick, 0 for a camera photo.
            describer.putExtra("fromGallery", requestCode == GALLERY_REQUEST ? 1 : 0);
            startActivityForResult(describer, EDIT_PIC_REQUEST);
        } else if (requestCode == EDIT_PIC_REQUEST) {
            // StaticQID serves as an index into questionModels and StaticQStateID as a state id,
            // so both must still point at the photographed state when the edit returns; a state
            // that is not found skips the assignment.
            Inspection_Q_State_model state = CheckLisdtAdapter.questionModels.get(CheckLisdtAdapter.StaticQID).getStateModelObject(CheckLisdtAdapter.StaticQStateID);
            if (state != null) {
                state.setBase64image(preferencesHelper.getImageBitmap());
            }
            // Clearing the stored image afterwards, even when no state matched, keeps it from
            // being attached to a later photo.
            preferencesHelper.setImageBitmap("");
        } else if (requestCode == UPDATE_REQUEST && data != null && data.getExtras() != null) {
            Bundle b = data.getExtras();
            // The extras are those UpdateReportActivity copied back, with the edited note under
            // "text".
            mAdapter.updateQStateObj(b.getInt("q_id"), b.getInt("status"), b.getInt("state_id"), b.getString("text"));
            updateListRecycleView();
        }
    }
}
