/*
 * Runs SmsService under Robolectric, using the ServiceTestSupport helpers for faked telephony,
 * profiles, contacts, broadcasts and the history table. Most tests store a profile at position 3,
 * start the service, deliver an SMS, MMS or phone-state broadcast to it, and then check the last
 * reply sent and the rows in history. Other tests check the home switch starting and stopping the
 * service, the reply cooldown, which SIM the reply uses, how send results update the history rows,
 * and the ringer changing while the service runs. Telephony is set up before each test and the
 * started services are destroyed after it.
 */
package com.caltatix.android.textassured.sms;

import static com.caltatix.android.textassured.sms.ServiceTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.TestApp;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.home.Constants;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The service on and off, replies to texts, MMS and missed calls, and their sent state. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.caltatix.android.textassured.sms") // the service's clock is Robolectric's
public class ReplyServiceTest {
    /**
     * Two fake senders. Only ANN is put in the Family group, and the missed-call test lets BOB's
     * call be answered.
     */
    private static final String ANN = "+15550001111";
    private static final String BOB = "+15550002222";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    /**
     * This profile's message is "Busy now", and every expected reply is built from it.
     */
    private final HomeGroupData profile = profile("Driving", "Busy now");
    /**
     * A reply is the profile message, a newline, then the default signature.
     */
    private final String reply = "Busy now\n" + app().getString(R.string.default_signature);

    @Before
    public void setUp() {
        // Fresh fake telephony for each test, so sent messages and phone state from one test do
        // not carry over.
        setUpTelephony();
    }

    @After
    public void tearDown() {
        destroyServices();
    }

    @Test
    public void homeSwitchTurnsTheServiceOnAndOff() throws Exception {
        // Position 3 is the profile the switch activates, and it is checked below as the stored
        // active position.
        addProfile(profile, 3);
        Activity home = TestApp.start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        SwitchButton toggle = home.findViewById(R.id.main_switch);
        TextView status = home.findViewById(R.id.home_status_title);

        toggle.performClick();
        // The switch only requests the service start. Delivering the recorded intent creates the
        // service, and the controller is kept so the stop intent goes to the same instance.
        ServiceController<SmsService> service = deliver(null, shadowOf(app()).getNextStartedService());
        TestApp.run(home, Duration.ofMillis(300));
        // The default of -1 makes this pass only if 3 was actually stored.
        assertEquals(3, prefs.getInt(app().getString(R.string.preference_active_position), -1));
        assertTrue(toggle.isChecked());
        assertEquals("Driving", status.getText().toString());

        toggle.performClick();
        deliver(service, shadowOf(app()).getNextStartedService());
        TestApp.run(home, Duration.ofMillis(300));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The default is 3 here, so the assertion needs -1 to have been written, not just the key
        // removed.
        assertEquals(-1, prefs.getInt(app().getString(R.string.preference_active_position), 3));
        assertFalse(toggle.isChecked());
        assertEquals("Tap Here To Turn On", status.getText().toString());
    }

    @Test
    public void textGetsOneReplyAndOneHistoryRow() {
        SmsService service = started();
        receive(smsReceived(ANN, "Where are you?"), service);
        // lastReply gives the destination and the text of the last message sent.
        assertArrayEquals(new String[]{ANN, reply}, lastReply());
        List<ContentValues> rows = history();
        assertEquals(1, rows.size());
        assertEquals(ANN, rows.get(0).getAsString("db_history_phones"));
        assertEquals(reply, rows.get(0).getAsString("db_history_message"));
        assertEquals("SMS", rows.get(0).getAsString("db_history_replied_to"));
    }

    @Test
    public void onlyTheProfilesContactsGetReplies() {
        Map<String, Long> phone = contacts();
        phone.put(ANN, 11L);
        phone.put(BOB, 12L);
        profile.setContactTrigger(true);
        profile.setContactWhitelist(true);
        // With contact trigger and whitelist on, only the group's contacts get replies. The group
        // holds contact 11, which is ANN.
        profile.setContactGroupId(addContactGroup("Family", 11L));
        SmsService service = started();
        receive(smsReceived(BOB, "Hi"), service);
        // BOB is id 12 and not in Family, so he gets no reply.
        assertNull(lastReply());
        receive(smsReceived(ANN, "Hi"), service);
        assertEquals(ANN, lastReply()[0]);
        // BOB's ignored text adds no history row, so there is still only ANN's.
        assertEquals(1, history().size());
    }

    @Test
    public void secondTextInsideTheCooldownGetsNoReply() {
        SmsService service = started();
        receive(smsReceived(ANN, "One"), service);
        // Clears the sent replies so that a null below belongs to the second text alone.
        clearReplies();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        receive(smsReceived(ANN, "Two"), service);
        assertNull(lastReply());
        assertEquals(1, history().size());
        // In total 1 + 5 = 6 minutes have passed since the first reply, which is past the
        // cooldown, so the third text is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // the default cooldown is 5 minutes
        receive(smsReceived(ANN, "Three"), service);
        assertEquals(ANN, lastReply()[0]);
        assertEquals(2, history().size());
    }

