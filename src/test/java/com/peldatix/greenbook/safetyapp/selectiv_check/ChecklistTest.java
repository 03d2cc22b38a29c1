/*
 * Robolectric tests of the checklist flow. answer() opens the first template from
 * TemplateListActivity and answers its two questions: the first proper, the second improper with a
 * note. Each test continues from that screen: it saves for later and reopens from
 * SavedListActivity, edits the note through UpdateReportActivity, submits and reads the uploaded
 * rows from the server's inspection tables, or attaches a photo through EditPicActivity. Question
 * and state objects are read straight from the static CheckLisdtAdapter.questionModels, whose
 * objects the screens change in place.
 */
package com.peldatix.greenbook.safetyapp.selectiv_check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.peldatix.greenbook.safetyapp.AppTestBase;
import com.peldatix.greenbook.safetyapp.EditPicActivity;
import com.peldatix.greenbook.safetyapp.MainActivity;
import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.UpdateReportActivity;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.object_models.Inspection_Q_State_model;
import com.peldatix.greenbook.safetyapp.saved_list.SavedListActivity;
import com.peldatix.greenbook.safetyapp.templates_list.TemplateListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class ChecklistTest extends AppTestBase {

    /**
     * Rows are bound only after layout, so findViewHolderForAdapterPosition can return null at
     * first; this waits until the row exists and returns its view.
     */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the template from the list and answers: question 1 proper, question 2 improper with a note. */
    private SelectivCheckReportActivity answer(MainActivity main) throws Exception {
        TemplateListActivity templates = openFromPopup(main, R.id.byListBttn, TemplateListActivity.class);
        RecyclerView templateList = templates.findViewById(R.id.templateRV);
        row(templateList, 0).findViewById(R.id.templateContainerCL).performClick();
        SelectivCheckReportActivity check = follow(templates, SelectivCheckReportActivity.class);
        RecyclerView questions = check.findViewById(R.id.checkListRV);
        // The chosen template has two questions, and the wait covers their asynchronous load.
        waitFor(() -> questions.getAdapter().getItemCount() == 2);
        row(questions, 0).findViewById(R.id.properTV).performClick();
        View second = row(questions, 1);
        // Marking a question improper opens its updateCL panel. The note typed there is saved as
        // the question's first state.
        second.findViewById(R.id.unproperTV).performClick();
        assertEquals(View.VISIBLE, second.findViewById(R.id.updateCL).getVisibility());
        ((EditText) second.findViewById(R.id.descET)).setText("Loose plank");
        second.findViewById(R.id.save).performClick();
        return check;
    }

    @Test
    public void savedInspectionReopensWithItsAnswers() throws Exception {
        MainActivity main = signIn("inspector@example.com", "inspect123");
        SelectivCheckReportActivity check = answer(main);
        // Saving for later finishes the screen and adds an entry to the saved list in preferences.
        // The entry holds the template name and the inspection as a nested JSON string, hence the
        // second parse.
        check.findViewById(R.id.saveForLaterBttn).performClick();
        assertTrue(check.isFinishing());
        JSONObject saved = new JSONArray(new PreferencesHelper(main).getSavedList()).getJSONObject(0);
        assertEquals("Weekly site check", saved.getString("template"));
        assertEquals(1, new JSONObject(saved.getString("inspection")).getInt("template_id"));

        main.findViewById(R.id.SavedBttn).performClick();
        SavedListActivity savedList = follow(main, SavedListActivity.class);
        RecyclerView items = savedList.findViewById(R.id.recycleView);
        SearchView search = savedList.findViewById(R.id.searchView);
        // setQuery with submit false still filters as the text changes: the saved inspection
        // matches "North" but not "Harbor".
        search.setQuery("Harbor", false);
        assertEquals(0, items.getAdapter().getItemCount());
        search.setQuery("North", false);
        assertEquals(1, items.getAdapter().getItemCount());
        row(items, 0).findViewById(R.id.constraintLayout).performClick();
        SelectivCheckReportActivity reopened = follow(savedList, SelectivCheckReportActivity.class);

        RecyclerView questions = reopened.findViewById(R.id.checkListRV);
        // Answers come back as SeekBar positions, 100 for the proper question and 0 for the
        // improper one, whose note is restored too.
        assertEquals(100, ((SeekBar) row(questions, 0).findViewById(R.id.statusBttn)).getProgress());
        View second = row(questions, 1);
        assertEquals(0, ((SeekBar) second.findViewById(R.id.statusBttn)).getProgress());
        assertEquals("Loose plank", ((EditText) second.findViewById(R.id.descET)).getText().toString());

        // Saving again replaces the item it was reopened from; submitting it removes it.
        reopened.findViewById(R.id.saveForLaterBttn).performClick();
        // Still one entry, so the save replaced the reopened item instead of adding a second.
        assertEquals(1, new JSONArray(new PreferencesHelper(main).getSavedList()).length());
        main.findViewById(R.id.SavedBttn).performClick();
        SavedListActivity again = follow(main, SavedListActivity.class);
        row(again.findViewById(R.id.recycleView), 0).findViewById(R.id.constraintLayout).performClick();
        // Submitting the reopened item removes it from the saved list and uploads one inspection.
        follow(again, SelectivCheckReportActivity.class).findViewById(R.id.submitBttn).performClick();
        assertEquals("[]", new PreferencesHelper(main).getSavedList());
        waitFor(() -> server.tableLength("inspections") == 1);
    }

    @Test
    public void noteEditedInUpdateReportActivityReachesTheState() throws Exception {
        SelectivCheckReportActivity check = answer(signIn("inspector@example.com", "inspect123"));
        // The first state of the second question, made by the note answer() saved. The same object
        // is checked after the edit, so the result must change it in place.
        Inspection_Q_State_model state = CheckLisdtAdapter.questionModels.get(1).getStateModelList().get(0);
        Intent request = new Intent(check, UpdateReportActivity.class).putExtra("q_id", 1).putExtra("status", 1)
                .putExtra("state_id", state.getId()).putExtra("text", state.getNote());
        // UpdateReportActivity is built directly here, so it shows the note passed in the text
        // extra.
        UpdateReportActivity update = Robolectric.buildActivity(UpdateReportActivity.class, request).setup().get();
        assertEquals("Loose plank", ((EditText) update.findViewById(R.id.noteET)).getText().toString());
        ((EditText) update.findViewById(R.id.noteET)).setText("Plank nailed");
        update.findViewById(R.id.saveBttn).performClick();
        // Its result is handed to the checklist by hand, since no activity started it for a
        // result, using 10102 as the request code.
        check.onActivityResult(10102, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
        assertEquals("Plank nailed", state.getNote());
    }

    @Test
    public void submittedInspectionIsUploadedWithItsQuestionsAndStates() throws Exception {
        MainActivity main = signIn("inspector@example.com", "inspect123");
        PreferencesHelper prefs = new PreferencesHelper(main);
        SelectivCheckReportActivity check = answer(main);
        check.findViewById(R.id.submitBttn).performClick();
        // The upload is complete when both question states are on the server and the checklist
        // queue in preferences is empty.
        waitFor(() -> server.tableLength("inspection_question_states") == 2 && prefs.getCheckListArrReportToPost().equals("[]"));

        // The inspection row carries template 1, company 1 and location 1.
        JSONObject inspection = server.table("inspections").getJSONObject(0);
        assertEquals(1, inspection.getInt("template_id"));
        assertEquals(1, inspection.getInt("company_id"));
        assertEquals(1, inspection.getInt("location_id"));
        JSONArray questions = server.table("inspection_questions");
        assertEquals(2, questions.length());
        assertEquals("Fire extinguishers in place", questions.getJSONObject(0).getString("text"));
        // The proper question is stored with status 3 and score 5, the improper one with status 1,
        // and both question rows point at inspection 1.
        assertEquals(3, questions.getJSONObject(0).getInt("status"));
        assertEquals(5, questions.getJSONObject(0).getInt("score"));
        assertEquals(1, questions.getJSONObject(1).getInt("status"));
        assertEquals(1, questions.getJSONObject(0).getInt("inspection_id"));
        // The second state row is the improper note, linked to question row 2.
        JSONObject improper = server.table("inspection_question_states").getJSONObject(1);
        assertEquals("Loose plank", improper.getString("note"));
        assertEquals(2, improper.getInt("question_id"));
    }

    @Test
    public void galleryPhotoIsEditedAndAttachedToTheStateAndARemovedStateIsFlagged() throws Exception {
        MainActivity main = signIn("inspector@example.com", "inspect123");
        SelectivCheckReportActivity check = answer(main);
        RecyclerView questions = check.findViewById(R.id.checkListRV);
        row(questions, 1).findViewById(R.id.camBttn).performClick();
        // The camera button opens a chooser. Item 1 leads to a pick intent, answered with the file
        // URI of a 300 by 400 JPEG from jpeg().
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(check).getNextStartedActivity();
        shadowOf(check).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(check, 300, 400))));
        Inspection_Q_State_model state = edit(check);

        // The state's row is the first child of inflatedLL. Removing it sets is_removed to 1 on
        // the same state object instead of dropping the state.
        View stateRow = ((ViewGroup) row(questions, 1).findViewById(R.id.inflatedLL)).getChildAt(0);
        stateRow.findViewById(R.id.removeLine).performClick();
        assertEquals(1, state.getIs_removed());
    }

    @Test
    public void cameraPhotoBelowApi23IsEditedAndAttachedToTheState() throws Exception {
        SelectivCheckReportActivity check = answer(signIn("inspector@example.com", "inspect123"));
        // External storage is pointed at the parent of the pictures directory, so the file the app
        // names for the camera lies under that directory, where the test writes it.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        row(check.findViewById(R.id.checkListRV), 1).findViewById(R.id.camBttn).performClick();
        // Item 0 is the camera. SDK_INT is 22 only while it is clicked, so the app builds the
        // camera intent on its below-23 path; the finally block restores 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        Intent camera = shadowOf(check).getNextStartedActivity();
        // The test acts as the camera: it writes a JPEG under the name the app put in
        // EXTRA_OUTPUT, then answers with no data intent, so the app must find the photo by that
        // name.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(pictures, output.getLastPathSegment());
        Files.copy(jpeg(check, 300, 400).toPath(), photo.toPath());
        shadowOf(check).receiveResult(camera, Activity.RESULT_OK, null);
        // The app then starts the editor with the photo's file path in the "data" extra.
        assertEquals(photo.getPath(), shadowOf(check).peekNextStartedActivityForResult().intent.getStringExtra("data"));
        edit(check);
    }

    /** Saves the photo in the editor the checklist opened; returns the state it went to. */
    private Inspection_Q_State_model edit(SelectivCheckReportActivity check) {
        // The editor intent is peeked, leaving it queued, and kept so the result can be sent
        // against it after follow opens the editor.
        Intent editing = shadowOf(check).peekNextStartedActivityForResult().intent;
        follow(check, EditPicActivity.class).findViewById(R.id.saveBttn).performClick();
        shadowOf(check).receiveResult(editing, Activity.RESULT_OK, null);
        Inspection_Q_State_model state = CheckLisdtAdapter.questionModels.get(1).getStateModelList().get(0);
        // The saved image reaches the state as a JPEG data URL.
        assertTrue(state.getBase64image().startsWith("data:image/jpeg;base64,"));
        return state;
    }
}
