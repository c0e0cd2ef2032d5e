/*
 * Checks the Settings screen with the contact-group helpers from ContactGroupsTest. Without
 * premium the screen has no reply-signature preference, and a changed setting is written to the
 * default SharedPreferences. With the one-day trial set the premium screen appears, and its
 * special reply dialogs store a group, message and switch for each slot. The group test first
 * creates and deletes a group so that a group's database id differs from its place in the list,
 * which shows which of the two the dialog stores. Preferences are reached through the fragment's
 * RecyclerView, so each one is scrolled into view before its row is tapped.
 */
package com.caltatix.android.textassured.settings;

import static com.caltatix.android.textassured.contacts.ContactGroupsTest.clickText;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.createGroup;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.menu;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.nav;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.rows;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.settle;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.startWithContacts;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.tap;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.tapGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.TestApp;
import com.rey.material.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The Settings screen and the special reply groups. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application context used to build preference keys from string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void freeSettingsOpenAndAChangedSettingIsWritten() throws Exception {
        Activity home = startWithContacts();
        nav(home, R.id.nav_settings);
        // The reply-signature preference is only added on the premium screen, so finding none
        // shows that the free screen was inflated.
        assertNull(settings(home).findPreference(app.getString(R.string.preference_reply_signature))); // free screen
        // Tapping the row flips the checkbox preference. The read below falls back to false, so it
        // only passes once true has been written.
        tapPreference(home, R.string.preference_known_contacts_only);
        assertTrue(prefs.getBoolean(app.getString(R.string.preference_known_contacts_only), false));
    }

    /** Also: the chosen group's database id is stored, and the button clears a chosen group. */
    @Test
    public void specialReplyGroupIsSavedForItsSlot() throws Exception {
        // the one-day trial, as the Premium dialog's "Start Free Trial" writes it
        prefs.edit().putLong(app.getString(R.string.preference_day_trial), System.currentTimeMillis() + 86400000L).apply();
        Activity home = startWithContacts();
        nav(home, R.id.nav_contacts);
        // "Old" is created and deleted here so that the ids of the groups created next are offset
        // from their list positions.
        createGroup(home, "Old", 0);
        menu(home, 0, R.id.item_delete);
        TestApp.run(home, Duration.ofSeconds(4)); // the snackbar times out: the delete stands
        createGroup(home, "Family", 0); // database id 1, list id 2
        createGroup(home, "Work", 1); // listed above Family
        // The id is read straight from the table, so the later assertions do not depend on how the
        // UI numbers its rows.
        long databaseId = Long.parseLong(rows("SELECT db_contact_id FROM db_contact_table_name"
                + " WHERE db_contact_group_name = 'Family'").get(0));
        assertEquals(1, databaseId);

        nav(home, R.id.nav_settings);
        // The trial written above makes premium active, so this time the signature preference is
        // present.
        assertNotNull(settings(home).findPreference(app.getString(R.string.preference_reply_signature))); // premium screen
        Dialog dialog = tapPreference(home, R.string.preference_rule_special_1);
        tap(home, dialog.findViewById(R.id.special_switch));
        ((EditText) dialog.findViewById(R.id.dialog_special_edit_text)).setText("In a meeting");
        // With no group chosen yet, this button opens the group picker.
        tap(home, dialog.findViewById(R.id.special_choose_contacts_button)); // none chosen: pick one
        // Position 1 is Family, because Work was created to list above it.
        tapGroup(home, 1);
        tap(home, ShadowDialog.getLatestDialog().findViewById(R.id.special_dialog_ok_button));
        // Slot 1 is read back from preferences, so these values must have been stored when OK was
        // tapped.
        SpecialReplyGroup saved = new SpecialReplyGroup(app, prefs, 1);
        assertEquals(databaseId, saved.getContactGroupId());
        assertEquals("Family", saved.getContactName());
        assertEquals("In a meeting", saved.getMessage());
        assertTrue(saved.isEnabled());

        dialog = tapPreference(home, R.string.preference_rule_special_1);
        // With a group already chosen, the same button clears it and the label goes back to
        // "SELECT CONTACTS".
        tap(home, dialog.findViewById(R.id.special_choose_contacts_button)); // chosen: clear it
        assertEquals("SELECT CONTACTS", ((TextView) dialog.findViewById(R.id.special_contact_group_name)).getText().toString());
        tap(home, dialog.findViewById(R.id.special_dialog_cancel_button));
        // Cancel throws away the cleared choice, so the stored group id is unchanged.
        assertEquals(databaseId, new SpecialReplyGroup(app, prefs, 1).getContactGroupId());

        // a group of another id (Work, 2) is cleared the same way
        dialog = tapPreference(home, R.string.preference_rule_special_2);
        tap(home, dialog.findViewById(R.id.special_choose_contacts_button));
        // Position 0 is Work, so slot 2 checks clearing for a group other than Family.
        tapGroup(home, 0);
        // After a group is picked, the special dialog is taken again as the latest dialog, as in
        // the slot-1 save step above.
        dialog = ShadowDialog.getLatestDialog();
        tap(home, dialog.findViewById(R.id.special_choose_contacts_button));
        assertEquals("SELECT CONTACTS", ((TextView) dialog.findViewById(R.id.special_contact_group_name)).getText().toString());
    }

    private static SettingsFragment settings(Activity home) {
        // Settings is shown as a fragment found under this tag. The cast gives null if it is not
        // shown.
        return (SettingsFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("fragment settings");
    }

    /** Scrolls the preference list to the preference and taps its row; returns the latest dialog. */
    private Dialog tapPreference(Activity home, int keyId) throws InterruptedException {
        RecyclerView list = settings(home).getListView();
        // The adapter maps a preference key to its row position in the list.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(app.getString(keyId));
        // A RecyclerView only creates view holders for rows it has laid out. A row that was
        // scrolled off would return a null holder, so the list is scrolled and settled before the
        // lookup.
        list.scrollToPosition(position);
        settle(home);
        tap(home, list.findViewHolderForAdapterPosition(position).itemView);
        return ShadowDialog.getLatestDialog();
    }
}
