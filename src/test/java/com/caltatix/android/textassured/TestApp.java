package com.caltatix.android.textassured;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** Starts the app as Android would under Robolectric, and runs its frames. */
public final class TestApp {
    private static final Duration FRAME = Duration.ofMillis(16);

    private TestApp() {}

    /** Launches the activity the manifest names as launcher, then follows what it starts to its end. */
    public static Activity start(Intent launch) throws ClassNotFoundException {
        forgetLibraryStatics();
        Activity activity = build(launch);
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = build(next);
        }
        run(activity, Duration.ofMillis(500));
        return activity;
    }

    /**
     * The support library keeps its current snackbar, and FileProvider each authority's folders, in statics
     * that outlive a test; every Robolectric test has its own main looper and files dir.
     */
    private static void forgetLibraryStatics() throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"), "snackbarManager", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Robolectric runs the main looper but never draws the window, and Scroller-driven animations only
     * advance from View.draw(): advance the clock a frame at a time and draw the decor view off screen.
     */
    public static void run(Activity activity, Duration howLong) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (long t = 0; t < howLong.toMillis(); t += FRAME.toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            decor.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
        bitmap.recycle();
    }

    /** The first view under root, depth first, whose text is this text. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
