/*
 * Drives the history screen under Robolectric, with replies from Ann and Bob stored before the app
 * starts. The tests check three things: a reply added while the screen is open is listed first,
 * and a swiped row leaves the table at once and comes back with UNDO. They also check that the
 * tutorial card at row 0 leaves with no snackbar and turns its preference off. shownNames reads
 * what is on screen, while NAMES reads the table.
 */
package com.caltatix.android.textassured.history;

import static com.caltatix.android.textassured.contacts.ContactGroupsTest.clickText;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.findAll;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.nav;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.rows;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.settle;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.startWithContacts;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.TestApp;
import com.caltatix.android.textassured.common.data.HistoryGroupData;
import com.caltatix.android.textassured.database.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The reply history, deleting rows with UNDO, and the history tutorial card. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Sorted by name, so that table checks do not depend on insertion order.
     */
    private static final String NAMES = "SELECT db_history_name FROM db_history_table_name ORDER BY db_history_name";

    private Context app;
    private Activity home;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DbHelper db = new DbHelper(app);
        db.addHistoryItemHelper(reply("Ann", "Driving, call you later"), null);
        db.addHistoryItemHelper(reply("Bob", "In a meeting"), null);
        while (rows(NAMES).size() < 2) Thread.sleep(10);
        home = startWithContacts(); // settle() then sees the background work
        nav(home, R.id.nav_history);
        list = home.findViewById(R.id.history_recycler_view);
    }

    @Test
    public void historyListsRepliesNewestFirst() throws Exception {
        // a reply sent while the screen is open (the reply service adds it the same way)
        new DbHelper(home).addHistoryItemHelper(reply("Cara", "Back soon"), LocalBroadcastManager.getInstance(home));
        // Settled twice, so that work queued during the first pass is drained as well.
        settle(home);
        settle(home);
        // shownNames skips the tutorial card, so list child 0 is the card, child 1 is Cara and
        // child 2 is Bob.
        assertEquals(Arrays.asList("Cara", "Bob", "Ann"), shownNames());
        assertEquals("In a meeting", text(list.getChildAt(2), R.id.history_sender_message));
    }

    @Test
    public void swipedRowIsDeletedWithUndo() throws Exception {
        swipe(1); // Bob: the tutorial card is row 0
        assertEquals(Arrays.asList("Ann"), shownNames());
        // The row is gone from the table before the snackbar closes, and UNDO below writes it
        // back.
        assertEquals(Arrays.asList("Ann"), rows(NAMES));
        clickText(home, app.getString(R.string.snack_bar_action_undo));
        assertEquals(Arrays.asList("Bob", "Ann"), shownNames());
        assertEquals(Arrays.asList("Ann", "Bob"), rows(NAMES));

        swipe(2); // Ann
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the snackbar times out
        settle(home);
        assertTrue(findAll(home.getWindow().getDecorView(), Snackbar.SnackbarLayout.class).isEmpty());
        // With the card at 0 and Bob at 1, Ann was at 2. Once the snackbar times out, her deletion
        // stays and no snackbar remains.
        assertEquals(Arrays.asList("Bob"), rows(NAMES));
    }

    @Test
    public void tutorialCardLeavesWithoutUndo() throws Exception {
        View card = list.getChildAt(0);
        tap(home, card.findViewById(R.id.yes_button));
        // Answering yes turns the card's right button into FEEDBACK, which opens a chooser.
        assertEquals("FEEDBACK", text(card, R.id.right_button));
        tap(home, card.findViewById(R.id.right_button));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        assertEquals(Arrays.asList("Bob", "Ann"), shownNames());
        // Only the two reply rows remain, so the card has left the adapter and not just the
        // screen.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(findAll(home.getWindow().getDecorView(), Snackbar.SnackbarLayout.class).isEmpty());
        // Reading with a default of true makes a missing preference fail as well.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.preference_history_tutorial), true));
    }

    private static HistoryGroupData reply(String name, String message) {
        HistoryGroupData data = new HistoryGroupData();
        data.setSenderName(name);
        data.setMessageSent(message);
        data.setSentTime(System.currentTimeMillis());
        return data;
    }

    /** Drags a row to the right with plain touch events, as a finger does. */
    private void swipe(int position) throws InterruptedException {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The touch starts 20 px from the left edge, at the row's vertical middle.
        float x = 20, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each add 60 px and reach x = 620 at 100 ms. The up event follows
        // at 110 ms at the same x.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x + 60 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + 600, y, 0));
        TestApp.run(home, Duration.ofSeconds(1));
        settle(home);
    }

    /** The sender names of the rows on screen, top to bottom. */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.history_sender_name);
            // Children without a sender-name view, such as the tutorial card, add nothing. Only
            // children that are laid out are seen.
            if (name != null) names.add(((TextView) name).getText().toString());
        }
        return names;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