    @Test
    public void mmsGetsAReply() {
        SmsService service = started();
        receive(mmsReceived(ANN), service);
        assertArrayEquals(new String[]{ANN, reply}, lastReply());
        assertEquals("MMS", history().get(0).getAsString("db_history_replied_to"));
    }

    @Test
    public void missedCallGetsAReplyAnAnsweredOneNone() {
        SmsService service = started();
        receive(phoneState(TelephonyManager.EXTRA_STATE_RINGING, BOB), service);
        // OFFHOOK means BOB's call was answered, so returning to IDLE sends no reply.
        receive(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null), service);
        receive(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null), service);
        assertNull(lastReply());
        receive(phoneState(TelephonyManager.EXTRA_STATE_RINGING, ANN), service);
        // Going from RINGING straight to IDLE is a missed call, and ANN gets the reply.
        receive(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null), service);
        assertArrayEquals(new String[]{ANN, reply}, lastReply());
        assertEquals("a Call", history().get(0).getAsString("db_history_replied_to"));
    }

    /** Dual SIM on "the SIM it came in on", the slot in an extra of another name, as a number or as text. */
    @Test
    public void replyGoesOutOnTheSimTheTextCameInOn() {
        prefs.edit().putString(app().getString(R.string.preference_dual_sim_selection), "-1").commit();
        // Subscription 7 sits in SIM slot 1, so a text that arrived on slot 1 must be answered
        // through subscription 7's SmsManager.
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());
        ShadowSmsManager second = shadowOf(SmsManager.getSmsManagerForSubscriptionId(7));
        SmsService service = started();
        // The slot is first given as an int extra and then, below, as the string "1". Both must
        // reach the same SIM.
        receive(smsReceived(ANN, "Hi").putExtra("sim_id", 1), service);
        assertEquals(ANN, second.getLastSentMultipartTextMessageParams().getDestinationAddress());
        receive(smsReceived(BOB, "Hi").putExtra("sim_id", "1"), service);
        assertEquals(BOB, second.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void sentResultMarksTheRowSentAndAFailureFailed() {
        SmsService service = started();
        receive(smsReceived(ANN, "One"), service);
        // Until a send result arrives, the time-sent column holds the SENDING code instead of a
        // time.
        assertEquals(Constants.MESSAGE_RESULT_CODES.SENDING, (long) history().get(0).getAsLong("db_history_time_sent"));
        sendResult(Activity.RESULT_OK, service);
        assertTrue(history().get(0).getAsLong("db_history_time_sent") > 0);

        receive(smsReceived(BOB, "Two"), service);
        // The failure result marks only the newest row, BOB's, and ANN's sent time is left as it
        // was.
        sendResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE, service);
        assertEquals(Constants.MESSAGE_RESULT_CODES.CONNECTION_ERROR, (long) history().get(1).getAsLong("db_history_time_sent"));
        assertTrue(history().get(0).getAsLong("db_history_time_sent") > 0);
    }

    @Test
    public void sentReceiversTellTheirListenerWhetherTheReplyWasSent() {
        List<Boolean> told = new ArrayList<>();
        SmsSentReceiver sms = new SmsSentReceiver();
        sms.setSmsSentListener((threadId, sent) -> told.add(sent));
        MmsSentReceiver mms = new MmsSentReceiver();
        mms.setMmsSentListener((threadId, success) -> told.add(success));
        // Each code goes to both receivers, so the expected order is SMS sent, MMS sent, SMS
        // failed, MMS failed.
        for (int code : new int[]{Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE}) {
            sms.onMessageStatusUpdated(app(), new Intent(), code);
            mms.onMessageStatusUpdated(app(), new Intent(), code);
        }
        assertEquals(Arrays.asList(true, true, false, false), told);
    }

    @Test
    public void silentModeSilencesTheRingerWhileTheServiceRuns() {
        // The trial makes premium active, and vibrate mode makes the service switch the ringer to
        // vibrate instead of silent.
        prefs.edit().putLong(app().getString(R.string.preference_day_trial), System.currentTimeMillis() + 86400000L)
                .putBoolean(app().getString(R.string.preference_silent_mode), true)
                .putBoolean(app().getString(R.string.preference_vibrate_mode), true).commit();
        // Granting notification-policy access lets the service change the ringer mode.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        addProfile(profile, 3);
        ServiceController<SmsService> service = startService();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Stopping the service puts the ringer back to the normal mode it had before.
        deliver(service, stopIntent());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /**
     * Adds the shared profile at position 3, starts the service, and returns the service instance
     * so broadcasts can be delivered to it.
     */
    private SmsService started() {
        addProfile(profile, 3);
        return startService().get();
    }
}
