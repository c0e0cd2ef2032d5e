/*
 * Holds the list of images that the gallery adapter shows: files in the TextAssured folder on
 * external storage, then up to 11 stock drawables, with an optional null entry at the front as a
 * chooser placeholder. The constructor starts an AsyncTask that fills the static list in the
 * background. When it finishes, a listener clears the loading flag and notifies the adapter on the
 * UI thread. Users toggle selection by position. removeSelected snapshots the list so undoRemove
 * can restore it, and deletePendingImagesHelper later hands that snapshot to the home provider and
 * to a background task. That task deletes selected files or hides selected stock images through
 * preferences, and clears any special reply image preference that points at them.
 */
package com.caltatix.android.textassured.common.data;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.database.DbHelper;
import com.caltatix.android.textassured.gallery.GalleryAdapter;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.settings.LogUtils;
import com.caltatix.android.textassured.settings.SpecialReplyGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GalleryDataProvider {
    /**
     * Static so the static background helpers can append to it and update it. Synchronized,
     * because they do so while the UI thread reads and changes it.
     */
    private static List<GalleryData> mData;
    /**
     * Snapshot taken by removeSelected; non-null means a removal is pending, which undoRemove
     * restores or deletePendingImagesHelper consumes, and both set it back to null.
     */
    private ArrayList<GalleryData> mDataBackup;
    private GalleryData mDataFromRemovedGroup;
    /**
     * Set true when a load starts and false by the listener after the task's onPostExecute; while
     * true, getImageUrisHelper ignores further calls.
     */
    private boolean mLoadingImages;
    /**
     * Static so the static background helpers can read strings and query the database; each
     * constructor call replaces both.
     */
    private static HomeActivity mHomeActivity;
    private static DbHelper mDbHelper;
    private static final String TAG = "GalleryDataProvider";

    public GalleryDataProvider(HomeActivity activity){
        mLoadingImages = false;
        mHomeActivity = activity;
        mDbHelper = new DbHelper(mHomeActivity);
        mData = Collections.synchronizedList(new ArrayList<>());
        // First load runs with no adapter, so nothing is notified when it completes and the list
        // fills in the background.
        getImageUrisHelper(null);
    }


    //============== Normal Data Provider ==========
    public int getDataListSize(){
        return mData.size();
    }

    public GalleryData getGalleryData(int position){
        return mData.get(position);
    }

    /**
     * Adds the file that sorts last by name in the folder to the front of the list, on the calling
     * thread, with its in-use flag false.
     */
    public void onImageAdded(){
        String path = Environment.getExternalStorageDirectory().getPath() + "/TextAssured/";
        File myDir = new File(path);
        File[] files = myDir.listFiles();

        if(files != null && files.length > 0){
            Arrays.sort(files);
            LogUtils.log(TAG, "notifyImageAdded: " + files[files.length-1].getName());
            File lastFile = files[files.length-1];
            // If the last entry is a directory, the one before it is used instead; e.g. sorted
            // [img1.jpg, img2.jpg, thumbs] picks img2.jpg, and the next check skips it if that one
            // is a directory too.
            if(lastFile.isDirectory() && files.length > 1){
                lastFile = files[files.length-2];
            }

            if(!lastFile.isDirectory() && lastFile.exists()){
                // The URI is rebuilt from the folder path and file name the same way
                // getImageUrisAsync builds it, so the string comparisons in handleUriUsageAsync
                // match both.
                Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/TextAssured/" + lastFile.getName()));
                GalleryData addedData = new GalleryData(uri, false);
                mData.add(0, addedData);
            }
        }else{
            LogUtils.log(TAG, "notifyImageAdded: no files");
        }
    }

    /**
     * Returns the new selected state; positions at or beyond the list size change nothing and
     * return false.
     */
    public boolean toggleItem(int position){
        if(position < mData.size()){
            boolean selected = !mData.get(position).getSelected();
            mData.get(position).setSelected(selected);
            LogUtils.log(TAG, "toggleItem: " + selected);
            return selected;
        }
        return false;
    }

    public boolean isLoadingImages(){
        return mLoadingImages;
    }

    public void resetSelectedList(){
        LogUtils.log(TAG, "resetSelectedList: ");
        for(int i = 0; i < mData.size(); i++){
            mData.get(i).setSelected(false);
        }
    }

    public void removeSelected(){
        LogUtils.log(TAG, "removeSelected: ");
        // Backup holds the same item objects, so the selected flags set here are still readable in
        // the backup when deletePendingImagesAsync runs.
        mDataBackup = new ArrayList<>(mData);
        for(int i = 0; i < mData.size(); i++){
            if(mData.get(i).getSelected()){
                mData.remove(i);
                // Steps back because removal shifts later items left; e.g. with items 2 and 3
                // selected, removing 2 moves 3 into slot 2, and i returns to 1 so the loop checks
                // slot 2 again.
                i -= 1;
            }
        }
    }

    public void undoRemove(){
        LogUtils.log(TAG, "undoRemove: ");
        // Needs a prior removeSelected, since it copies mDataBackup into a new synchronized list.
        mData = Collections.synchronizedList(new ArrayList<>(mDataBackup));
        mDataBackup = null;
        // Clears the flags on the restored items, which are the same objects that were selected
        // before removal.
        resetSelectedList();
    }

    public void addEmptyChooserImage(){
        // Adds the null placeholder only when the front is not already null, so repeated calls
        // keep at most one at index 0.
        if(!mData.isEmpty() && mData.get(0) == null){

        }else{
            mData.add(0, null);
        }
    }

    public void removeEmptyChooserImage(){
        if(!mData.isEmpty() && mData.get(0) == null){
            mData.remove(0);
        }
    }

    //============ GET IMAGE URIS ======================
    public void getImageUrisHelper(GalleryAdapter adapter){
        if(!mLoadingImages){
            mLoadingImages = true;
            // A reload starts over: only the chooser placeholder at the front stays.
            for(int i = mData.size() - 1; i >= 0; i--){
                // Walks backwards so each removal shifts only indices already visited.
                if(mData.get(i) != null) mData.remove(i);
            }
            // Captured so the anonymous listener can reset the loading flag on this instance.
            GalleryDataProvider provider = this;
            getImageUris.GetImageUrisListener listener = new getImageUris.GetImageUrisListener() {
                @Override
                public void callback() {
                    if(adapter != null){
                        // The callback comes from onPostExecute; the adapter is notified only when
                        // one was passed in.
                        mHomeActivity.runOnUiThread(() -> adapter.notifyDataSetChanged());
                    }
                    provider.mLoadingImages = false;
                }
            };

            // Preferences and the stock preference prefix are read here and passed into the task.
            String stockImageString = mHomeActivity.getString(R.string.preference_stock_image_included);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mHomeActivity);

            new getImageUris(adapter, listener, sharedPrefs, stockImageString).execute();
        }
    }

    /**
     * Runs getImageUrisAsync off the UI thread, then calls the listener from onPostExecute; the
     * adapter is only forwarded.
     */
    private static class getImageUris extends AsyncTask<Void, Void, Void> {
        public interface GetImageUrisListener{
            void callback();
        }

        private GalleryAdapter mAdapter;
        private SharedPreferences mPrefs;
        private String mStockImageString;
        private GetImageUrisListener mListener;

        private getImageUris(GalleryAdapter adapter, GetImageUrisListener listener, SharedPreferences sharedPrefs, String stockImageString){
            this.mAdapter = adapter;
            this.mListener = listener;
            this.mPrefs = sharedPrefs;
            this.mStockImageString = stockImageString;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getImageUrisAsync(mAdapter, mPrefs, mStockImageString);
            return null;
        }

        @Override
        protected void onPostExecute(Void param){
            //call listener
            if(mListener != null) mListener.callback();
        }
    }

    /**
     * Appends to mData, which getImageUrisHelper has emptied but for the chooser placeholder. Files
     * come in descending name order, then the stock images.
     */
    private static void getImageUrisAsync(GalleryAdapter adapter, SharedPreferences prefs, String stockImageString){
        LogUtils.log(TAG, "getImageUrisAsync: ");
        String path = Environment.getExternalStorageDirectory().getPath() + "/TextAssured/";
        File myDir = new File(path);
        File[] files = myDir.listFiles();
        // When listing fails, for instance because the folder is absent, it creates the folder and
        // lists again; a new empty folder gives no files, so only stock images are added.
        if(files == null){
            myDir.mkdirs();
            files = myDir.listFiles();
        }
        if(files != null){
            Arrays.sort(files);
            for(int i = files.length-1; i >= 0; i--){
                if(!files[i].isDirectory() && files[i].exists()){
                    Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/TextAssured/" + files[i].getName()));

                    // The five special reply groups are built again for each file, and each one's
                    // image URI is compared with this file's URI string.
                    SpecialReplyGroup specialGroup1 = new SpecialReplyGroup(mHomeActivity, prefs, 1);
                    SpecialReplyGroup specialGroup2 = new SpecialReplyGroup(mHomeActivity, prefs, 2);
                    SpecialReplyGroup specialGroup3 = new SpecialReplyGroup(mHomeActivity, prefs, 3);
                    SpecialReplyGroup specialGroup4 = new SpecialReplyGroup(mHomeActivity, prefs, 4);
                    SpecialReplyGroup specialGroup5 = new SpecialReplyGroup(mHomeActivity, prefs, 5);
                    String uriString = uri.toString();
                    boolean beingUsed = false;
                    // An image counts as in use when a home group in the database references it or
                    // any of the five special reply groups uses it.
                    beingUsed = mDbHelper.getHomeGroupFromImageUriAsync(uriString) != null || specialGroup1.getImageUri().equals(uriString) ||
                                specialGroup2.getImageUri().equals(uriString) || specialGroup3.getImageUri().equals(uriString)
                                || specialGroup4.getImageUri().equals(uriString) || specialGroup5.getImageUri().equals(uriString);

                    GalleryData data = new GalleryData(uri, beingUsed);
                    mData.add(data);
                }
            }
        }

        //also load the stock drawables
        loadDrawables(prefs, stockImageString);
    }

    /**
     * Adds stock images with two-digit ids 00 to 10; each is included unless its preference
     * (prefix plus id, default true) is false, which deletePendingImagesAsync sets.
     */
    private static void loadDrawables(SharedPreferences prefs, String stockImageString){
        //only 11
        for(int i = 0; i < 11; i++){
            String drawableId = "";
            boolean beingUsed = true;
            // Pads the id to two digits, e.g. i=3 gives "03" and i=10 gives "10", which the
            // last-two-characters lookup in deletePendingImagesAsync relies on.
            if(i < 10){
                drawableId = "0"+i;
            }else{
                drawableId =""+i;
            }

            String preferenceString = stockImageString + drawableId;
            if(prefs.getBoolean(preferenceString, true)){
                Uri uri = Uri.parse("android.resource://com.caltatix.android.textassured/drawable/stock_pic_"+drawableId);
                // Stock images are marked in use only from the database, not from the special
                // reply groups.
                beingUsed = mDbHelper.getHomeGroupFromImageUriAsync(uri.toString()) != null;
                GalleryData data = new GalleryData(uri, beingUsed);
                mData.add(data);
            }
        }
    }

    //=================== URI USAGE ==================
    public void handleUriUsageHelper(HomeGroupData data, boolean beingUsed){
        // Sets the in-use flag, in the background, on every list entry whose URI string equals the
        // group's attached URI.
        HandleUriUsage task = new HandleUriUsage(data, beingUsed);
        task.execute();
    }

    /**
     * Wraps handleUriUsageAsync so it runs off the UI thread; it has no post-execute step.
     */
    private static class HandleUriUsage extends AsyncTask<Void, Void, Void>{
        private HomeGroupData mData;
        private boolean mUsed;

        public HandleUriUsage(HomeGroupData data, boolean used){
            this.mData = data;
            this.mUsed = used;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            handleUriUsageAsync(mData, mUsed);
            return null;
        }
    }

    private static void handleUriUsageAsync(HomeGroupData data, boolean used){
        LogUtils.log(TAG, "handleUriUsageAsync");
        String imageUri ="";

        // A null group, or an empty or null attached URI, leaves the list untouched.
        if(data != null){
            imageUri = data.getAttachedUriString();
        }

        if(imageUri != null && imageUri.length() > 0 && mData != null){
            synchronized (mData){ // the UI thread changes the list meanwhile
                for(int i = 0; i < mData.size(); i++){
                    GalleryData foundData = mData.get(i);
                    // Null check skips the chooser placeholder.
                    if(foundData != null && foundData.getUri() != null && foundData.getUri().toString().equals(imageUri)){
                        if(foundData.getBeingUsed() != used){
                            foundData.setBeingUsed(used);
                        }
                    }
                }
            }
        }
    }

    //========================= DELETE IMAGES ================================
    public void deletePendingImagesHelper(){
        // Does nothing unless a removal is pending with a non-empty backup.
        if(mDataBackup != null && mDataBackup.size() > 0){
            HomeDataProvider provider = mHomeActivity.getHomeDataProvider();
            // Copied before the field is cleared, so a later removeSelected can start a new backup
            // while the task still works on this copy.
            final ArrayList<GalleryData> backupList = new ArrayList<>(mDataBackup);
            mDataBackup = null;
            if(provider != null){
                // The home provider receives the list before the deletion task starts.
                provider.handleDeleteImages(backupList);
            }

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mHomeActivity);
            String stockImageString = mHomeActivity.getString(R.string.preference_stock_image_included);
            //start task to delete
            new deletePendingImages(backupList, sharedPrefs, stockImageString).execute();
        }
    }

    private static class deletePendingImages extends AsyncTask<Void, Void, Void>{
        private ArrayList<GalleryData> mBackupList;
        private SharedPreferences mSharedPrefs;
        private String mStockImageString;
        private deletePendingImages(ArrayList<GalleryData> backupList, SharedPreferences sharedPrefs, String stockImageString){
            this.mBackupList = backupList;
            this.mSharedPrefs = sharedPrefs;
            this.mStockImageString = stockImageString;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            deletePendingImagesAsync(mBackupList, mSharedPrefs, mStockImageString);
            return null;
        }
    }

    private static void deletePendingImagesAsync(ArrayList<GalleryData> backupList, SharedPreferences sharedPrefs, String stockImageString){
        // Acts only on entries still marked selected; the null placeholder is skipped.
        for(int i = 0; i < backupList.size(); i++){
            GalleryData data = backupList.get(i);
            if(data != null && data.getSelected()){
                Uri uri = data.getUri();
                String uriString = data.getUriString();
                if(uriString.contains("android.resource:")){//Stock Image
                    // The last two characters of a stock URI are its two-digit id, so the key
                    // matches loadDrawables; e.g. ".../stock_pic_07" sets prefix + "07" to false
                    // and the next load leaves it out.
                    String preferenceString = stockImageString + uriString.substring(uriString.length()-2);
                    sharedPrefs.edit().putBoolean(preferenceString, false).apply();
                }else {
                    String fileName = uri.getPath();
                    File file = new File(fileName);
                    LogUtils.log(TAG, "deletePendingImagesAsync: " + uri);
                    // A missing file is skipped, and a failed delete is only logged.
                    if (file.exists()) {
                        if (file.delete()) {
                            LogUtils.log(TAG, "deletePendingImagesAsync: deleted");
                        } else {
                            LogUtils.log(TAG, "deletePendingImagesAsync: not deleted");
                        }
                    }
                }
                //take care of special reply images
                handleSpecialReplyOnDelete(sharedPrefs, uriString);
            }
        }
    }

    /**
     * For each of the five special reply image preferences, resets the stored value to an empty
     * string when it equals the given URI string and leaves the others alone; needs mHomeActivity
     * set by a constructor first.
     */
    public static void handleSpecialReplyOnDelete(SharedPreferences sharedPrefs, String imageUriString){
        String specialImage1Preference = mHomeActivity.getString(R.string.preference_rule_special_1_image);
        String specialImage2Preference = mHomeActivity.getString(R.string.preference_rule_special_2_image);
        String specialImage3Preference = mHomeActivity.getString(R.string.preference_rule_special_3_image);
        String specialImage4Preference = mHomeActivity.getString(R.string.preference_rule_special_4_image);
        String specialImage5Preference = mHomeActivity.getString(R.string.preference_rule_special_5_image);

        if(sharedPrefs.getString(specialImage1Preference, "").equals(imageUriString)){
            sharedPrefs.edit().putString(specialImage1Preference, "").apply();
        }

        if(sharedPrefs.getString(specialImage2Preference, "").equals(imageUriString)){
            sharedPrefs.edit().putString(specialImage2Preference, "").apply();
        }

        if(sharedPrefs.getString(specialImage3Preference, "").equals(imageUriString)){
            sharedPrefs.edit().putString(specialImage3Preference, "").apply();
        }

        if(sharedPrefs.getString(specialImage4Preference, "").equals(imageUriString)){
            sharedPrefs.edit().putString(specialImage4Preference, "").apply();
        }

        if(sharedPrefs.getString(specialImage5Preference, "").equals(imageUriString)){
            sharedPrefs.edit().putString(specialImage5Preference, "").apply();
        }
    }

}
