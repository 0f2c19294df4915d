/*
 * Starts the local LDS server, builds CalendarActivity under Robolectric, lets the main looper run
 * for a while, then draws the activity's decor view into a PNG file and walks the view tree to
 * print the text a user would see.
 */
package com.galvaza.lovelydate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import lds.server.LdsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would, not a test: the LDS stand-in on this machine, then the
 * launcher under Robolectric. Writes what the screen shows to target/screen.png and prints its
 * visible text. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void run() throws Exception {
        // The port comes from the app's lds_server_url setting, so the app's requests reach this
        // server.
        LdsServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.lds_server_url)).getPort());
        Activity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        // A fixed 50 rounds of idling plus a 20 ms sleep, about a second, give background loads
        // time to post their results; nothing checks that they have finished.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view, fixed by the w360dp-h640dp qualifiers; an
        // unlaid view of width or height 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png; visible text:");
        printText(root);
    }

    /**
     * Depth-first walk that stops at any view not VISIBLE, so the children of a GONE or INVISIBLE
     * parent are never printed even when they are VISIBLE themselves; empty texts are skipped.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
