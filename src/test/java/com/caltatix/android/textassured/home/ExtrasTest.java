/*
 * Drives the app through Robolectric the way a user would. It checks that debug mode saves its
 * settings and sends its test text, that the help dialog shows the reply rules, that the changelog
 * dialog shows once with a page behind it, and that the drawer and first-profile tutorial overlays
 * advance on tap. Each test launches through start() or TestApp.start, which sets the activity
 * field that every helper reads, so a launch must come before any helper call. Taps go through
 * tap(), which asserts that the view is shown and enabled, clicks it and then lets TestApp.run
 * advance 300 ms. Tutorial overlays are found as MaterialIntroView children of the window's decor
 * view.
 */
package com.caltatix.android.textassured.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.TestApp;
import com.caltatix.android.textassured.sms.ServiceTestSupport;
import com.rey.material.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.Collections;

import co.mobiwise.materialintro.view.MaterialIntroView;

/** Debug mode and its test text; help, changelog dialog and page, first-run tutorials. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app saves its settings here, and the tests read them back by the app's own preference
     * keys to check what a dialog stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by each test's launch and read by every helper.
     */
    private Activity activity;

    @Test
    public void debugModeIsSavedAndSendTestTextsTheNumberTyped() throws Exception {
        ServiceTestSupport.setUpTelephony();
        start();
        tapDrawer("Settings");
        // The Settings fragment is looked up by the tag "fragment settings", the same tag the
        // drawer's Settings item opens.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("fragment settings");
        RecyclerView list = settings.getListView();
        // The debug-mode row may lie off screen, so its adapter position is found from the
        // preference key, the list is scrolled there, and layout is given 200 ms so
        // findViewHolderForAdapterPosition returns a holder rather than null.
        int row = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(app.getString(R.string.preference_debug_mode));
        list.scrollToPosition(row);
        TestApp.run(activity, Duration.ofMillis(200));
        tap(list.findViewHolderForAdapterPosition(row).itemView);

        Dialog debug = ShadowDialog.getLatestDialog();
        tap(debug.findViewById(R.id.debug_test_two_checkbox));
        ((EditText) debug.findViewById(R.id.dialog_edit_text)).setText("5551234");
        tap(debug.findViewById(R.id.dialog_send_button));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The send is polled up to 50 times at 100 ms each, 5 s at most, until the SMS shadow
        // records a multipart send; if none arrives, the next line throws on null.
        for (int i = 0; i < 50 && sms.getLastSentMultipartTextMessageParams() == null; i++) Thread.sleep(100);
        assertEquals("5551234", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The test text goes out as a single part reading "Test Message".
        assertEquals(Collections.singletonList("Test Message"), sms.getLastSentMultipartTextMessageParams().getParts());

        tap(debug.findViewById(R.id.dialog_ok_button));
        assertFalse(debug.isShowing());
        // A default of -1 tells an unwritten key apart from any saved value; after OK, debug mode
        // reads 1 and the typed number is stored as the debug phone.
        assertEquals(1, prefs.getInt(app.getString(R.string.preference_debug_mode), -1));
        assertEquals("5551234", prefs.getString(app.getString(R.string.preference_debug_phone), ""));
    }

    @Test
    public void helpDialogShowsTheReplyRules() throws Exception {
        start();
        Toolbar toolbar = activity.findViewById(R.id.home_toolbar);
        // Help is opened by tapping the toolbar item's action view, not through a menu click.
        tap(toolbar.getMenu().findItem(R.id.action_help).getActionView());
        Dialog help = ShadowDialog.getLatestDialog();
        String rules = ((TextView) help.findViewById(R.id.help_5_text)).getText().toString();
        // On a fresh install the rules list the known-contacts setting as OFF; passing the full
        // text as the message prints it if the check fails.
        assertTrue(rules, rules.contains(app.getString(R.string.settings_known_contacts_title) + ": OFF"));
        assertTrue(rules, rules.endsWith("Special Reply Groups: None\n(Tap SETTINGS to change)"));
        // Opening help is recorded in preference_has_opened_help.
        assertTrue(prefs.getBoolean(app.getString(R.string.preference_has_opened_help), false));
        tap(help.findViewById(R.id.help_ok_button));
        assertFalse(help.isShowing());
    }

    @Test
    public void changelogShowsOncePerVersionAndHasAPage() throws Exception {
        activity = TestApp.start(launcher());
        Dialog changelog = ShadowDialog.getLatestDialog();
        tap(changelog.findViewById(R.id.changelog_ok_button));
        assertFalse(changelog.isShowing());

        // Without this reset, getLatestDialog would still return the first launch's changelog, and
        // the null check for the second launch could not pass.
        ShadowDialog.reset();
        activity = TestApp.start(launcher());
        assertNull(ShadowDialog.getLatestDialog());
        tapDrawer("Changelog");
        // The changelog page is recognised by its own toolbar being shown with the title
        // "Changelog".
        View page = activity.findViewById(R.id.changelog_toolbar);
        assertTrue(page.isShown());
        assertEquals("Changelog", ((Toolbar) page).getTitle());
        assertNotNull(TestApp.withText(activity.findViewById(R.id.coordinator_container),
                app.getString(R.string.layout_changelog_text)));
    }

    @Test
    public void drawerTutorialsAdvanceOnTap() throws Exception {
        start();
        openDrawer();
        tapIntro("Many helpful settings are waiting for you.");
        // The default of true makes a missing key fail; the overlay's tap has to write false.
        assertFalse(prefs.getBoolean(app.getString(R.string.preference_settings_tutorial), true));
        tapIntro("Something not working?\nHave a question?\nPlease let me know!\nI want to help!");
        assertFalse(prefs.getBoolean(app.getString(R.string.preference_support_tutorial), true));
        // Only two showcases come with the drawer, so none remains after the second.
        assertNull(intro());
    }

    @Test
    public void firstProfileTutorialsAdvance() throws Exception {
        start();
        tap(activity.findViewById(R.id.create_profile));
        // The Add screen gets 1000 ms to open before its first showcase is looked for.
        TestApp.run(activity, Duration.ofMillis(1000));
        tapIntro(app.getString(R.string.add_tutorial_what));
        tapIntro(app.getString(R.string.add_tutorial_who));
        tapIntro(app.getString(R.string.add_tutorial_when));
        tapIntro("After entering a reply message, please tap here to create your reply profile");
        // Four Add-screen showcases have been tapped, so the stored tutorial level reads 4.
        assertEquals(4, prefs.getInt(app.getString(R.string.preference_add_tutorial_level), 0));

        ((EditText) activity.findViewById(R.id.edit_reply_message)).setText("Busy");
        tap(activity.findViewById(R.id.add_confirm_bar_button));
        // The confirm returns to Home, which gets 1500 ms before its profile showcases are
        // checked.
        TestApp.run(activity, Duration.ofMillis(1500));
        tapIntro("This is your new reply profile!\n");
        tapIntro("Tap here for profile options.\n");
        tapIntro("The reply service is still off.\nTap here to turn it on.");
        assertNull(intro());
    }

    /**
     * Waits 600 ms for the overlay, asserts that one exists and holds this text (the text doubles
     * as the failure message), then taps it to move to the next.
     */
    private void tapIntro(String text) {
        TestApp.run(activity, Duration.ofMillis(600));
        MaterialIntroView intro = intro();
        assertNotNull(text, intro);
        assertNotNull(text, TestApp.withText(intro, text));
        tap(intro);
    }

    /**
     * The same intent a home-screen launch of the app's own package uses.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the app and closes the changelog it shows on a first run. */
    private void start() throws Exception {
        // getLatestDialog returns null when no dialog opened, and the next line would then throw,
        // so start() only suits launches that show the changelog.
        activity = TestApp.start(launcher());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.changelog_ok_button));
    }

    private void openDrawer() {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Opens from the start edge and allows 400 ms for the slide.
        TestApp.run(activity, Duration.ofMillis(400));
    }

    private void tapDrawer(String item) {
        openDrawer();
        MaterialIntroView intro;
        while ((intro = intro()) != null) tap(intro);
        View v = TestApp.withText(activity.findViewById(R.id.nav_view), item);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        tap(v);
    }

    /**
     * Checks only the decor view's direct children and returns the first MaterialIntroView, or
     * null when no overlay is up.
     */
    private MaterialIntroView intro() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialIntroView) return (MaterialIntroView) decor.getChildAt(i);
        }
        return null;
    }

    private void tap(View v) {
        assertTrue(v.isShown() && v.isEnabled());
        v.performClick();
        TestApp.run(activity, Duration.ofMillis(300));
    }
}
