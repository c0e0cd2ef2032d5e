package com.caltatix.android.textassured.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.TestApp;
import com.caltatix.android.textassured.common.data.ContactGroupData;
import com.caltatix.android.textassured.common.data.ContactsDataProvider;
import com.caltatix.android.textassured.common.data.HomeDataProvider;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.database.DbHelper;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** The reply-profile jobs on the Home and Add screens, tapped through as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileJobsTest {
    private static final String TIME = "Reply During a Set Time";
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Test
    public void createProfileOnTheAddScreen() throws Exception {
        long family = addContactGroup("Family");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        launch();
        tap(byId(R.id.create_profile));
        dismissIntros();

        tap(byId(R.id.add_confirm_bar_button)); // no message yet: the confirm stays blocked
        assertTrue(byId(R.id.add_coordinator).isShown());
        assertTrue(profiles().isEmpty());

        type(R.id.add_header_edit_name, "Work hours");
        type(R.id.edit_reply_message, "In a meeting, back soon");
        tap(groupSwitch("Reply to Specific Contacts"));
        tap(byId(R.id.choose_contacts_button));
        tap(byText("Family"));
        tap(groupSwitch(TIME));
        setTime(R.id.from_time_button, 9, 0);
        setTime(R.id.to_time_button, 17, 30);
        byId(R.id.add_recycler_view).scrollBy(0, 400); // the days sit under the confirm bar until scrolled
        tap(byId(R.id.monday_button));
        tap(byId(R.id.wednesday_button));
        tap(byId(R.id.add_confirm_bar_button));
        dismissIntros();

        HomeGroupData saved = profiles().get(0);
        assertEquals("Work hours", saved.getProfileName());
        assertEquals("In a meeting, back soon", saved.getTextMessage());
        assertTrue(saved.getReplyToText() && saved.getSwitchEnabled());
        assertEquals("9:00 am - 5:30 pm   MO WE", saved.getTimeString());
        assertTrue(saved.getContactTrigger() && saved.getContactWhitelist());
        assertEquals(family, saved.getContactGroupId());
        assertNotNull(row("Work hours"));
        assertNotNull(byText("Reply to Only: Family"));
    }

    @Test
    public void editProfileWithTheDiscardPromptOnBack() throws Exception {
        launch();
        addProfile("Gym", "At the gym");
        tap(settingsButton("Gym", R.id.group_edit));
        type(R.id.edit_reply_message, "Back at six");
        activity.onBackPressed();
        tap(byText(dialogView(), "KEEP EDITING")); // the prompt: keep editing rather than discard
        tap(byId(R.id.add_confirm_bar_button));

        assertEquals(1, profiles().size());
        assertEquals("Back at six", profiles().get(0).getTextMessage());
    }

    @Test
    public void duplicateProfile() throws Exception {
        launch();
        addProfile("Gym", "At the gym");
        tap(settingsButton("Gym", R.id.group_copy));

        assertEquals(Arrays.asList("Gym", "Gym - Copy"), names(profiles()));
        assertEquals("At the gym", profiles().get(1).getTextMessage());
        assertNotNull(row("Gym - Copy"));
    }

    @Test
    public void deleteProfileAndUndo() throws Exception {
        launch();
        addProfile("Gym", "At the gym");
        tap(settingsButton("Gym", R.id.group_delete));
        assertTrue(profiles().isEmpty());
        assertNull(row("Gym"));

        tap(byText("UNDO"));
        assertEquals(Arrays.asList("Gym"), names(profiles()));
        assertNotNull(row("Gym"));
    }

    @Test
    public void switchProfileOffAndOn() throws Exception {
        launch();
        addProfile("Gym", "At the gym");
        settingsButton("Gym", R.id.group_info); // opening the options reveals the profile's switch
        View toggle = row("Gym").findViewById(R.id.group_switch);
        tap(toggle);
        assertFalse(profiles().get(0).getSwitchEnabled());
        assertEquals("Disabled", ((TextView) row("Gym").findViewById(R.id.status_text)).getText().toString());
        tap(row("Gym").findViewById(R.id.group_switch));
        assertTrue(profiles().get(0).getSwitchEnabled());
    }

    @Test
    public void dragProfileAboveAnother() throws Exception {
        launch();
        addProfile("First", "One");
        addProfile("Second", "Two"); // new profiles go to the top
        assertEquals(Arrays.asList("Second", "First"), names(profiles()));
        tap(byText("PRIORITIZE"));
        drag(row("First").findViewById(R.id.drag_handle), row("Second"));

        assertEquals(Arrays.asList("First", "Second"), names(profiles()));
    }

    @Test
    public void expandProfileAndReadItsInfoAndHelp() throws Exception {
        launch();
        addProfile("Gym", "At the gym", TIME);
        tap(row("Gym")); // a new profile shows expanded: collapse it, then expand it again
        assertNull(byText("At the gym"));
        tap(row("Gym"));
        assertNotNull(byText("At the gym"));
        assertNotNull(byText(profiles().get(0).getTimeString()));

        tap(settingsButton("Gym", R.id.group_info));
        View info = dialogView();
        assertEquals("Gym", ((TextView) info.findViewById(R.id.profile_name)).getText().toString());
        assertNotNull(byText(info, "Replies To Text Messages"));
        assertNotNull(byText(info, "Only During This Time"));
        assertNotNull(byText(info, "To Anyone"));
        tap(byText(info, "LEARN MORE"));
        assertNotNull(dialogView().findViewById(R.id.help_5_text)); // the help dialog follows
    }

    /** Deleting a contact group strips only the profiles that use that group. */
    @Test
    public void deletingAContactGroupClearsOnlyItsProfiles() throws Exception {
        long family = addContactGroup("Family");
        long work = addContactGroup("Work");
        launch();
        HomeActivity home = (HomeActivity) activity;
        commit(withGroup("Kids", family, "Family"));
        commit(withGroup("Office", work, "Work"));
        ContactsDataProvider groups = home.getContactsDataProvider();
        for (int i = 0; i < groups.getCount(); i++) {
            if (groups.getItem(i).getDatabaseId() == family) groups.removeItem(i); // the Contacts screen's delete
        }
        groups.deletePendingContactHelper(); // what the delete snackbar runs when it goes
        settle();

        List<HomeGroupData> saved = profiles();
        assertEquals(Arrays.asList("Office", "Kids"), names(saved));
        assertTrue(saved.get(0).getContactTrigger());
        assertEquals(work, saved.get(0).getContactGroupId());
        assertFalse(saved.get(1).getContactTrigger());
    }

    /** A profile confirmed on the Add screen is saved even if the activity is recreated meanwhile. */
    @Test
    public void confirmedProfileSurvivesRecreation() throws Exception {
        launch();
        tap(byId(R.id.create_profile));
        dismissIntros();
        type(R.id.add_header_edit_name, "Gym");
        type(R.id.edit_reply_message, "At the gym");
        press(byId(R.id.add_confirm_bar_button));
        HomeDataProvider waiting = ((HomeActivity) activity).getHomeDataProvider();
        for (int i = 0; i < 200 && !waiting.getCommitDataPackage(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // until the confirm hands the profile to Home
        }
        activity.recreate(); // e.g. rotated while the Add screen closes
        activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        settle();
        dismissIntros();

        assertEquals(Arrays.asList("Gym"), names(profiles()));
    }

    // ---- shared setup: start the app, make profiles, read the database ----

    private void launch() throws Exception {
        activity = TestApp.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        settle();
        tap(dialogView().findViewById(R.id.changelog_ok_button));
    }

    /** A contact group as the Contacts screen stores it; returns its database id. */
    private long addContactGroup(String name) throws Exception {
        ContactGroupData group = new ContactGroupData();
        group.setName(name);
        group.setPhoneList(new ArrayList<>(Collections.singletonList("5550100")));
        new DbHelper(context).addContactGroupItemHelper(group);
        settleBackground();
        // the app ends the contacts tutorial when its first group is made
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.preference_contacts_tutorial), false).apply();
        return group.getDatabaseId();
    }

    /** Creates a profile on the Add screen: name, message and the trigger rows to switch on. */
    private void addProfile(String name, String message, String... triggers) throws Exception {
        tap(byId(R.id.create_profile));
        dismissIntros();
        type(R.id.add_header_edit_name, name);
        type(R.id.edit_reply_message, message);
        for (String trigger : triggers) {
            tap(groupSwitch(trigger));
        }
        tap(byId(R.id.add_confirm_bar_button));
        dismissIntros();
    }

    private HomeGroupData withGroup(String name, long groupId, String groupName) {
        HomeGroupData profile = new HomeGroupData();
        profile.setProfileName(name);
        profile.setTextMessage("Busy");
        profile.setContactTrigger(true);
        profile.setContactGroupId(groupId);
        profile.setContactGroupName(groupName);
        return profile;
    }

    /** Hands Home a new profile to commit, as the Add screen's confirm does. */
    private void commit(HomeGroupData profile) throws Exception {
        HomeDataProvider provider = ((HomeActivity) activity).getHomeDataProvider();
        provider.setDataPackage(profile, -1);
        provider.setCommitDataPackage(true);
        ((HomeFragment) ((HomeActivity) activity).getFragmentInstance("home")).checkCommitDataPackage(false);
        settle();
        dismissIntros();
    }

    /** The profiles as the database holds them, in list order (rows 0-2 are the list's fixed headers). */
    private List<HomeGroupData> profiles() {
        List<HomeGroupData> rows = new DbHelper(context).populateHomeList();
        return rows.subList(Math.min(3, rows.size()), rows.size());
    }

    private static List<String> names(List<HomeGroupData> profiles) {
        List<String> names = new ArrayList<>();
        for (HomeGroupData profile : profiles) names.add(profile.getProfileName());
        return names;
    }

    // ---- the user's hands: taps, typing, dragging; waiting as the device would ----

    static void settleBackground() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker); // serial: runs once every earlier task has
        marker.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's AsyncTasks and runs the frames (animations, ripples) that follow. */
    private void settle() throws Exception {
        for (int i = 0; i < 2; i++) {
            settleBackground();
            TestApp.run(activity, Duration.ofMillis(600));
        }
    }

    /** A finger down and up at the view's centre, dispatched to its window. */
    static void press(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tap(View v) throws Exception {
        press(v);
        settle();
    }

    /** Holds the view, moves the finger onto the target in small steps and lets go. */
    private void drag(View from, View to) throws Exception {
        int[] a = new int[2], b = new int[2];
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        float x = a[0] + from.getWidth() / 2f, y = a[1] + from.getHeight() / 2f, toY = b[1] + 4;
        View root = from.getRootView();
        ShadowChoreographer.setPaused(true); // frames at the display's pace: the drag scrolls every frame
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            TestApp.run(activity, Duration.ofMillis(32));
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 20, 0));
        }
        TestApp.run(activity, Duration.ofMillis(200));
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        settle();
    }

    private void type(int id, String text) {
        ((EditText) byId(id)).setText(text);
    }

    private void setTime(int button, int hour, int minute) throws Exception {
        tap(byId(button));
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).hour(hour).minute(minute); // the clock face
        tap(byText(dialogView(), "OK"));
    }

    /** Taps away each showcase the app lays over the screen, as a user reading them would. */
    private void dismissIntros() throws Exception {
        View intro;
        while ((intro = find(activity.getWindow().getDecorView(), v -> v instanceof MaterialIntroView)) != null) {
            tap(intro);
        }
    }

    // ---- finding what is on screen ----

    private View byId(int id) {
        View v = activity.findViewById(id);
        assertNotNull(v);
        return v;
    }

    private View byText(String text) {
        return byText(activity.getWindow().getDecorView(), text);
    }

    static View byText(View root, String text) {
        return find(root, v -> v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** The on/off switch of the Add screen's trigger row with this title. */
    private View groupSwitch(String title) {
        return ((View) byText(title).getParent()).findViewById(R.id.add_group_switch);
    }

    /** The Home list's row of the profile with this name. */
    private View row(String name) {
        RecyclerView list = (RecyclerView) byId(R.id.home_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (item.findViewById(R.id.drag_handle) != null && byText(item, name) != null) return item;
        }
        return null;
    }

    /** Expands the profile if needed, opens its options panel and returns one of its buttons. */
    private View settingsButton(String name, int button) throws Exception {
        RecyclerView list = (RecyclerView) byId(R.id.home_recycler_view);
        View next = list.getChildAt(list.indexOfChild(row(name)) + 1);
        if (next == null || next.findViewById(R.id.group_settings) == null) {
            tap(row(name));
            next = list.getChildAt(list.indexOfChild(row(name)) + 1);
        }
        tap(next);
        return next.findViewById(button);
    }
}
