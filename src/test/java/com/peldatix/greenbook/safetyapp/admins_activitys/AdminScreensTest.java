/*
 * Tests the admin screens reached from the settings icon's picker, after signing in as admin: item
 * 0 opens a new company and item 1 a new site. Valid forms are posted to the stub server and the
 * screen finishes, while invalid ones show a toast and send nothing. The server starts with two
 * companies and three sites, so new rows are read at indexes 2 and 3.
 */
package com.peldatix.greenbook.safetyapp.admins_activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.peldatix.greenbook.safetyapp.AppTestBase;
import com.peldatix.greenbook.safetyapp.MainActivity;
import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AdminScreensTest extends AppTestBase {

    /**
     * Clicks the settings icon, picks the given item in its list dialog, and returns the screen it
     * started.
     */
    private <T extends android.app.Activity> T openFromPicker(MainActivity main, int item, Class<T> type) throws Exception {
        main.findViewById(R.id.settings).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return follow(main, type);
    }

    private static void fill(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void fillCompany(NewCompanyActivity screen, String email) {
        fill(screen, R.id.compNameET, "Delta Steel");
        fill(screen, R.id.nameET, "Gil");
        fill(screen, R.id.phoneET, "03-5555555");
        fill(screen, R.id.emailET, email);
    }

    private static void fillSite(NewLocationActivity screen, String email) {
        fill(screen, R.id.loc_nameET, "East Yard");
        fill(screen, R.id.adresET, "9 East Rd");
        fill(screen, R.id.cont_nameET, "Tal");
        fill(screen, R.id.phoneET, "03-6666666");
        fill(screen, R.id.emailET, email);
    }

    @Test
    public void newCompanyWithTwoInspectorsComesBackWithTheNextSync() throws Exception {
        MainActivity main = signIn("admin@example.com", "admin123");
        NewCompanyActivity screen = openFromPicker(main, 0, NewCompanyActivity.class);
        // The inspectors come from getUsers.
        waitFor(() -> {
            screen.findViewById(R.id.usersBttn).performClick();
            return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCount() == 3;
        });
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView users = picker.getListView();
        // Ticking positions 1 and 2 and confirming is sent as inspectors "2,3". Idling the looper
        // lets the dialog's confirm run before the form is filled.
        users.performItemClick(users.getChildAt(1), 1, 1);
        users.performItemClick(users.getChildAt(2), 2, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fillCompany(screen, "gil@delta.co.il");
        screen.findViewById(R.id.savePostBttn).performClick();
        waitFor(screen::isFinishing);

        JSONObject stored = server.table("companies").getJSONObject(2);
        assertEquals("Delta Steel", stored.getString("company_name"));
        assertEquals("2,3", stored.getString("inspectors"));
        // A sync after saving brings the new company into the cached user data.
        main.findViewById(R.id.syncImg).performClick();
        waitFor(() -> new PreferencesHelper(main).getUserData().contains("Delta Steel"));
    }

    @Test
    public void newSiteIsStoredUnderTheChosenCompany() throws Exception {
        MainActivity main = signIn("admin@example.com", "admin123");
        NewLocationActivity screen = openFromPicker(main, 1, NewLocationActivity.class);
        fillSite(screen, "tal@acme.co.il");
        screen.findViewById(R.id.submitLocBttn).performClick();
        waitFor(screen::isFinishing);

        // The test picks no company, and the site is stored with company_id 1.
        JSONObject stored = server.table("locations").getJSONObject(3);
        assertEquals("East Yard", stored.getString("loc_title"));
        assertEquals(1, stored.getInt("company_id"));
    }

    @Test
    public void emptyFieldOrBadEmailSendsNothing() throws Exception {
        MainActivity main = signIn("admin@example.com", "admin123");
        NewCompanyActivity company = openFromPicker(main, 0, NewCompanyActivity.class);
        fill(company, R.id.compNameET, "Delta Steel");
        company.findViewById(R.id.savePostBttn).performClick();
        assertEquals("שדה לא תקין", ShadowToast.getTextOfLatestToast());
        fill(company, R.id.nameET, "Gil");
        fill(company, R.id.phoneET, "03-5555555");
        // Each address breaks a different rule: no @, an empty local part, two @, a short domain,
        // a domain with no dot, a double dot, or a leading dot. The assert message names the one
        // that was accepted.
        for (String bad : new String[]{"gil.delta.example", "@delta.example", "gil@a@b.example", "gil@de", "gil@delta", "gil@delta..il", "gil@.example"}) {
            fill(company, R.id.emailET, bad);
            company.findViewById(R.id.savePostBttn).performClick();
            assertEquals(bad, "אימייל לא תקין", ShadowToast.getTextOfLatestToast());
        }

        NewLocationActivity site = openFromPicker(main, 1, NewLocationActivity.class);
        fill(site, R.id.loc_nameET, "East Yard");
        site.findViewById(R.id.submitLocBttn).performClick();
        assertEquals("שדה לא תקין", ShadowToast.getTextOfLatestToast());
        fill(site, R.id.adresET, "9 East Rd");
        fill(site, R.id.cont_nameET, "Tal");
        fill(site, R.id.phoneET, "03-6666666");
        fill(site, R.id.emailET, "tal@acme");
        site.findViewById(R.id.submitLocBttn).performClick();
        assertEquals("אימייל לא תקין", ShadowToast.getTextOfLatestToast());

        // With no cached company there is none to put the site under.
        PreferencesHelper prefs = new PreferencesHelper(main);
        // Only the companies list in the cached JSON is emptied; the rest of the user data stays.
        // A site form that is otherwise valid now gets the field toast.
        prefs.setUserData(new JSONObject(prefs.getUserData()).put("companies", new JSONArray()).toString());
        NewLocationActivity noCompany = openFromPicker(main, 1, NewLocationActivity.class);
        fillSite(noCompany, "tal@acme.example");
        noCompany.findViewById(R.id.submitLocBttn).performClick();
        assertEquals("שדה לא תקין", ShadowToast.getTextOfLatestToast());

        // The pause and idle give any request that was sent time to arrive. The counts, still two
        // companies and three sites, show that none was.
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(company.isFinishing() || site.isFinishing() || noCompany.isFinishing());
        assertEquals(2, server.table("companies").length());
        assertEquals(3, server.table("locations").length());
    }

    @Test
    public void inspectorsUntickedOnReopeningAreNotSent() throws Exception {
        NewCompanyActivity screen = openFromPicker(signIn("admin@example.com", "admin123"), 0, NewCompanyActivity.class);
        waitFor(() -> {
            screen.findViewById(R.id.usersBttn).performClick();
            return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCount() == 3;
        });
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        picker.getListView().performItemClick(picker.getListView().getChildAt(1), 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Reopening the picker and confirming without ticking anything sends an empty inspectors
        // string, so the earlier tick is not carried over.
        screen.findViewById(R.id.usersBttn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        fillCompany(screen, "gil@delta.example");
        screen.findViewById(R.id.savePostBttn).performClick();
        waitFor(screen::isFinishing);
        assertEquals("", server.table("companies").getJSONObject(2).getString("inspectors"));
    }
}
