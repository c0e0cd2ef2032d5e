/*
 * Drives the app's launch activity under Robolectric to check the Premium drawer item end to end.
 * Each test opens Premium from the navigation drawer through the same steps: close the changelog
 * dialog, open the drawer, dismiss the tutorial overlays, accept the trial warning. It then checks
 * the feature list, the one-day trial, or a purchase through the billing TestStore. The `activity`
 * field is set when the drawer is opened, and `tap` needs it to run the UI afterwards, so a test
 * must open Premium before it taps anything. TestStore is emptied after each test, so a product
 * sold in one test is gone in the next.
 */
package com.caltatix.android.textassured.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.TestStore;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.TestApp;
import com.caltatix.android.textassured.home.Utils;

import co.mobiwise.materialintro.view.MaterialIntroView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The Premium drawer item, its trial warning, the one-day trial and GET PREMIUM through billing. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * Product id that paidPurchaseSetsPremiumPurchased puts on sale in TestStore before it opens
     * the Premium dialog.
     */
    private static final String SKU = "com.caltatix.android.textassured.premium1";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private Activity activity;

    @After
    public void emptyStore() {
        // Without this, the SKU sold by the paid test would still be on sale in the unpaid test,
        // which expects no product to buy.
        TestStore.clear();
    }

    @Test
    public void premiumItemShowsTrialWarningThenFeatureList() throws Exception {
        Dialog warning = openPremiumFromDrawer();
        assertEquals(context.getString(R.string.premium_day_trail_warning),
                text(warning.findViewById(R.id.warning_text)));
        View ok = warning.findViewById(R.id.premium_warning_ok_button);
        // The OK button stays disabled until the checkbox is ticked, and tap asserts enabled, so
        // the checkbox has to be tapped first.
        assertFalse(ok.isEnabled());
        tap(warning.findViewById(R.id.premium_warning_checkbox_button));
        tap(ok);

        // OK replaces the warning with the Premium dialog, so the newest dialog is now the feature
        // list.
        Dialog premium = ShadowDialog.getLatestDialog();
        assertFalse(warning.isShowing());
        assertTrue(premium.isShowing());
        RecyclerView features = premium.findViewById(R.id.premium_recycler_view);
        assertEquals(context.getResources().getStringArray(R.array.premium_titles).length,
                features.getAdapter().getItemCount());
        // Row 0 of the list shows the first feature title.
        assertEquals("Reply only at a place", text(features.getChildAt(0).findViewById(R.id.premium_title)));
    }

    @Test
    public void startFreeTrialOpensPremiumForADay() throws Exception {
        Dialog premium = openPremiumDialog();
        TextView trial = premium.findViewById(R.id.trial_button);
        assertEquals("Start Free Trial", text(trial));
        assertFalse(Utils.isPremiumActive(context, prefs));

        tap(trial);
        assertTrue(Utils.isPremiumActive(context, prefs));
        assertEquals("TRIAL INFO", text(trial));
        tap(trial);
        // The trial was stored as one day from the tap, and some time has passed since then, so
        // less than 24 full hours remain and the toast reports 23.
        assertEquals("23 hours of trial remain", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getPremiumLeavesPremiumOffWhenUnpaid() throws Exception {
        Dialog premium = openPremiumDialog();
        tap(premium.findViewById(R.id.get_premium_button));
        // With nothing sold in TestStore the purchase cannot finish. Premium stays off and the buy
        // button stays visible.
        TestApp.run(activity, Duration.ofMillis(200));
        assertFalse(prefs.getBoolean(context.getString(R.string.preference_premium_purchased), false));
        assertFalse(Utils.isPremiumActive(context, prefs));
        assertEquals(View.VISIBLE, premium.findViewById(R.id.get_premium_button).getVisibility());
    }

    @Test
    public void paidPurchaseSetsPremiumPurchased() throws Exception {
        TestStore.sell(SKU, "$1.99");
        Dialog premium = openPremiumDialog();
        // The subtitle takes the price that TestStore reports for the SKU.
        assertEquals("All these features for $1.99!", text(premium.findViewById(R.id.premium_subtitle)));

        tap(premium.findViewById(R.id.get_premium_button));
        TestApp.run(activity, Duration.ofMillis(200));
        assertTrue(prefs.getBoolean(context.getString(R.string.preference_premium_purchased), false));
        assertTrue(Utils.isPremiumActive(context, prefs));
        // After the purchase the buy button is hidden and the purchased text is shown in its
        // place.
        assertEquals(View.GONE, premium.findViewById(R.id.get_premium_button).getVisibility());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium_purchased_text).getVisibility());
    }

    private Dialog openPremiumDialog() throws Exception {
        Dialog warning = openPremiumFromDrawer();
        tap(warning.findViewById(R.id.premium_warning_checkbox_button));
        tap(warning.findViewById(R.id.premium_warning_ok_button));
        return ShadowDialog.getLatestDialog();
    }

    private Dialog openPremiumFromDrawer() throws Exception {
        // The activity is stored in the field so that tap and TestApp.run can use it later.
        activity = TestApp.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // Launching the app shows a changelog dialog first, and it has to be closed before the
        // drawer can be reached.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.changelog_ok_button));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        TestApp.run(activity, Duration.ofMillis(400));
        // the drawer's first-run tutorials cover it until tapped away
        for (View intro; (intro = introOver(activity)) != null; ) tap(intro);
        // The matched view holds the "Premium" text, but the click listener may sit on a parent.
        // The loop walks up the parents until it finds the view that handles clicks.
        View item = TestApp.withText(activity.findViewById(R.id.nav_view), "Premium");
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        tap(item);
        TestApp.run(activity, Duration.ofMillis(400));
        return ShadowDialog.getLatestDialog();
    }

    private static View introOver(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The last child of the decor view is the topmost one, which is where a tutorial overlay
        // is drawn.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof MaterialIntroView ? top : null;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private void tap(View v) {
        // A view that is hidden or disabled cannot be tapped, so the test fails there, just as a
        // user could not touch it.
        assertTrue(v.isShown() && v.isEnabled());
        v.performClick();
        // Runs the activity for 100 ms so that the click's dialogs and posted work happen before
        // the next assertion.
        TestApp.run(activity, Duration.ofMillis(100));
    }
}
