/*
 * Drives the app's contact-group screens under Robolectric and checks the results in its SQLite
 * database. setUp launches the app with a test contacts provider and READ_CONTACTS granted, then
 * opens the Contacts screen. Each test builds groups and profiles only through UI helpers that tap
 * views, run the picker and fill in dialogs; rows() then reads the tables directly. All AsyncTasks
 * run on one static executor whose PENDING counter settle() polls while it runs frames. Every
 * helper ends in settle(), so the next step sees the database writes and UI updates of the one
 * before.
 */
package com.caltatix.android.textassured.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.TestApp;
import com.caltatix.android.textassured.home.HomeActivity;
import com.kyleduo.switchbutton.SwitchButton;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.rey.material.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Contact groups made with the picker, managed, and chosen for a profile. */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupsTest {

    /** The device's contacts: id, name, number, account. */
    private static final Object[][] PEOPLE = {
            {11L, "Ann Lee", "5550001", "ann@work"},
            {12L, "Bob Ray", "5550002", "bob@home"},
    };

    /**
     * One row per group, ordered by id, such as "1|[11,12]|[\"5550001\",\"5550002\"]|Family" after
     * both people are picked.
     */
    private static final String GROUPS = "SELECT db_contact_id, db_contact_contacts, db_contact_phones, "
            + "db_contact_group_name FROM db_contact_table_name ORDER BY db_contact_id";
    /**
     * Gives the contact trigger flag (1 on, 0 off) and group id of the profile that
     * profileOfFamily creates.
     */
    private static final String PROFILE_GROUP = "SELECT db_home_contact_trigger, db_home_contact_group_id"
            + " FROM db_home_table_name WHERE db_home_text_message = 'Driving, call you later'";

    /** AsyncTasks run one at a time, as on a device, on a thread whose pending work settle() can see. */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    /**
     * Counts AsyncTasks handed to SERIAL but not yet finished.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();

    /** Answers the picker's two queries: phones (Phone.CONTENT_URI) and accounts (RawContacts). */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // RawContacts queries look up one contact by id; phone queries return every person.
            boolean raw = uri.equals(ContactsContract.RawContacts.CONTENT_URI);
            // Any other URI gets no cursor.
            if (!raw && !uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] person : PEOPLE) {
                // For RawContacts, args[0] holds the contact id as text, so "11" matches only the
                // first person.
                if (raw && !String.valueOf(person[0]).equals(args[0])) continue;
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    switch (column) {
                        case "contact_id": row.add(person[0]); break;
                        case "display_name": row.add(person[1]); break;
                        case "data1": row.add(person[2]); break;
                        case "account_name": row.add(person[3]); break;
                        // Columns not listed get filler text built from the column name and id,
                        // such as "lookup11".
                        default: row.add(column + person[0]);
                    }
                }
            }
            return cursor;
        }

        /**
         * Returning true lets the provider register.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Context app;
    /**
     * Reassigned when the activity is recreated, so the helpers always work on the live instance.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        home = startWithContacts();
        // Every test starts on the Contacts screen with no groups.
        nav(home, R.id.nav_contacts);
    }

    @Test
    public void createGroupThroughPicker() throws Exception {
        // Rows 0 and 1 are both people, so the group holds ids 11 and 12.
        createGroup(home, "Family", 0, 1);
        assertEquals(Arrays.asList("1|[11,12]|[\"5550001\",\"5550002\"]|Family"), rows(GROUPS));
    }

    /** READ_CONTACTS granted after the screen was recreated (e.g. rotated) still opens the picker. */
    @Test
    public void pickerOpensWhenPermissionIsGrantedAfterRecreation() throws Exception {
        // With the permission denied, the tutorial button asks for it; Robolectric records that
        // request as a started activity, whose request code is kept for the answer below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        tap(home, home.findViewById(R.id.contacts_tutorial_button));
        int requestCode = shadowOf(home).getNextStartedActivityForResult().requestCode; // the permission request
        home.recreate(); // e.g. rotated while the permission dialog shows
        shadowOf(Looper.getMainLooper()).idle();
        // recreate builds a new HomeActivity, so the resumed instance is looked up again; the old
        // reference would receive nothing.
        home = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                .filter(a -> a instanceof HomeActivity).findFirst().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant goes to the new instance with the code that was captured before recreation.
        home.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Only row 0 is picked, hence [11] alone.
        pick(home, 0);
        name(home, "Family");
        assertEquals(Arrays.asList("1|[11]|[\"5550001\"]|Family"), rows(GROUPS));
    }

    @Test
    public void manageGroups() throws Exception {
        createGroup(home, "Family", 0, 1);
        menu(home, 0, R.id.item_edit);
        pick(home, 1); // the picker opens with both ticked: untick Bob
        assertEquals(Arrays.asList("1|[11]|[\"5550001\"]|Family"), rows(GROUPS));
        menu(home, 0, R.id.item_rename);
        name(home, "Kin");
        menu(home, 0, R.id.item_copy);
        // The copy gets the next id with " - Copy" appended, and the original stays as id 1.
        assertEquals(Arrays.asList("1|[11]|[\"5550001\"]|Kin", "2|[11]|[\"5550001\"]|Kin - Copy"), rows(GROUPS));
        menu(home, 0, R.id.item_delete); // not in use: gone at once, with UNDO
        assertEquals(1, rows(GROUPS).size());
        // Undo puts the deleted row back in the database.
        clickText(home, app.getString(R.string.snack_bar_action_undo));
        assertEquals(2, rows(GROUPS).size());
    }

    @Test
    public void groupChosenInAddIsSavedOnProfile() throws Exception {
        profileOfFamily();
        // "1|1" means the profile's contact trigger is on and it points at group 1.
        assertEquals(Arrays.asList("1|1"), rows(PROFILE_GROUP));

        nav(home, R.id.nav_contacts);
        menu(home, 0, R.id.item_delete);
        // Deleting a group that a profile uses asks first, and the row stays until confirmed.
        assertEquals(1, rows(GROUPS).size()); // in use: a warning first
        tap(home, ShadowDialog.getLatestDialog().findViewById(R.id.delete_button));
        // Confirming removes the row right away, before any snackbar ends.
        assertEquals(0, rows(GROUPS).size());
    }

    @Test
    public void undoneDeleteKeepsWhatPointedAtTheGroup() throws Exception {
        profileOfFamily();
        String blacklist = app.getString(R.string.preference_rule_blacklist);
        // The blacklist preference now also points at group 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(blacklist, 1).apply();
        nav(home, R.id.nav_contacts);
        createGroup(home, "Work", 0); // Work goes on top, Family is row 1
        menu(home, 1, R.id.item_delete);
        tap(home, ShadowDialog.getLatestDialog().findViewById(R.id.delete_button));
        clickText(home, app.getString(R.string.snack_bar_action_undo));
        // Undo restores Family with its old id, 1, so anything holding that id still matches.
        assertEquals(Arrays.asList("1|[11,12]|[\"5550001\",\"5550002\"]|Family", "2|[11]|[\"5550001\"]|Work"),
                rows(GROUPS));
        assertEquals(Arrays.asList("1|1"), rows(PROFILE_GROUP));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getLong(blacklist, -1));

        menu(home, 1, R.id.item_delete);
        tap(home, ShadowDialog.getLatestDialog().findViewById(R.id.delete_button));
        TestApp.run(home, Duration.ofSeconds(4)); // the snackbar times out: the delete stands
        settle(home);
        assertTrue(rows(PROFILE_GROUP).get(0).startsWith("0|")); // the profile's contact trigger is off
        // The default of 1 makes this check prove that -1 was written, not that the key is gone.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getLong(blacklist, 1));
    }

    @Test
    public void deletedGroupTurnsOffOnlyTheProfilesThatUseIt() throws Exception {
        // Work is created first and gets id 1; Family later gets id 2.
        createGroup(home, "Work", 0);
        profileOfTopGroup("In a meeting");
        nav(home, R.id.nav_contacts);
        profileOfFamily(); // Family goes on top, Work is row 1
        nav(home, R.id.nav_contacts);
        menu(home, 1, R.id.item_delete);
        tap(home, ShadowDialog.getLatestDialog().findViewById(R.id.delete_button));
        TestApp.run(home, Duration.ofSeconds(4)); // the snackbar times out: the delete stands
        settle(home);
        // "1|2" is the Family profile, still on and still on group 2, after Work (id 1) was
        // deleted.
        assertEquals(Arrays.asList("1|2"), rows(PROFILE_GROUP)); // Family's profile keeps its trigger
    }

    /** Makes group Family, then a profile on the Add screen that replies only to it. */
    private void profileOfFamily() throws Exception {
        createGroup(home, "Family", 0, 1);
        profileOfTopGroup("Driving, call you later");
    }

    /** Makes a profile on the Add screen that replies only to the top contact group. */
    private void profileOfTopGroup(String message) throws Exception {
        // a user who has been through the Add screen's tutorial
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.preference_add_tutorial_level), 4).apply();
        // Home holds the create-profile button that opens the Add screen.
        nav(home, R.id.nav_home);
        tap(home, home.findViewById(R.id.create_profile));
        RecyclerView add = home.findViewById(R.id.add_recycler_view);
        tap(home, findAll(add, SwitchButton.class).get(0)); // the contacts trigger
        tap(home, add.findViewById(R.id.choose_contacts_button));
        // The chooser lists the contact groups, and the top one is tapped.
        tapGroup(home, 0);
        ((EditText) add.findViewById(R.id.edit_reply_message)).setText(message);
        // Confirming saves the profile along with the chosen group.
        tap(home, home.findViewById(R.id.add_confirm_bar_button));
    }

    /** Starts the app with READ_CONTACTS granted and PEOPLE in the contacts provider; closes the changelog. */
    public static Activity startWithContacts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Counting before the hand-off means PENDING is never 0 while a task is still queued; the
        // finally block also lowers it when a task throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            PENDING.incrementAndGet();
            SERIAL.execute(() -> {
                try {
                    task.run();
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        });
        // Registers Contacts under the contacts authority, so the picker's ContactsContract
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity home = TestApp.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Only the newest dialog is dismissed, and only when one exists.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        return home;
    }

    public static void nav(Activity home, int item) throws InterruptedException {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The navigation action may load data in the background, so the helper settles before
        // returning.
        settle(home);
    }

    public static void tap(Activity home, View view) throws InterruptedException {
        view.performClick();
        settle(home);
    }

    /** Taps a group row in the Contacts screen (the top one when both are there). */
    public static void tapGroup(Activity home, int position) throws InterruptedException {
        // A contacts list inside top_coordinator_layout is the chooser shown over the screen;
        // findViewById returns null when there is none.
        View top = home.findViewById(R.id.top_coordinator_layout).findViewById(R.id.contacts_recycler_view);
        RecyclerView list = top != null ? (RecyclerView) top : home.findViewById(R.id.contacts_recycler_view);
        // findViewHolderForAdapterPosition returns a holder only for rows that are laid out, so
        // the position must be on screen.
        tap(home, list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container));
    }

    /** In the Contacts screen: taps create (the tutorial button at first, then the FAB), picks the rows, names the group. */
    public static void createGroup(Activity home, String name, int... rows) throws Exception {
        View tutorial = home.findViewById(R.id.contacts_tutorial_button);
        // Whichever of the two is shown gets tapped, so this works both with and without groups.
        tap(home, tutorial.isShown() ? tutorial : home.findViewById(R.id.fab_add_contacts));
        pick(home, rows);
        name(home, name);
    }

    /** Runs the picker the Contacts screen started, taps the given rows and OK, and hands its result back. */
    private static void pick(Activity home, int... rows) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The picker is built from the intent the Contacts screen started, so it sees the same
        // extras, such as the members already in the group.
        Activity picker = Robolectric.buildActivity(ContactPickerActivity.class, started.intent).setup().get();
        settle(picker);
        ListView list = findAll(picker.getWindow().getDecorView(), ListView.class).get(0);
        // Each item click toggles a row's tick.
        for (int row : rows) shadowOf(list).performItemClick(row);
        clickText(picker, picker.getString(android.R.string.ok));
        // the picker covered the Contacts screen: it is paused while the result comes back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // receiveResult calls onActivityResult with the picker's code and data between the pause
        // and the resume, in the order Android uses.
        shadowOf(home).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        settle(home);
    }

    private static void name(Activity home, String name) throws InterruptedException {
        // The naming dialog opened by the picker's result is the newest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(name);
        tap(home, dialog.findViewById(R.id.dialog_ok_button));
    }

    /** Taps the overflow button of a group row, then the item of the popup menu. */
    public static void menu(Activity home, int position, int itemId) throws InterruptedException {
        RecyclerView list = home.findViewById(R.id.contacts_recycler_view);
        tap(home, list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contact_overflow_button));
        // The popup menu is a separate window, not under the activity's decor view, so the private
        // list of all window views is read; the last entry is the newest window.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView popup = findAll(windows.get(windows.size() - 1), ListView.class).get(0);
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            // The popup's adapter items are MenuItems, so the match is made by id, not by title.
            if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(popup).performItemClick(i);
                settle(home);
                return;
            }
        }
        // A missing id fails the test instead of tapping the wrong item.
        throw new AssertionError("no menu item " + itemId);
    }

    /** Runs frames until the AsyncTasks have finished and their results reached the main thread. */
    public static void settle(Activity activity) throws InterruptedException {
        // Each round runs 50 ms of frames (t = 0, 16, 32 and 48, so four 16 ms frames and 64 ms of
        // clock), then waits 10 ms of real time for the background thread; after 400 rounds it
        // gives up.
        for (int i = 0; i < 400; i++) {
            TestApp.run(activity, Duration.ofMillis(50));
            if (PENDING.get() == 0) {
                // Idling delivers the tasks' results to the main thread, which may start new
                // tasks, so PENDING is checked again.
                shadowOf(Looper.getMainLooper()).idle();
                if (PENDING.get() == 0) return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("background work still running");
    }

    /** The rows of an SQL query on the app's database, columns joined by "|". */
    public static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // The database is opened read-only on every call, so each query sees what the app has
        // committed so far.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("HomeGroups.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // A null column comes out as the text "null" through StringBuilder.append.
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        db.close();
        return rows;
    }

    public static void clickText(Activity activity, String text) throws InterruptedException {
        for (Button button : findAll(activity.getWindow().getDecorView(), Button.class)) {
            // The first shown button in depth-first order whose text matches is tapped.
            if (text.contentEquals(button.getText()) && button.isShown()) {
                tap(activity, button);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The search includes root and goes depth first, in child order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(findAll(group.getChildAt(i), type));
        }
        return found;
    }
}
