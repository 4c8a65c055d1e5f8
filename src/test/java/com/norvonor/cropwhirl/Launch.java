package com.norvonor.cropwhirl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The device's part: starts MainActivity under Robolectric, taps the views named in -Dtaps in
 * order ("wait" lets background work finish), prints the screen after each step and writes the
 * last one to target/screen.png, on a phone screen of 360 by 640 dp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {
    /**
     * Runs the test as a plain program, exiting with 0 only if it passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity, "start");
        // Trimming keeps leading spaces from giving an empty first name, and an unset property
        // gives one empty name, which is skipped below.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) continue;
            if (tap.equals("wait")) settle(activity);
            else activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
            print(activity, tap);
        }
        // Lets work started by the last tap finish before the final print and picture.
        settle(activity);
        print(activity, "end");
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target folder must already exist, as FileOutputStream creates no folders.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Idles the main looper until GardenAds' background thread has posted back: nothing is
     * pending and watch_ad is enabled again, as it is once no ad is loading or showing.
     */
    static void settle(Activity activity) throws InterruptedException {
        View watch = activity.findViewById(R.id.watch_ad);
        // Gives up without failing after 500 rounds of 10 ms, about 5 seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idleness is checked again because a background thread may post more while idle()
            // runs.
            if (watch.isEnabled() && shadowOf(Looper.getMainLooper()).isIdle()) return;
            Thread.sleep(10);
        }
    }

    private static void print(Activity activity, String step) {
        System.out.println("-- " + step);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": \""
                    + ((TextView) view).getText() + "\"" + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
