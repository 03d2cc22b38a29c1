/*
 * Checks sign-in on the launcher against the stub server. A good login stores the user id and role
 * and opens main with the server's companies, and a stored session skips the form. An empty field
 * or a wrong password keeps the user on the form with a toast.
 */
package com.peldatix.greenbook.safetyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SplashViewActivityTest extends AppTestBase {

    @Test
    public void signInStoresTheSessionAndOpensMainWithTheServersCompanies() throws Exception {
        MainActivity main = signIn("inspector@example.com", "inspect123");
        PreferencesHelper prefs = new PreferencesHelper(main);
        assertEquals("2", prefs.getUserID());
        assertEquals("1", prefs.getUserRole());
        Spinner companies = main.findViewById(R.id.spinnerCompany);
        assertEquals(2, companies.getCount());
        assertEquals("Acme Build", companies.getItemAtPosition(0).toString());
    }

    @Test
    public void storedSessionGoesStraightToMain() throws Exception {
        signIn("inspector@example.com", "inspect123");
        // After signIn the session stays in preferences, so a fresh launcher starts MainActivity
        // at once.
        SplashViewActivity again = Robolectric.buildActivity(SplashViewActivity.class).setup().get();
        follow(again, MainActivity.class);
    }

    @Test
    public void emptyFieldAndWrongPasswordStayOnTheForm() throws Exception {
        SplashViewActivity splash = Robolectric.buildActivity(SplashViewActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.emailET)).setText("inspector@example.com");
        // With only the email filled, the toast is already there right after the click. The wrong
        // password's toast is waited for, as it appears only once the server's reply is handled.
        splash.findViewById(R.id.loginBttn).performClick();
        assertEquals("יש למלא אימייל וסיסמה", ShadowToast.getTextOfLatestToast());

        ((EditText) splash.findViewById(R.id.passwordET)).setText("wrong");
        splash.findViewById(R.id.loginBttn).performClick();
        waitFor(() -> "אימייל או סיסמה שגויים".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("", new PreferencesHelper(splash).getUserID());
    }
}
