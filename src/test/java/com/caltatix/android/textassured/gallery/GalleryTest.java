/*
 * Drives HomeActivity's gallery under Robolectric. setUp writes one small PNG into a TextAssured
 * folder on external storage, starts the app, opens the gallery and taps its tutorial button. The
 * tests check four things: the own picture is listed ahead of the stock ones, and a picture picked
 * in another app is copied into that folder and listed first. A slideshow delete keeps the file
 * until the UNDO snackbar times out, and a picture attached from the slideshow is stored as the
 * saved profile's attached URI.
 */
package com.caltatix.android.textassured.gallery;

import static com.caltatix.android.textassured.contacts.ContactGroupsTest.clickText;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.nav;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.rows;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.settle;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.startWithContacts;
import static com.caltatix.android.textassured.contacts.ContactGroupsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.home.HomeActivity;
import com.rey.material.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The reply pictures in the gallery, the slideshow, deleting, and attaching one to a reply. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * A stock picture's URI is this prefix plus a two-digit number. The grid shows 00 to 10, which
     * is eleven stock pictures after the one own picture.
     */
    private static final String STOCK = "android.resource://com.caltatix.android.textassured/drawable/stock_pic_";

    private Context app;
    private HomeActivity home;
    /**
     * The picture written in setUp, whose grid position and file existence the tests check.
     */
    private File own;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before the activity starts, ahead of the folder being
        // written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "TextAssured");
        folder.mkdirs();
        // The file holds PNG bytes under a .jpg name, and only its URI and existence are checked.
        own = new File(folder, "JPEG_20200101_080000.jpg");
        try (FileOutputStream out = new FileOutputStream(own)) {
            out.write(picture());
        }
        home = (HomeActivity) startWithContacts(); // settle() then sees the background work
        nav(home, R.id.nav_gallery);
        tap(home, home.findViewById(R.id.gallery_tutorial_button));
    }

    @Test
    public void galleryListsOwnAndStockPicturesAndAddsOneFromAndroidGallery() throws Exception {
        // One own picture plus eleven stock pictures gives 12, with the own file at position 0.
        assertEquals(12, grid().getAdapter().getItemCount());
        assertEquals(Uri.fromFile(own), picture(0));
        assertEquals(Uri.parse(STOCK + "00"), picture(1));
        assertEquals(Uri.parse(STOCK + "10"), picture(11));

        tap(home, home.findViewById(R.id.action_gallery));
        // The gallery action is expected to start a picker for a result, not a plain activity.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // After this, reading the picked URI through the content resolver yields these bytes.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture()));
        // The activity is paused before the result and resumed after it, as when another app
        // returns to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        settle(home);

        // The copy goes to position 0, in own's folder, equal byte for byte to the picked picture.
        // This relies on picture() producing the same bytes on each call.
        assertEquals(13, grid().getAdapter().getItemCount());
        File added = new File(picture(0).getPath());
        assertEquals(own.getParentFile(), added.getParentFile());
        assertTrue(Arrays.equals(picture(), Files.readAllBytes(added.toPath())));
    }

    @Test
    public void deletedPictureLeavesTheFolderWithUndo() throws Exception {
        tap(home, grid().findViewHolderForAdapterPosition(0).itemView);
        // Tapping grid position 0 opens the slideshow on the first of the 12 pictures.
        assertEquals("1 of 12", toolbar().getTitle());
        tap(home, home.findViewById(R.id.action_slideshow_delete));
        assertEquals(11, grid().getAdapter().getItemCount());
        clickText(home, app.getString(R.string.snack_bar_action_undo));
        // UNDO brings the grid entry back, and the file is still on disk.
        assertEquals(12, grid().getAdapter().getItemCount());
        assertTrue(own.exists());

        tap(home, grid().findViewHolderForAdapterPosition(0).itemView);
        tap(home, home.findViewById(R.id.action_slideshow_delete));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the snackbar times out
        settle(home);
        // The file is deleted only after the snackbar has gone, and stock picture 00 then moves up
        // to position 0.
        assertFalse(own.exists());
        assertEquals(Uri.parse(STOCK + "00"), picture(0));
    }

    @Test
    public void pictureAttachedFromSlideshowIsSavedOnProfile() throws Exception {
        // a user who has been through the Add screen's tutorial
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.preference_add_tutorial_level), 4).apply();
        tap(home, grid().findViewHolderForAdapterPosition(0).itemView);
        tap(home, home.findViewById(R.id.action_slideshow_attach));
        // no MMS settings on this device: the APN dialog asks for them, the user cancels
        tap(home, ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE));
        ((EditText) home.findViewById(R.id.edit_reply_message)).setText("Driving, see picture");
        // Confirming saves the profile. The query finds it by its message and expects exactly one
        // row, holding own's URI.
        tap(home, home.findViewById(R.id.add_confirm_bar_button));
        assertEquals(Arrays.asList(Uri.fromFile(own).toString()), rows("SELECT db_home_attached_uri"
                + " FROM db_home_table_name WHERE db_home_text_message = 'Driving, see picture'"));
    }

    private RecyclerView grid() {
        return home.findViewById(R.id.gallery_recycler_view);
    }

    private Toolbar toolbar() {
        return home.findViewById(R.id.slideshow_toolbar);
    }

    /**
     * Reads the URI of a grid position from the activity's data provider, not from the views.
     */
    private Uri picture(int position) {
        return home.getGalleryDataProvider().getGalleryData(position).getUri();
    }

    private static byte[] picture() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4x4 bitmap encoded as PNG. PNG is lossless, so the quality argument of 100 has
        // no effect.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
