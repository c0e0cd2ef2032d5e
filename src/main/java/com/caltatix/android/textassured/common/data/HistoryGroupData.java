/*
 * Holds one history entry: who sent a message, what reply went back and when, plus a send status
 * folded into the sent time. The formatting methods turn that status into caption text and a style
 * resource. As list data it is never pinned or a section header, and database id -2 selects the
 * tutorial view type.
 */
package com.caltatix.android.textassured.common.data;

import android.net.Uri;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.settings.LogUtils;

import java.util.Calendar;

import org.ocpsoft.prettytime.PrettyTime;

public class HistoryGroupData extends AbstractDataProvider.Data {
    /**
     * In-memory id assigned by the provider; -1 until then.
     */
    private long mId = -1;
    private long mDatabaseId = -1;
    private long mThreadId = -1;
    private String mContactImageUri;
    private String mSenderName;
    private boolean mImageSent;
    private String mMessageSent;
    private long mSentTime = -1;
    /**
     * Cached relative-time text; getSentString recomputes it unless it contains "ERROR".
     */
    private String mSentString;
    private String mRepliedTo;
    private long mHomeGroupId;
    private String mSenderNumber;
    private String mLookupKey;
    private String TAG = "HistoryGroupData";

    public HistoryGroupData(){
    }

    @Override
    public int getViewType() {
        // database id -2 marks the tutorial item
        return (mDatabaseId == -2L) ? 1 : 0;
    }

    @Override
    public long getId() {
        return mId;
    }


    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public void setPinned(boolean pinned) {
    }

    @Override
    public boolean isSectionHeader() {
        return false;
    }

    @Override
    public String toString() {
        // Both toString and getText return the sender number.
        return mSenderNumber;
    }

    @Override
    public String getText() {
        return mSenderNumber;
    }

    public String getSenderName(){
        return mSenderName;
    }

    public long getDatabaseId(){
        return mDatabaseId;
    }

    public long getThreadId(){
        return mThreadId;
    }

    public String getSenderNumber(){
        return mSenderNumber;
    }

    public String getContactImageString(){
        return mContactImageUri;
    }

    public Uri getContactImageUri(){
        // Null when no contact image string is set; otherwise parsed on each call.
        return (mContactImageUri == null) ? null : Uri.parse(mContactImageUri);
    }

    public boolean getImageSent(){
        return mImageSent;
    }

    public String getMessageSent(){
        return mMessageSent;
    }

    public long getSentTime(){
        return mSentTime;
    }

    public String getRepliedTo(){
        return mRepliedTo;
    }

    // sent time > 0 is a send timestamp; -1 not sent, -2 connection error, -3 image error
    public String getRepliedToFormattedString(){
        String returnString = "";
        LogUtils.log(TAG, "getRepliedToFormattedString pos: sentTime: " + getSentTime());
        // Positive times give success text, e.g. repliedTo "SMS" sent 5 minutes ago yields
        // "Replied to SMS " followed by the PrettyTime text.
        if(getSentTime() > 0){
            returnString = (mRepliedTo != null && mRepliedTo.length() != 0) ? "Replied to " + mRepliedTo+ " " : "Replied ";
            returnString += getSentString();
        }else if(getSentTime() == -1L){
            returnString = (mRepliedTo != null && mRepliedTo.length() != 0) ? "Sending Reply to " + mRepliedTo + " (Check Your Connection)" : "Sending Reply";
        }else if(getSentTime() == -2L){
            returnString = (mRepliedTo != null && mRepliedTo.length() != 0) ? "No Signal or Delayed Reply to " + mRepliedTo : "Connection Error";
        }else if(getSentTime() == -3L){
            returnString = (mRepliedTo != null && mRepliedTo.length() != 0) ? "Image Error Replying to " + mRepliedTo : "Image Error";
        }else{
            //something went wrong
            returnString = "Send Status Unknown";
        }

        return returnString;
    }

    public int getRepliedTextColor(){
        // Blue by default, grey for -1, red for -2 and -3; other values stay blue.
        int returnTextColor = R.style.HomeItemTextCaptionBlue;
        if(getSentTime() == -1L){
            returnTextColor = R.style.CaptionTextGrey;
        }else if(getSentTime() == -2L || getSentTime() == -3L){
            returnTextColor = R.style.HistoryTextCaptionRed;
        }

        return returnTextColor;
    }

    public boolean getRepliedToNotification(){
        // True only when repliedTo is non-empty and is none of "SMS", "MMS" or "a Call".
        return !(mRepliedTo == null || mRepliedTo.length() <= 0 || mRepliedTo.equals("SMS") || mRepliedTo.equals("MMS") || mRepliedTo.equals("a Call"));
    }

    public String getSentString(){
        LogUtils.log(TAG, "getSentString: " + mSentTime + " " + mSentString);
        // A cached string containing "ERROR" is returned as is; otherwise the text is rebuilt on
        // every call.
        if(mSentString == null || !mSentString.contains("ERROR")){
            // Within 60000 ms of the send time it shows "moments ago"; older sends use
            // PrettyTime's relative wording.
            if (System.currentTimeMillis() - mSentTime > 60000) {
                PrettyTime p = new PrettyTime();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mSentTime - 100);
                mSentString = p.format(calendar);
            } else {
                mSentString = "moments ago";
            }
        }
        return mSentString;
    }

    public String getLookupKey(){
        return mLookupKey;
    }

    public long getHomeGroupId(){
        return mHomeGroupId;
    }

    public void setId(long id){
        mId = id;
    }

    public void setSenderName(String name){
        mSenderName = name;
    }

    public void setDatabaseId(long id){
        mDatabaseId = id;
    }

    public void setThreadId(long id){
        mThreadId = id;
    }

    public void setSenderNumber(String number){
        mSenderNumber = number;
    }

    public void setContactImageUri(String uri){
        mContactImageUri = uri;
    }

    public void setImageSent(boolean sent){
        mImageSent = sent;
    }

    public void setMessageSent(String message){
        mMessageSent = message;
    }

    public void setSentTime(long sentTime){
        mSentTime = sentTime;
    }

    public void setLookupKey(String key){
        mLookupKey = key;
    }

    public void setHomeGroupId(long id){
        mHomeGroupId = id;
    }

    public void setRepliedTo(String repliedTo){ mRepliedTo = repliedTo; }
}
