package com.peldatix.greenbook.safetyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the server stand-in for each test and drives the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        System.setProperty("safetyapp.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("safetyapp.server");
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The next activity that this one started, created as the app would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs in on the launcher with the given account and returns the main screen. */
    protected MainActivity signIn(String email, String password) throws InterruptedException {
        SplashViewActivity splash = Robolectric.buildActivity(SplashViewActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.emailET)).setText(email);
        ((EditText) splash.findViewById(R.id.passwordET)).setText(password);
        splash.findViewById(R.id.loginBttn).performClick();
        waitFor(splash::isFinishing);
        return follow(splash, MainActivity.class);
    }
}
