/*
 * Runs the single test in this class from a plain main method and reports the result through the
 * exit code. start takes the manifest's launch intent and passes it to TestApp.start, which
 * follows activities that finish into the ones they open. It then prints the text of views that
 * lie on screen and renders the decor view into a PNG. The printing and the screenshot read the
 * same decor view, so both show the activity TestApp.start returned.
 */
package com.caltatix.android.textassured;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app outside the test suite (mvn -q -Pstart test): Robolectric hosts it, the launcher activity
 * of the manifest starts, the activities it opens are followed, the text on screen is printed and the
 * screen saved as a PNG. Its name matches none of surefire's test patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 needs both a pass and exactly one run test, so a run that executed no test
        // still fails; the early return below counts as a pass.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity;
        try {
            // TestApp.start loads activity and support-library classes with Class.forName, so a
            // class absent from the build surfaces here as ClassNotFoundException rather than a
            // crash.
            activity = TestApp.start(launch);
        } catch (ClassNotFoundException e) {
            System.out.println("The app stops here: " + e.getMessage() + " is not in the build yet.");
            return;
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " (" + decor.getWidth() + "x" + decor.getHeight() + " px)");
        printVisibleText(decor);
        // The path comes from the app.screenshot system property and otherwise resolves relative
        // to the working directory.
        save(decor, new File(System.getProperty("app.screenshot", "target/screen.png")));
    }

    private static void save(View view, File file) throws Exception {
        // createBitmap rejects a zero width or height, so the decor view must already be laid out
        // with a real size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // getAbsoluteFile is needed because a bare relative name such as "screen.png" has a null
        // parent.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** Prints every shown text (and content description) that lies on screen, top to bottom. */
    private static void printVisibleText(View v) {
        // isShown is false if this view or any ancestor is not VISIBLE, so the whole subtree is
        // skipped.
        if (!v.isShown()) {
            return;
        }
        Rect r = new Rect();
        // r receives the visible part in window coordinates; false means the view is fully
        // clipped, but its children are still visited below.
        boolean onScreen = v.getGlobalVisibleRect(r);
        if (onScreen && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  [" + v.getClass().getSimpleName() + " @" + r.left + "," + r.top + "] " + ((TextView) v).getText());
        } else if (onScreen && v.getContentDescription() != null && !(v instanceof ViewGroup)) {
            System.out.println("  [" + v.getClass().getSimpleName() + " @" + r.left + "," + r.top + "] (" + v.getContentDescription() + ")");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printVisibleText(g.getChildAt(i));
            }
        }
    }
}
