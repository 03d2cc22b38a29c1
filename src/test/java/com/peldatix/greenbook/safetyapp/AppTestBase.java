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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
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
        if (errorPage != null) {
            errorPage.stop(0);
        }
        System.clearProperty("safetyapp.server");
    }

    private HttpServer errorPage;

    /** Points the app at a proxy that answers every call with a plain error page; counts the calls. */
    protected AtomicInteger answerWithErrorPage() throws IOException {
        AtomicInteger calls = new AtomicInteger();
        errorPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        errorPage.createContext("/", exchange -> {
            byte[] body = "<html>Service error</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            calls.incrementAndGet();
        });
        errorPage.start();
        System.setProperty("safetyapp.server", "http://127.0.0.1:" + errorPage.getAddress().getPort() + "/app.php");
        return calls;
    }

    /** Waits for the given number of calls, then lets their answers reach the main looper. */
    protected static void answered(AtomicInteger calls, int count) throws InterruptedException {
        waitFor(() -> calls.get() >= count);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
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

    /** Opens one of the main screen's popup buttons for the selected company and site. */
    protected static <T extends Activity> T openFromPopup(MainActivity main, int button, Class<T> type) throws InterruptedException {
        waitFor(() -> ((android.widget.Spinner) main.findViewById(R.id.SpinnerWorkPlace)).getSelectedItem() != null);
        main.findViewById(R.id.nextBttn).performClick();
        main.findViewById(button).performClick();
        return follow(main, type);
    }

    /** A real JPEG file to stand for a photo. */
    protected static java.io.File jpeg(Activity activity, int width, int height) throws java.io.IOException {
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.WHITE);
        java.io.File file = java.io.File.createTempFile("photo", ".jpg", activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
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
