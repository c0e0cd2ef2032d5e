/*
 * Walks the drawer of HomeActivity on a fixed 360×640 dp xhdpi screen. Each content screen must
 * show its fragment by tag and record that tag in preference_current_fragment, and Back must
 * return to home. Premium then has to open a dialog, Feedback a chooser around an email intent,
 * and Rate the store page. The helpers reuse ProfileJobsTest's static find, byText, press and
 * settleBackground, so every tap is a touch event dispatched at the view's centre rather than a
 * performClick. After each tap and each Back, settle() waits for the serial AsyncTask queue to
 * drain and then advances TestApp.run by 600 ms.
 */
package com.caltatix.android.textassured.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.TestApp;

import java.time.Duration;

/** The app starts on Home; the drawer reaches every screen, Back returns Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavigationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HomeActivity activity;

    @Test
    public void drawerReachesEveryScreenAndBackReturnsHome() throws Exception {
        // The launcher intent opens HomeActivity, which exposes getFragmentInstance; settling
        // first lets the changelog dialog appear before it is closed.
        activity = (HomeActivity) TestApp.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        settle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.changelog_ok_button));
        assertTrue(activity.getFragmentInstance("home").isVisible());

        // Each pair holds the drawer label and the fragment tag that both getFragmentInstance and
        // the saved current-screen preference must report.
        String[][] screens = {{"Contacts", "contacts"}, {"History", "history"}, {"Gallery", "gallery"},
                {"Settings", "fragment settings"}, {"Changelog", "fragment changelog"}};
        for (String[] screen : screens) {
            openDrawerAndTap(screen[0]);
            Fragment shown = activity.getFragmentInstance(screen[1]);
            assertTrue(screen[0], shown != null && shown.isVisible());
            assertEquals(screen[1], currentScreen());
            activity.onBackPressed();
            // Back runs a fragment transaction, which needs settling before the tag and visibility
            // checks.
            settle();
            assertEquals("home", currentScreen());
            assertTrue(activity.getFragmentInstance("home").isVisible());
        }

        openDrawerAndTap("Premium");
        // Premium opens a dialog, not a screen; it is dismissed so the next drawer tap does not
        // land on it.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.premium_warning_checkbox));
        ShadowDialog.getLatestDialog().dismiss();

        openDrawerAndTap("Feedback");
        // Feedback starts a chooser, and the email intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("TextAssured Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));

        openDrawerAndTap("Rate");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
    }

    private String currentScreen() {
        // The default "" fails any comparison with a real tag when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("preference_current_fragment", "");
    }

    /** Taps the toolbar's drawer button, reads past the drawer's showcases and taps the item. */
    private void openDrawerAndTap(String item) throws Exception {
        // The drawer button is found by content description. String.valueOf turns a null
        // description into "null", which avoids a null dereference and matches nothing.
        tap(ProfileJobsTest.find(activity.getWindow().getDecorView(),
                v -> context.getString(R.string.navigation_drawer_open).contentEquals(String.valueOf(v.getContentDescription()))));
        View intro;
        // Each showcase tap settles before the next search, so overlays that appear one after
        // another are all cleared.
        while ((intro = ProfileJobsTest.find(activity.getWindow().getDecorView(), v -> v instanceof MaterialIntroView)) != null) {
            tap(intro);
        }
        tap(ProfileJobsTest.byText(activity.findViewById(R.id.nav_view), item));
    }

    private void tap(View v) throws Exception {
        ProfileJobsTest.press(v);
        settle();
    }

    private void settle() throws Exception {
        ProfileJobsTest.settleBackground();
        TestApp.run(activity, Duration.ofMillis(600));
    }
}
