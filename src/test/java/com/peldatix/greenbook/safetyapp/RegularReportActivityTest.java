/*
 * Drives the regular report screen, opened from the main screen's popup. The user picks a hazard
 * variant, a status and a note, attaches a photo through the editor, and sends. The stub server's
 * reports table starts with six rows, so a stored report appears as a seventh and a count of six
 * shows nothing was stored. Other tests cover keeping the photo path when the activity is
 * recreated, empty hazard and status lists, the offline queue with its upload job, and a session
 * the server refuses.
 */
package com.peldatix.greenbook.safetyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.defects_check.DefectListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegularReportActivityTest extends AppTestBase {

    /**
     * Signs in, opens the report from the popup, and waits for the variant spinner to fill before
     * handing the screen to the test.
     */
    private RegularReportActivity openReport(String email, String password) throws Exception {
        RegularReportActivity report = openFromPopup(signIn(email, password), R.id.regularBttn, RegularReportActivity.class);
        Spinner variants = report.findViewById(R.id.hvSpinner);
        // The first hazard's variants: the placeholder, then the two that are not removed.
        waitFor(() -> variants.getCount() == 3);
        return report;
    }

    /**
     * Sets the variant and status by spinner position and types the note. Position 0 of the
     * variant spinner is the placeholder.
     */
    private static void choose(RegularReportActivity report, int variant, int status, String note) throws Exception {
        ((Spinner) report.findViewById(R.id.hvSpinner)).setSelection(variant);
        ((Spinner) report.findViewById(R.id.StatusSpinner)).setSelection(status);
        ((EditText) report.findViewById(R.id.description)).setText(note);
        waitFor(() -> true);
    }

    @Test
    public void reportWithAnEditedGalleryPhotoIsStoredByTheServer() throws Exception {
        RegularReportActivity report = openReport("inspector@example.com", "inspect123");
        assertEquals("Open panel", ((Spinner) report.findViewById(R.id.hvSpinner)).getItemAtPosition(2).toString());
        // Variant position 2 and status position 1 are stored below as hv_id 2 and status 2.
        choose(report, 2, 1, "Panel left open");

        // In the photo dialog, item 1 leads to a picker intent. Its result carries a file Uri to a
        // new JPEG, which opens the editor, and saving there attaches the photo to the report.
        report.findViewById(R.id.cameraBttn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(report).getNextStartedActivity();
        shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(report, 300, 400))));
        EditPicActivity editor = follow(report, EditPicActivity.class);
        editor.findViewById(R.id.saveBttn).performClick();

        report.findViewById(R.id.reportBttn).performClick();
        // Six seeded reports plus this one make seven, so the new row is at index 6. After
        // sending, the saved image is cleared from preferences.
        waitFor(() -> server.tableLength("reports") == 7);
        JSONObject stored = server.table("reports").getJSONObject(6);
        assertEquals(1, stored.getInt("company_id"));
        assertEquals(1, stored.getInt("location_id"));
        assertEquals(1, stored.getInt("hazard_id"));
        assertEquals(2, stored.getInt("hv_id"));
        assertEquals(2, stored.getInt("status"));
        assertEquals("Panel left open", stored.getString("note"));
        assertTrue(stored.getString("base64image").startsWith("data:image/jpeg;base64,"));
        assertEquals("", new PreferencesHelper(report).getImageBitmap());
    }

    @Test
    public void cameraPhotoReachesTheEditorAfterTheProcessWasEnded() throws Exception {
        ActivityController<RegularReportActivity> controller = Robolectric.buildActivity(RegularReportActivity.class,
                openReport("inspector@example.com", "inspect123").getIntent()).setup();
        RegularReportActivity report = controller.get();
        // Registers a camera activity for ACTION_IMAGE_CAPTURE and grants CAMERA, so item 0 of the
        // photo dialog starts a capture for result.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(report.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(report.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        report.findViewById(R.id.cameraBttn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(report).getNextStartedActivityForResult().intent;
        // The path of the file meant for the camera is held in a static field.
        String photo = RegularReportActivity.mCurrentPhotoPath;

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The static field is cleared after state is saved, as after the process is ended. The
        // check below proves the editor intent still carries the same path, restored from the
        // saved Bundle.
        RegularReportActivity.mCurrentPhotoPath = null;
        RegularReportActivity restored = Robolectric.buildActivity(RegularReportActivity.class, report.getIntent()).setup(state).get();
        shadowOf(restored).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(photo, shadowOf(restored).getNextStartedActivity().getStringExtra("data"));
    }

    @Test
    public void noHazardOrActiveStatusAsksForAChoiceAndTheDefectListStillOpens() throws Exception {
        // Emptying both server tables leaves nothing to choose. Sending then only shows the choice
        // toast, and the report count stays at six.
        for (String table : new String[]{"hazards", "statuses"}) {
            JSONArray rows = server.table(table);
            while (rows.length() > 0) {
                rows.remove(0);
            }
        }
        RegularReportActivity report = openFromPopup(signIn("inspector@example.com", "inspect123"), R.id.regularBttn, RegularReportActivity.class);
        report.findViewById(R.id.reportBttn).performClick();
        assertEquals("בחר סטטוס או מיפגע", ShadowToast.getTextOfLatestToast());
        report.findViewById(R.id.preReportBtn).performClick();
        DefectListActivity list = follow(report, DefectListActivity.class);
        assertEquals(View.VISIBLE, list.findViewById(R.id.includeDate).getVisibility());
        assertEquals(6, server.tableLength("reports"));
    }

    @Test
    public void offlineOrUnreachableReportIsQueuedAndTheUploadJobScheduled() throws Exception {
        RegularReportActivity report = openReport("inspector@example.com", "inspect123");
        choose(report, 1, 0, "Wire hanging");
        ConnectivityManager cm = (ConnectivityManager) report.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the report is not sent. It is appended to a JSON array of Base64
        // strings in preferences, each decoding to a payload whose data object holds the report,
        // and job 123 is scheduled.
        shadowOf(cm).setActiveNetworkInfo(null);
        report.findViewById(R.id.reportBttn).performClick();

        JSONArray queued = new JSONArray(new PreferencesHelper(report).getToPostBase64DataStr());
        assertEquals(1, queued.length());
        JSONObject payload = new JSONObject(new String(android.util.Base64.decode(queued.getString(0), android.util.Base64.DEFAULT), "UTF-8"));
        assertEquals("Wire hanging", payload.getJSONObject("data").getString("note"));
        assertEquals(1, payload.getJSONObject("data").getInt("hv_id"));
        JobScheduler jobs = (JobScheduler) report.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(123, jobs.getAllPendingJobs().get(0).getId());
        assertEquals(6, server.tableLength("reports"));

        // Online, but the server cannot be reached.
        jobs.cancelAll();
        // Cancelling the first job lets the wait below see the job scheduled after this send
        // fails. The new payload is appended as the second entry, after the one still queued.
        shadowOf(cm).setActiveNetworkInfo(network);
        server.stop();
        choose(report, 1, 0, "Door jammed");
        report.findViewById(R.id.reportBttn).performClick();
        waitFor(() -> jobs.getAllPendingJobs().size() == 1);
        queued = new JSONArray(new PreferencesHelper(report).getToPostBase64DataStr());
        assertEquals(2, queued.length());
        payload = new JSONObject(new String(android.util.Base64.decode(queued.getString(1), android.util.Base64.DEFAULT), "UTF-8"));
        assertEquals("Door jammed", payload.getJSONObject("data").getString("note"));
    }

    @Test
    public void sessionRefusedByTheServerLogsOutAndPreviousReportOpensTheDefectList() throws Exception {
        RegularReportActivity report = openReport("inspector@example.com", "inspect123");
        report.findViewById(R.id.preReportBtn).performClick();
        Intent defects = shadowOf(report).getNextStartedActivity();
        assertEquals(DefectListActivity.class.getName(), defects.getComponent().getClassName());
        assertEquals(1, defects.getIntExtra("location_id", 0));

        PreferencesHelper prefs = new PreferencesHelper(report);
        // An unknown token makes the server refuse the report. The user id and token are then
        // cleared and the launcher opens, with nothing stored.
        prefs.setUserToken("expired");
        report.findViewById(R.id.reportBttn).performClick();
        waitFor(() -> prefs.getUserID().isEmpty());
        assertEquals("", prefs.getUserToken());
        follow(report, SplashViewActivity.class);
        assertEquals(6, server.tableLength("reports"));
    }
}
