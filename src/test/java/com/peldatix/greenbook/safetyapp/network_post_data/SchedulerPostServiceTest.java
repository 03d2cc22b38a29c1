/*
 * Tests of the offline queue for regular reports. queueTwoReports files two reports with no active
 * network, faking the API level meanwhile, so both land in the queue PreferencesHelper keeps as a
 * JSON array string; it then restores the network. Each test triggers sending in one way:
 * SchedulerPostService.onStartJob, DataManager.sendSavedRegularReportPost, or the
 * NetworkStatusChange receiver. It then checks the queue and the server's reports table, which
 * starts with 6 rows.
 */
package com.peldatix.greenbook.safetyapp.network_post_data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.EditText;

import com.peldatix.greenbook.safetyapp.AppTestBase;
import com.peldatix.greenbook.safetyapp.MainActivity;
import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.RegularReportActivity;
import com.peldatix.greenbook.safetyapp.data_manager.DataManager;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

public class SchedulerPostServiceTest extends AppTestBase {

    /** Files two reports while offline on the given API level, then comes back online. */
    private PreferencesHelper queueTwoReports(int sdk) throws Exception {
        MainActivity main = signIn("inspector@example.com", "inspect123");
        RegularReportActivity report = openFromPopup(main, R.id.regularBttn, RegularReportActivity.class);
        ConnectivityManager cm = (ConnectivityManager) report.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the report screen see itself offline, so each click queues
        // instead of posting.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The fake SDK_INT covers only the two clicks, so the app picks its path for that API
        // level as it queues. The finally block resets it to 35 even if a click throws, since the
        // field is static and would carry into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            for (String note : new String[]{"first", "second"}) {
                ((EditText) report.findViewById(R.id.description)).setText(note);
                report.findViewById(R.id.reportBttn).performClick();
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The network returns only after both reports are queued, so nothing was sent while
        // filing.
        shadowOf(cm).setActiveNetworkInfo(network);
        return new PreferencesHelper(report);
    }

    @Test
    public void jobSendsTheQueuedReportsInOrderAndEmptiesTheQueue() throws Exception {
        PreferencesHelper prefs = queueTwoReports(35);
        // The job is started by hand with null parameters instead of waiting for the scheduler.
        Robolectric.setupService(SchedulerPostService.class).onStartJob(null);
        // 8 rows means the seeded 6 plus both queued reports, and the empty queue means each was
        // removed after sending; indexes 6 and 7 show they went in filing order.
        waitFor(() -> server.tableLength("reports") == 8 && prefs.getToPostBase64DataStr().equals("[]"));
        assertEquals("first", server.table("reports").getJSONObject(6).getString("note"));
        assertEquals("second", server.table("reports").getJSONObject(7).getString("note"));
    }

    @Test
    public void refusedReportStaysQueued() throws Exception {
        PreferencesHelper prefs = queueTwoReports(35);
        // A new server knows no session, so it refuses the queued report.
        server.stop();
        server = new stubserver.StubServer();
        System.setProperty("safetyapp.server", server.url());
        Robolectric.setupService(SchedulerPostService.class).onStartJob(null);
        // The app answers that refusal by clearing the stored user id, which the wait watches. The
        // queue still holds both reports and no row was added.
        waitFor(() -> prefs.getUserID().isEmpty());
        assertEquals(2, new JSONArray(prefs.getToPostBase64DataStr()).length());
        assertEquals(6, server.tableLength("reports"));
        // So does a reply that is not Base64, such as a proxy's error page.
        AtomicInteger calls = answerWithErrorPage();
        Robolectric.setupService(SchedulerPostService.class).onStartJob(null);
        answered(calls, 1);
        assertEquals(2, new JSONArray(prefs.getToPostBase64DataStr()).length());
    }

    @Test
    public void reportQueuedWhileTheHeadIsSentIsKept() throws Exception {
        PreferencesHelper prefs = queueTwoReports(35);
        // The second queued entry, kept as the raw string it is stored as.
        String second = new JSONArray(prefs.getToPostBase64DataStr()).getString(1);
        new DataManager(RuntimeEnvironment.getApplication()).sendSavedRegularReportPost();
        // The stored queue is replaced while the first send is in flight. 9 rows are the seeded 6,
        // the two original entries and the entry written meanwhile, with "second" last. The test
        // passes only if what was stored during a send is still sent afterwards.
        prefs.setToPostBase64DataStr(second);
        waitFor(() -> server.tableLength("reports") == 9 && prefs.getToPostBase64DataStr().equals("[]"));
        assertEquals("second", server.table("reports").getJSONObject(8).getString("note"));
    }

    @Test
    public void receiverBelowApi21ResendsTheQueueWhenTheNetworkReturns() throws Exception {
        // Under API 20 queueing schedules no job, as the empty pending-job list shows, so only the
        // receiver can send.
        PreferencesHelper prefs = queueTwoReports(20);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(0, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // SDK_INT stays at 20 while the receiver runs, so it takes its below-21 path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            shadowOf(cm).setActiveNetworkInfo(null);
            // A connectivity broadcast while still offline must leave both entries queued.
            new NetworkStatusChange().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertEquals(2, new JSONArray(prefs.getToPostBase64DataStr()).length());
            shadowOf(cm).setActiveNetworkInfo(network);
            // The broadcast after the network returns starts the send; the finally block restores
            // 35 before the wait.
            new NetworkStatusChange().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Same end state as the job test: 8 rows in filing order and an empty queue.
        waitFor(() -> server.tableLength("reports") == 8 && prefs.getToPostBase64DataStr().equals("[]"));
        assertEquals("first", server.table("reports").getJSONObject(6).getString("note"));
        assertEquals("second", server.table("reports").getJSONObject(7).getString("note"));
    }
}
