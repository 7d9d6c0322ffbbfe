/*
 * Runs the launcher flow as one Robolectric test. The splash activity is built, and then each
 * activity start it or a later screen records is built from that intent and shown in turn.
 * nextStartedActivity is given 6000 for the splash and 500 after each later screen, and a null
 * result ends the loop. The server is stopped in finally, so a failing screen does not leave it
 * running.
 */
package com.garsatro.astrohoroscope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.garsatro.astrohoroscope.activity.SplashScreenActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (see README): runs the app from its launcher with the horoscope server
 * replacement, follows each started activity, prints each screen's texts and writes its
 * screenshot under target/screens/. -Dmysign=0..11 stores a sign in the settings first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = AppTestSupport.startServer();
        try {
            String mySign = System.getProperty("mysign");
            if (mySign != null) {
                // The property's text is stored as is, as the sign preference holds strings.
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                        .edit().putString(RuntimeEnvironment.getApplication().getString(R.string.preferences_mysign_key), mySign).commit();
            }
            Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            int screen = 1;
            show(activity, screen++);
            Intent next = AppTestSupport.nextStartedActivity(6000);
            while (next != null) {
                // The class is loaded from the intent's component name. asSubclass throws if it is
                // not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                // Gives the screen's requests time to come back.
                final long end = System.currentTimeMillis() + 3000;
                // The condition stays false until the wall clock passes end, three seconds after
                // the screen was built.
                AppTestSupport.waitUntil(() -> System.currentTimeMillis() > end);
                show(activity, screen++);
                next = AppTestSupport.nextStartedActivity(500);
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Prints the screen's visible texts, advances the looper clock, strips view animations and
     * saves the drawn decor view as a PNG.
     */
    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // For example, the second screen, a MainActivity, is printed as "2-MainActivity" and saved
        // as target/screens/2-MainActivity.png.
        String name = screen + "-" + activity.getClass().getSimpleName();
        System.out.println("== " + name + " ==");
        for (String text : AppTestSupport.visibleTexts(root)) {
            System.out.println(text);
        }
        File file = new File("target/screens/" + name + ".png");
        // The folder is created on first use; mkdirs does nothing when it exists.
        file.getParentFile().mkdirs();
        // The screen's animations (the splash fades in for two seconds) have ended by the time of
        // the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        endAnimations(root);
        // createBitmap throws when a width or height is zero, so the root must have been laid out
        // by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality argument 100 is ignored.
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + file.getPath());
    }

    /**
     * Walks the tree depth first, clearing any view Animation on each view so draw renders it
     * untransformed.
     */
    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
