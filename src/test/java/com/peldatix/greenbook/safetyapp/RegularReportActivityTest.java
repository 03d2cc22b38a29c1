package com.peldatix.greenbook.safetyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.defects_check.DefectListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegularReportActivityTest extends AppTestBase {

    private RegularReportActivity openReport(String email, String password) throws Exception {
        RegularReportActivity report = openFromPopup(signIn(email, password), R.id.regularBttn, RegularReportActivity.class);
        Spinner variants = report.findViewById(R.id.hvSpinner);
        // The first hazard's variants: the placeholder, then the two that are not removed.
        waitFor(() -> variants.getCount() == 3);
        return report;
    }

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
        choose(report, 2, 1, "Panel left open");

        report.findViewById(R.id.cameraBttn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(report).getNextStartedActivity();
        shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(report, 300, 400))));
        EditPicActivity editor = follow(report, EditPicActivity.class);
        editor.findViewById(R.id.saveBttn).performClick();

        report.findViewById(R.id.reportBttn).performClick();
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
    public void offlineReportIsQueuedAndTheUploadJobScheduled() throws Exception {
        RegularReportActivity report = openReport("inspector@example.com", "inspect123");
        choose(report, 1, 0, "Wire hanging");
        shadowOf((ConnectivityManager) report.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        report.findViewById(R.id.reportBttn).performClick();

        JSONArray queued = new JSONArray(new PreferencesHelper(report).getToPostBase64DataStr());
        assertEquals(1, queued.length());
        JSONObject payload = new JSONObject(new String(android.util.Base64.decode(queued.getString(0), android.util.Base64.DEFAULT), "UTF-8"));
        assertEquals("Wire hanging", payload.getJSONObject("data").getString("note"));
        assertEquals(1, payload.getJSONObject("data").getInt("hv_id"));
        JobScheduler jobs = (JobScheduler) report.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(123, jobs.getAllPendingJobs().get(0).getId());
        assertEquals(6, server.tableLength("reports"));
    }

    @Test
    public void sessionRefusedByTheServerLogsOutAndPreviousReportOpensTheDefectList() throws Exception {
        RegularReportActivity report = openReport("inspector@example.com", "inspect123");
        report.findViewById(R.id.preReportBtn).performClick();
        Intent defects = shadowOf(report).getNextStartedActivity();
        assertEquals(DefectListActivity.class.getName(), defects.getComponent().getClassName());
        assertEquals(1, defects.getIntExtra("location_id", 0));

        PreferencesHelper prefs = new PreferencesHelper(report);
        prefs.setUserToken("expired");
        report.findViewById(R.id.reportBttn).performClick();
        waitFor(() -> prefs.getUserID().isEmpty());
        assertEquals("", prefs.getUserToken());
        follow(report, SplashViewActivity.class);
        assertEquals(6, server.tableLength("reports"));
    }
}
