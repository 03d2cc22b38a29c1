/*
 * Exercises the main screen after a real sign-in against the stub server. It covers the cached
 * logo, the company and site spinners, and the popup that opens the report, defect and template
 * screens with the chosen ids. It also covers sync, log-out and the role-based visibility of the
 * admin controls. Each test starts from signIn and reads the session back through
 * PreferencesHelper.
 */
package com.peldatix.greenbook.safetyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.defects_check.DefectListActivity;
import com.peldatix.greenbook.safetyapp.templates_list.TemplateListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

public class MainActivityTest extends AppTestBase {

    @Test
    public void mainScreenShowsCompaniesLogoAndOpensThePopupScreens() throws Exception {
        MainActivity main = signIn("admin@example.com", "admin123");
        PreferencesHelper prefs = new PreferencesHelper(main);
        // The logo is downloaded once and cached; the next start shows the cached copy.
        waitFor(() -> !prefs.getImageBitmapLogo().isEmpty());
        assertTrue(((ImageView) main.findViewById(R.id.compLogoIV)).getDrawable() != null);
        // A second MainActivity built without signing in still shows a logo, taken from the copy
        // cached in preferences.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((ImageView) again.findViewById(R.id.compLogoIV)).getDrawable() != null);

        Spinner companies = main.findViewById(R.id.spinnerCompany);
        Spinner sites = main.findViewById(R.id.SpinnerWorkPlace);
        // The first company has two sites. Choosing company index 1 reloads the site spinner with
        // its single site, Pier 4.
        waitFor(() -> sites.getCount() == 2);
        companies.setSelection(1);
        waitFor(() -> sites.getCount() == 1 && "Pier 4".equals(String.valueOf(sites.getSelectedItem())));

        main.findViewById(R.id.nextBttn).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.popupLayout).getVisibility());
        main.findViewById(R.id.regularBttn).performClick();
        // getNextStartedActivity pops intents in launch order, so each button's intent is read
        // right after its click. The regular report gets the names and ids of both selections:
        // company 2 and site 3.
        Intent regular = shadowOf(main).getNextStartedActivity();
        assertEquals(RegularReportActivity.class.getName(), regular.getComponent().getClassName());
        assertEquals("Harbor Works", regular.getStringExtra("company"));
        assertEquals("Pier 4", regular.getStringExtra("location"));
        assertEquals(2, regular.getIntExtra("company_id", 0));
        assertEquals(3, regular.getIntExtra("location_id", 0));
        main.findViewById(R.id.prevReportBttn).performClick();
        Intent defects = shadowOf(main).getNextStartedActivity();
        assertEquals(DefectListActivity.class.getName(), defects.getComponent().getClassName());
        assertEquals(3, defects.getIntExtra("location_id", 0));
        main.findViewById(R.id.byListBttn).performClick();
        Intent templates = shadowOf(main).getNextStartedActivity();
        assertEquals(TemplateListActivity.class.getName(), templates.getComponent().getClassName());
        assertEquals(2, templates.getIntExtra("company_id", 0));
    }

    @Test
    public void syncRefetchesTheDataAndLogOutEndsTheSession() throws Exception {
        MainActivity main = signIn("inspector@example.com", "inspect123");
        PreferencesHelper prefs = new PreferencesHelper(main);
        // Adds a hazard row to the stub server's table, so only a fresh fetch can put Chemicals
        // into the cached user data.
        server.table("hazards").put(new JSONObject().put("id", 3).put("title", "Chemicals").put("status", 1).put("date_created", ""));
        main.findViewById(R.id.syncImg).performClick();
        waitFor(() -> prefs.getUserData().contains("Chemicals"));
        // A reply that is not Base64, such as a proxy's error page, is ignored.
        AtomicInteger calls = answerWithErrorPage();
        // answered waits for one hit on the error page, then idles the looper so the reply is
        // handled before the cached data and user id are checked.
        main.findViewById(R.id.syncImg).performClick();
        answered(calls, 1);
        assertTrue(prefs.getUserData().contains("Chemicals"));
        assertFalse(prefs.getUserID().isEmpty());

        main.findViewById(R.id.logOutBttn).performClick();
        // Log-out asks first. Confirming clears the stored user id and token and returns to the
        // launcher.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> prefs.getUserID().isEmpty());
        assertEquals("", prefs.getUserToken());
        assertEquals(SplashViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rolesDecideTheAdminIconSavedButtonAndNext() throws Exception {
        MainActivity admin = signIn("admin@example.com", "admin123");
        assertEquals(View.VISIBLE, admin.findViewById(R.id.settings).getVisibility());
        assertEquals(View.VISIBLE, admin.findViewById(R.id.SavedBttn).getVisibility());
        // Clearing the user id drops the stored session, so the next signIn gets the login form
        // instead of going straight to main.
        new PreferencesHelper(admin).setUserID("");

        MainActivity inspector = signIn("inspector@example.com", "inspect123");
        assertEquals(View.GONE, inspector.findViewById(R.id.settings).getVisibility());
        new PreferencesHelper(inspector).setUserID("");

        MainActivity manager = signIn("manager@example.com", "manage123");
        assertEquals(View.GONE, manager.findViewById(R.id.settings).getVisibility());
        assertEquals(View.GONE, manager.findViewById(R.id.SavedBttn).getVisibility());
        Spinner sites = manager.findViewById(R.id.SpinnerWorkPlace);
        waitFor(() -> sites.getSelectedItem() != null);
        // For a manager, Next skips the popup and opens the defect list directly with company id 1
        // and site id 1.
        manager.findViewById(R.id.nextBttn).performClick();
        assertFalse(manager.findViewById(R.id.popupLayout).getVisibility() == View.VISIBLE);
        Intent defects = shadowOf(manager).getNextStartedActivity();
        assertEquals(DefectListActivity.class.getName(), defects.getComponent().getClassName());
        assertEquals(1, defects.getIntExtra("company_id", 0));
        assertEquals(1, defects.getIntExtra("location_id", 0));
    }
}
