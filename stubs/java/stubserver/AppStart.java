/*
 * The app's start here, where Robolectric is its host: it starts the server stand-in, launches
 * SplashViewActivity (the launcher), signs in with a seeded account (safetyapp.email and
 * safetyapp.password, the admin by default), reaches MainActivity and writes a picture of that
 * screen to target/main-screen.png. It does the host's part only; the app does the rest.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.peldatix.greenbook.safetyapp.MainActivity;
import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.SplashViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static void runLooper(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        System.setProperty("safetyapp.server", server.url());
        SplashViewActivity splash = Robolectric.buildActivity(SplashViewActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.emailET)).setText(System.getProperty("safetyapp.email", "admin@example.com"));
        ((EditText) splash.findViewById(R.id.passwordET)).setText(System.getProperty("safetyapp.password", "admin123"));
        splash.findViewById(R.id.loginBttn).performClick();
        for (int i = 0; i < 10 && !splash.isFinishing(); i++) {
            runLooper(500);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException("sign-in did not reach the main screen");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        runLooper(2000);
        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Signed in; main screen reached, picture in target/main-screen.png");
        server.stop();
    }
}
