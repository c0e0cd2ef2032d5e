/*
 * Holds one auto-reply profile: the reply text and attachment, what to reply to (texts, calls,
 * apps), and up to four conditions (a daily time window with weekday flags, a place with a radius,
 * driving, and a contact group). For each of time, place and driving, a "trigger" flag says
 * whether the condition is configured and an "enabled" flag says whether it currently holds. The
 * update methods refresh those enabled flags from the clock or from SharedPreferences, and the
 * status, color and child-card getters read them, so callers refresh before reading. It also
 * produces the display strings for the expandable home list, computes the next start and end alarm
 * times, and serializes itself through Parcel, which cloneGroup also uses to copy a profile.
 */
package com.caltatix.android.textassured.common.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;
import com.google.android.gms.location.places.Place;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.ocpsoft.prettytime.PrettyTime;

public class HomeGroupData extends AbstractExpandableDataProvider.GroupData implements Parcelable {

    private static final String TAG = "HomeGroupData";

    /**
     * Starts at -1; cloneGroup resets it to -1 when it makes a new copy.
     */
    private long mId = -1;
    /**
     * Stays -1 until a database id is set; shouldStartAlarm will not schedule alarms while it is
     * -1 or lower.
     */
    private long mDatabaseId = -1;
    /**
     * Position in the home list; setViewTypeFromPosition uses positions 0 to 2 directly as view
     * types.
     */
    private int mUnstableGroupPosition = -1;
    private String mProfileName = "";
    private String mTextMessage = "";
    /**
     * Stored as text; null or empty means no attachment, and getAttachedUri turns both into a null
     * Uri.
     */
    private String mAttachedUri = "";
    private boolean mReplyToTexts = true;
    private boolean mReplyToCalls;
    /**
     * Only tested by emptiness and by substring search (replyAppsStringContains), so any non-empty
     * value counts as replying to apps.
     */
    private String mReplyToApps = "";
    private boolean mSwitchEnabled = false; // true -> is on, false -> is off
    /**
     * Hours are 0 to 23, as taken from Calendar.HOUR_OF_DAY; an end time earlier than the start
     * time makes the window cross midnight, which getNextAlarmTime handles.
     */
    private int mFromTimeHour;
    private int mFromTimeMin;
    private int mToTimeHour;
    private int mToTimeMin;
    /**
     * All seven flags start true; all true shows as an empty day string, and all false is reset to
     * all true by fixWeekdays.
     */
    private boolean mTimeSunday = true;
    private boolean mTimeMonday = true;
    private boolean mTimeTuesday = true;
    private boolean mTimeWednesday = true;
    private boolean mTimeThursday = true;
    private boolean mTimeFriday = true;
    private boolean mTimeSaturday = true;
    private String mPlaceName = "";
    private String mPlaceAddress = "";
    /**
     * Latitude and longitude in degrees, turned into a Location by getLocation for distance
     * checks.
     */
    private double mPlaceLat;
    private double mPlaceLong;
    /**
     * Index into the array from Utils.getDistanceValueArray; that entry is compared directly with
     * a Location.distanceTo result in meters.
     */
    private int mPlaceRadiusIndex = 0;
    private long mContactGroupId = -1;
    private boolean mContactWhitelist = true; // false -> blacklist
    private String mContactGroupName = "";
    private boolean mQuickProfile = false;
    /**
     * Only groups whose view type is HOME_ITEMS report children in getNumberOfChildren.
     */
    private int mViewType = Constants.HOME_GROUPS.HOME_ITEMS; // default position

    /**
     * Each "Enabled" flag says the condition currently holds and is written by the update methods;
     * each "Trigger" flag says the user configured that condition. The public getTimeEnabled,
     * getPlaceEnabled and getDrivingEnabled combine both flags with mSwitchEnabled.
     */
    private boolean mTimeEnabled;
    private boolean mPlaceEnabled;
    private boolean mDrivingEnabled;
    private boolean mTimeTrigger;
    private boolean mPlaceTrigger;
    private boolean mDrivingTrigger;
    private boolean mContactTrigger;

    public HomeGroupData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
     * added at the same place in the other, or every later field is read from the wrong bytes.
     */
    protected HomeGroupData(Parcel in) {
        mId = in.readLong();
        mDatabaseId = in.readLong();
        mUnstableGroupPosition = in.readInt();
        mProfileName = in.readString();
        mTextMessage = in.readString();
        mAttachedUri = in.readString();
        mReplyToTexts = in.readByte() != 0;
        mReplyToCalls = in.readByte() != 0;
        mReplyToApps = in.readString();
        mSwitchEnabled = in.readByte() != 0;
        mTimeEnabled = in.readByte() != 0;
        mPlaceEnabled = in.readByte() != 0;
        mDrivingEnabled = in.readByte() != 0;
        mTimeTrigger = in.readByte() != 0;
        mFromTimeHour = in.readInt();
        mFromTimeMin = in.readInt();
        mToTimeHour = in.readInt();
        mToTimeMin = in.readInt();
        mTimeSunday = in.readByte() != 0;
        mTimeMonday = in.readByte() != 0;
        mTimeTuesday = in.readByte() != 0;
        mTimeWednesday = in.readByte() != 0;
        mTimeThursday = in.readByte() != 0;
        mTimeFriday = in.readByte() != 0;
        mTimeSaturday = in.readByte() != 0;
        mPlaceTrigger = in.readByte() != 0;
        mPlaceName = in.readString();
        mPlaceAddress = in.readString();
        mPlaceLat = in.readDouble();
        mPlaceLong = in.readDouble();
        mPlaceRadiusIndex = in.readInt();
        mDrivingTrigger = in.readByte() != 0;
        mContactTrigger = in.readByte() != 0;
        mContactGroupId = in.readLong();
        mContactWhitelist = in.readByte() != 0;
        mContactGroupName = in.readString();
        mQuickProfile = in.readByte() != 0;
        mViewType = in.readInt();
    }

    public void setGroupID(long id) {
        mId = id;
    }

    public void setDatabaseId(long id) {
        mDatabaseId = id;
    }

    public long getGroupId() {
        return mId;
    }

    public String getText() {
        return mTextMessage;
    }

    public int getViewType() {
        return mViewType;
    }


    public void setViewType(int viewType) {
        mViewType = viewType;
    }

    // view types
    public void setViewTypeFromPosition() {
        // Positions 0, 1 and 2 become view types 0, 1 and 2, and any higher position gives
        // HOME_ITEMS; an unset position of -1 therefore gives view type -1.
        if (mUnstableGroupPosition > 2) {
            mViewType = Constants.HOME_GROUPS.HOME_ITEMS;
        } else {
            mViewType = mUnstableGroupPosition;
        }
    }

    public void setUnstableGroupPosition(int position) {

        mUnstableGroupPosition = position;
    }

    public void setProfileName(String input) {
        mProfileName = input;
    }

    public void setTextMessage(String input) {
        mTextMessage = input;
    }

    public void setAttachedUri(Uri input) {
        // A null Uri is stored as null, not as an empty string, which matters for the null checks
        // in compareToGroup.
        mAttachedUri = input == null ? null : input.toString();
    }

    public void setAttachedUriString(String input) {
        mAttachedUri = input;
    }

    public void setReplyText(boolean input) {
        mReplyToTexts = input;
    }

    public void setReplyCall(boolean input) {
        mReplyToCalls = input;
    }

    public void setReplyAppsString(String input) {
        mReplyToApps = input;
    }

    public void setFromTime(Calendar time) {
        // Only hour and minute are kept; the date and seconds of the Calendar are dropped.
        mFromTimeHour = time.get(Calendar.HOUR_OF_DAY);
        mFromTimeMin = time.get(Calendar.MINUTE);
    }

    public void setFromTimeHour(int input) {
        mFromTimeHour = input;
    }

    public void setFromTimeMin(int input) {
        mFromTimeMin = input;
    }

    public void setToTime(Calendar time) {
        mToTimeHour = time.get(Calendar.HOUR_OF_DAY);
        mToTimeMin = time.get(Calendar.MINUTE);
    }

    public void setToTimeHour(int input) {
        mToTimeHour = input;
    }

    public void setToTimeMin(int input) {
        mToTimeMin = input;
    }

    public void toggleTimeSunday() {
        mTimeSunday = !mTimeSunday;
    }

    public void toggleTimeMonday() {
        mTimeMonday = !mTimeMonday;
    }

    public void toggleTimeTuesday() {
        mTimeTuesday = !mTimeTuesday;
    }

    public void toggleTimeWednesday() {
        mTimeWednesday = !mTimeWednesday;
    }

    public void toggleTimeThursday() {
        mTimeThursday = !mTimeThursday;
    }

    public void toggleTimeFriday() {
        mTimeFriday = !mTimeFriday;
    }

    public void toggleTimeSaturday() {
        mTimeSaturday = !mTimeSaturday;
    }

    public void setTimeSunday(boolean input) {
        mTimeSunday = input;
    }

    public void setTimeMonday(boolean input) {
        mTimeMonday = input;
    }

    public void setTimeTuesday(boolean input) {
        mTimeTuesday = input;
    }

    public void setTimeWednesday(boolean input) {
        mTimeWednesday = input;
    }

    public void setTimeThursday(boolean input) {
        mTimeThursday = input;
    }

    public void setTimeFriday(boolean input) {
        mTimeFriday = input;
    }

    public void setTimeSaturday(boolean input) {
        mTimeSaturday = input;
    }

    public void setPlaceRadiusIndex(int index) {
        mPlaceRadiusIndex = index;
    }

    public void setContactGroupId(long id) {
        mContactGroupId = id;
    }

    public void setContactWhitelist(boolean white) {
        mContactWhitelist = white;
    }

    public void setContactGroupName(String name) {
        mContactGroupName = name;
    }

    public void setSwitchEnabled(boolean input) {
        mSwitchEnabled = input;
    }

    public void setTimeEnabled(boolean input) {
        mTimeEnabled = input;
    }

    public void setPlaceEnabled(boolean input) {
        mPlaceEnabled = input;
    }

    public void setDrivingEnabled(boolean input) {
        mDrivingEnabled = input;
    }

    public void setTimeTrigger(boolean input) {
        mTimeTrigger = input;
    }

    public void setPlaceTrigger(boolean input) {
        mPlaceTrigger = input;
    }

    public void setDrivingTrigger(boolean input) {
        mDrivingTrigger = input;
    }

    public void setContactTrigger(boolean input) {
        mContactTrigger = input;
    }

    public void setPlaceName(String input) {
        mPlaceName = input;
    }

    public void setPlaceAddress(String input) {
        mPlaceAddress = input;
    }

    public void setPlaceLat(double input) {
        mPlaceLat = input;
    }

    public void setPlaceLong(double input) {
        mPlaceLong = input;
    }

    public void setQuickProfile(boolean input) {
        mQuickProfile = input;
    }

    public void setPlace(Location input, Context context) {
        // A null location leaves every place field unchanged.
        if (input != null) {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            mPlaceLat = input.getLatitude();
            mPlaceLong = input.getLongitude();
            // The coordinate text is set first so that both name and address have a value even if
            // the reverse lookup fails or finds nothing.
            mPlaceName = mPlaceAddress = mPlaceLat + ", " + mPlaceLong;

            List<Address> addresses = null;

            try {
                // Asks for at most one result; an IOException, for example from a network failure,
                // is ignored and the coordinate text stays.
                addresses = geocoder.getFromLocation(input.getLatitude(), input.getLongitude(), 1);
            } catch (IOException e) {

            }
            if (addresses != null && addresses.size() > 0) { // Make sure we at least have one matching address
                // The first line of the first address replaces both the coordinate name and the
                // coordinate address.
                mPlaceAddress = addresses.get(0).getAddressLine(0);
                mPlaceName = mPlaceAddress;
            }
        }

    }

    public void setPlace(Place input) {
        // A null Place leaves every place field unchanged.
        if (input != null) {
            String name = input.getName().toString();
            // convertLat gives the latitude as a degrees-and-minutes prefix such as 37°30'; a name
            // containing it is a coordinate label, so a non-empty address is used as the name
            // instead.
            if (name.length() > 0 && name.contains(convertLat(input)) && input.getAddress() != null && input.getAddress().length() > 0) {
                mPlaceName = input.getAddress().toString();
            } else {
                mPlaceName = input.getName().toString();
            }


            // A missing address becomes an empty string, so the length checks below cannot meet
            // null.
            mPlaceAddress = input.getAddress() != null ? input.getAddress().toString() : "";
            mPlaceLat = input.getLatLng().latitude;
            mPlaceLong = input.getLatLng().longitude;
            // Trims only when the name is a shorter piece of the address or is empty. For address
            // "Main Street 5, Springfield, USA" and name "Main Street 5, Springfield": last comma
            // at 26 gives index 25, the name becomes "Main Street 5, Springfiel", and the second
            // cut at its comma (13) leaves "Main Street 5".
            if (mPlaceAddress.length() > mPlaceName.length() && (mPlaceName.length() <= 0 || mPlaceAddress.contains(mPlaceName))) {
                // cut down the address to remove the trailing stuff.
                int index = mPlaceAddress.lastIndexOf(',') - 1; // one before the last ","
                // Requires the cut point to fall inside the current name; an empty name fails this
                // check and is left empty.
                if (index > 0 && index < mPlaceName.length()) {
                    mPlaceName = mPlaceAddress.substring(0, index);
                }

                // cut down the name at its last remaining comma
                index = mPlaceName.lastIndexOf(',');
                if (index > 0 && index < mPlaceName.length()) {
                    mPlaceName = mPlaceName.substring(0, index);
                }
            } else if (mPlaceAddress.length() == 0 && mPlaceName.length() == 0) {
                mPlaceAddress = mPlaceLat + ", " + mPlaceLong;
                mPlaceName = mPlaceAddress;
            }
        }
    }

    public int getUnstablePosition() {
        return mUnstableGroupPosition;
    }

    public Uri getAttachedUri() {
        // Returns a parsed Uri only for non-empty text, so an empty stored value is never parsed.
        return (mAttachedUri != null && mAttachedUri.length() != 0)
                ? Uri.parse(mAttachedUri) : null;
    }

    public long getDatabaseId() {
        return mDatabaseId;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public String getTextMessage() {
        return mTextMessage;
    }

    public boolean getReplyToText() {
        return mReplyToTexts;
    }

    public boolean getReplyToCalls() {
        return mReplyToCalls;
    }

    public String getReplyToAppsString() {
        return mReplyToApps;
    }

    public String getAttachedUriString() {
        return mAttachedUri;
    }

    public int getFromTimeHour() {
        return mFromTimeHour;
    }

    public int getFromTimeMinute() {
        return mFromTimeMin;
    }

    public int getToTimeHour() {
        return mToTimeHour;
    }

    public int getToTimeMinute() {
        return mToTimeMin;
    }

    public boolean getTimeSunday() {
        return mTimeSunday;
    }

    public boolean getTimeMonday() {
        return mTimeMonday;
    }

    public boolean getTimeTuesday() {
        return mTimeTuesday;
    }

    public boolean getTimeWednesday() {
        return mTimeWednesday;
    }

    public boolean getTimeThursday() {
        return mTimeThursday;
    }

    public boolean getTimeFriday() {
        return mTimeFriday;
    }

    public boolean getTimeSaturday() {
        return mTimeSaturday;
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public String getPlaceAddress() {
        return mPlaceAddress;
    }

    public int getPlaceRadiusIndex() {
        return mPlaceRadiusIndex;
    }

    public double getPlaceLat() {
        return mPlaceLat;
    }

    public double getPlaceLong() {
        return mPlaceLong;
    }

    public long getContactGroupId() {
        return mContactGroupId;
    }

    public boolean getContactWhitelist() {
        return mContactWhitelist;
    }

    public String getContactGroupName() {
        return mContactGroupName;
    }

    public boolean getSwitchEnabled() {
        return mSwitchEnabled;
    }

    /**
     * Combines the master switch, the trigger and the raw enabled flag; the raw mTimeEnabled is
     * read directly by getAllTriggersEnabled and the should methods.
     */
    public boolean getTimeEnabled() {
        return mSwitchEnabled && mTimeTrigger && mTimeEnabled;
    }

    public boolean getPlaceEnabled() {
        return mSwitchEnabled && mPlaceTrigger && mPlaceEnabled;
    }

    public boolean getDrivingEnabled() {
        return mSwitchEnabled && mDrivingTrigger && mDrivingEnabled;
    }

    public boolean getTimeTrigger() {
        return mTimeTrigger;
    }

    public boolean getPlaceTrigger() {
        return mPlaceTrigger;
    }

    public boolean getDrivingTrigger() {
        return mDrivingTrigger;
    }

    public boolean getContactTrigger() {
        return mContactTrigger;
    }

    public boolean getQuickProfile() {
        return mQuickProfile;
    }

    public boolean replyAppsStringContains(String input) {
        // Plain substring search, so a value that is part of a longer stored entry also matches;
        // null or empty storage always gives false.
        return mReplyToApps != null && mReplyToApps.length() > 0 && mReplyToApps.contains(input);
    }

    /**
     * Turns a 24-hour time into 12-hour text. Examples: 13:05 gives "1:05 pm", 12:00 gives "12:00
     * pm", 9:07 gives "9:07 am", and 0:15 first becomes "0:15 am", which the last step turns into
     * "12:15 am".
     */
    private String getHourMinString(boolean fromTime, boolean allCaps) {
        int hour = fromTime ? mFromTimeHour : mToTimeHour;
        int min = fromTime ? mFromTimeMin : mToTimeMin;

        String time;

        // 12 o'clock counts as PM
        boolean isPM = true;

        // Hour 12 skips the branch and stays PM; hour 0 goes to the else branch as AM and keeps
        // the value 0 here.
        if (hour != 12) {
            if (hour > 12) {
                hour -= 12;
                isPM = true;
            } else {
                isPM = false;
            }
        }

        time = hour + ":";

        // Pads single-digit minutes, so 7 becomes "07".
        if (min >= 10) {
            time += min;
        } else {
            time += "0" + min;
        }

        if (!isPM) {
            time += allCaps ? " AM" : " am";
        } else {
            time += allCaps ? " PM" : " pm";
        }

        // Only hour 0 can give a leading '0' (10 and 11 start with '1'), and replaceFirst changes
        // just that first zero into 12.
        time = time.charAt(0) == '0' ? time.replaceFirst("0", "12") : time;

        return time;
    }

    /**
     * Returns an empty string when every day is on; otherwise lists the enabled days from Sunday,
     * for example Monday and Wednesday give "MO WE", and all days off also gives "".
     */
    public String getDayString() {
        String dayString = "";

        if (isEveryDayEnabled()) {
            return dayString;
        }

        if (mTimeSunday) {
            dayString += "SU ";
        }

        if (mTimeMonday) {
            dayString += "MO ";
        }

        if (mTimeTuesday) {
            dayString += "TU ";
        }

        if (mTimeWednesday) {
            dayString += "WE ";
        }

        if (mTimeThursday) {
            dayString += "TH ";
        }

        if (mTimeFriday) {
            dayString += "FR ";
        }

        if (mTimeSaturday) {
            dayString += "SA ";
        }

        if (dayString.length() > 0) {
            // Drops the trailing space left by the last appended day.
            dayString = dayString.substring(0, dayString.length() - 1);
        }

        return dayString;
    }

    public String getFromTimeStringUpper() {
        return getHourMinString(true, true);
    }

    public String getFromTimeStringLower() {
        return getHourMinString(true, false);
    }

    public String getToTimeStringUpper() {
        return getHourMinString(false, true);
    }

    public String getToTimeStringLower() {
        return getHourMinString(false, false);
    }

    public int getNumberOfChildren() {
        // Counts one child plus one per configured trigger; the time trigger starts the count at 2
        // rather than adding 1. Example: time and contact triggers give 3, and no triggers give 1.
        if (mViewType != Constants.HOME_GROUPS.HOME_ITEMS) {
            return 0;
        } else {
            int startCount = mTimeTrigger ? 2 : 1;
            startCount = mPlaceTrigger ? startCount + 1 : startCount;
            startCount = mDrivingTrigger ? startCount + 1 : startCount;
            startCount = mContactTrigger ? startCount + 1 : startCount;
            return startCount;
        }
    }

    // time children
    public String getTimeString() {
        // For 9:00 to 17:30 on Monday and Tuesday this gives "9:00 am - 5:30 pm   MO TU"; when
        // every day is on, the three spaces are followed by nothing.
        String time = getFromTimeStringLower() + " - " + getToTimeStringLower();
        String dayStringWithIndent = "   " + getDayString();
        return time + dayStringWithIndent;
    }

    // location children
    public String getPlaceString() {
        // Works on a local copy, so mPlaceName itself never changes here.
        String placeName = mPlaceName;

        // Shortens only when the name is a non-empty, shorter piece of the address. For address
        // "Main Street 5, Springfield, USA" and name "Springfield", the cut before the last comma
        // gives "Main Street 5, Springfiel", and the second cut at its comma gives "Main Street
        // 5".
        if (mPlaceAddress != null && mPlaceAddress.length() > 0 && placeName.length() > 0 && mPlaceAddress.contains(placeName) && mPlaceAddress.length() > placeName.length()) {
            int index = mPlaceAddress.lastIndexOf(',') - 1; // one before the last ","
            if (index > 0) {
                String cutAddress = mPlaceAddress.substring(0, index);

                // cut down the address at its last remaining comma
                index = cutAddress.lastIndexOf(',');
                if (index > 0) {
                    placeName = cutAddress.substring(0, index);
                }
            }
        }
        return placeName;
    }

    // driving children
    public String getDrivingString(Context context, SharedPreferences pref) {
        // original android, bluetooth only, speed only

        String drivingString;
        // The preference value selects the text; any value other than 1 or 2 gets the default
        // text.
        switch (pref.getInt(context.getString(R.string.preference_driving_method), 0)) {
            case 0:
            default:
                drivingString = "Driving is detected by Default";
                break;

            case 1:
                drivingString = "Driving is detected by Bluetooth";
                break;

            case 2:
                drivingString = "Driving is detected by Speed";
                break;
        }
        return drivingString;
    }

    public String getContactString(boolean forNotification) {

        // Whitelist and blacklist each have a long form and a shorter form, chosen by
        // forNotification.
        String contactsString = !mContactWhitelist ? (forNotification ? "Not Replying to: " : "Don't Reply to: ") : (forNotification ? "Replying to Only: " : "Reply to Only: ");
        contactsString += mContactGroupName;
        return contactsString;
    }

    // child cards status
    public String getProfileStatusString(boolean isProfileTriggered, boolean isAutoReplyServiceRunning) {

        // Checks are ordered: a disabled profile wins over a stopped service, and only with both
        // on does the trigger state matter.
        if (!mSwitchEnabled) {
            return "This profile is disabled and won't reply until you turn it back on.";
        } else if (!isAutoReplyServiceRunning) {
            return "The auto reply service is off. No profiles will reply until it's back on.";
        } else {
            if (isProfileTriggered) {
                String replyingToString = "This profile is currently replying to ";
                int i = 0;

                boolean haveApps = mReplyToApps != null && mReplyToApps.length() > 0;

                // All three targets give "Texts, Calls, and Apps"; otherwise the present ones are
                // joined with " and ", so texts with apps give "Texts and Apps" and calls with
                // apps give "Calls and Apps".
                if (mReplyToTexts && mReplyToCalls && haveApps) {
                    replyingToString += "Texts, Calls, and Apps";
                } else {
                    if (mReplyToTexts) {
                        replyingToString += "Texts";
                        i++;
                    }

                    if (mReplyToCalls) {
                        replyingToString += i > 0 ? " and Calls" : "Calls";
                        i++;
                    }

                    if (haveApps) {
                        replyingToString += i > 0 ? " and Apps" : "Apps";
                    }
                }

                replyingToString += ".";

                return replyingToString;
            } else {
                // When every configured condition holds but this profile is not triggered, the
                // message says another profile has priority; otherwise it says a condition is
                // unmet.
                return getAllTriggersEnabled() ? "This profile is not replying because a higher up profile is instead. Long-press profiles to reorder."
                        : "This profile isn't replying now because some requirements are not met.";
            }
        }

    }

    public void fixWeekdays() {
        // When all weekdays are off, turns them all back on, so the time window always has at
        // least one valid day.
        if (isEveryDayDisabled()) {
            mTimeSaturday = mTimeFriday = mTimeThursday = mTimeWednesday = mTimeTuesday = mTimeMonday = mTimeSunday = true;
        }
    }

    /**
     * Inverts each weekday flag on its own, so Monday-to-Friday becomes Saturday-and-Sunday.
     */
    public void flipAllWeekdays() {
        mTimeSunday = !mTimeSunday;
        mTimeMonday = !mTimeMonday;
        mTimeTuesday = !mTimeTuesday;
        mTimeWednesday = !mTimeWednesday;
        mTimeThursday = !mTimeThursday;
        mTimeFriday = !mTimeFriday;
        mTimeSaturday = !mTimeSaturday;
    }

    public boolean getAllTriggersEnabled() {
        // Uses the raw enabled flags, so the update methods must have run first; a trigger that is
        // not configured never blocks, and the contact trigger is not checked.
        if (!mSwitchEnabled) {
            return false;
        } else if (mTimeTrigger && !mTimeEnabled) {
            return false;
        } else if (mPlaceTrigger && !mPlaceEnabled) {
            return false;
        } else if (mDrivingTrigger && !mDrivingEnabled) {
            return false;
        }
        return true;
    }

    /**
     * Short form of getProfileStatusString for list rows: same order of checks, title-case " And
     * ", and no final period.
     */
    public String getStatusText(boolean isProfileTriggered, boolean isAutoReplyServiceRunning) {
        if (!mSwitchEnabled) {
            return "Disabled";
        } else if (!isAutoReplyServiceRunning) {
            return "Auto Reply is OFF";
        } else {
            if (isProfileTriggered) {
                String replyingToString = "Replying to ";
                int i = 0;

                boolean haveApps = mReplyToApps != null && mReplyToApps.length() > 0;

                if (mReplyToTexts && mReplyToCalls && haveApps) {
                    replyingToString += "Texts, Calls, Apps";
                } else {
                    if (mReplyToTexts) {
                        replyingToString += "Texts";
                        i++;
                    }

                    if (mReplyToCalls) {
                        replyingToString += i > 0 ? " And Calls" : "Calls";
                        i++;
                    }

                    if (haveApps) {
                        replyingToString += i > 0 ? " And Apps" : "Apps";
                    }
                }

                return replyingToString;
            } else {
                return getAllTriggersEnabled() ? "A Higher Profile Is Replying" : "Not Replying Now";
            }
        }
    }

    public int getStatusAppearance(boolean usingWhiteText) {
        // Returns a style resource id: white text wins, otherwise blue when switched on and red
        // when off.
        return usingWhiteText ? R.style.HomeItemTextCaptionWhite
                : (mSwitchEnabled ? R.style.HomeItemTextCaptionBlue : R.style.HomeItemTextCaptionRed);
    }

    public int getTimeChildPosition() {
        // Child 0 precedes every trigger child, so the time child is always at 1 when configured.
        return mTimeTrigger ? 1 : -1;
    }

    public int getDrivingChildPosition() {
        // Follows the time child when present; the place child is computed the same way below.
        return mDrivingTrigger ? (mTimeTrigger ? 2 : 1) : -1;
    }

    public int getPlaceChildPosition() {
        return mPlaceTrigger ? (mTimeTrigger ? 2 : 1) : -1;
    }

    public int getContactsChildPosition() {
        // Comes after the time child and after a place or driving child. Example: time, place and
        // contacts give 3; contacts alone give 1.
        return mContactTrigger ? ((mPlaceTrigger || mDrivingTrigger) ? (mTimeTrigger ? 3 : 2)
                : (mTimeTrigger ? 2 : 1)) : -1;
    }

    /**
     * Compares the reply settings and configured conditions. Time details are compared only when
     * both sides have the time trigger, place compares only coordinates and radius index, driving
     * compares only the trigger, and ignoreContacts skips all contact checks. Ids, position,
     * switch, enabled flags, names of places, quick-profile flag and view type are not compared.
     */
    public boolean compareToGroup(HomeGroupData autoReply, boolean toggleOnly, boolean ignoreContacts) {
        // Null-aware comparison: two null names match, and one null name against a non-null one
        // does not.
        if (mProfileName == null ? autoReply.getProfileName() != null
                : !mProfileName.equals(autoReply.getProfileName())) {
            return false;
        }

        if (!(mTextMessage == null ? autoReply.getTextMessage() == null
                : mTextMessage.equals(autoReply.getTextMessage()))) {
            return false;
        }

        if (!(mAttachedUri == null ? autoReply.getAttachedUriString() == null
                : mAttachedUri.equals(autoReply.getAttachedUriString()))) {
            return false;
        }

        if (mReplyToTexts != autoReply.getReplyToText()) {
            return false;
        }

        if (mReplyToCalls != autoReply.getReplyToCalls()) {
            return false;
        }

        if (!(mReplyToApps == null ? autoReply.getReplyToAppsString() == null
                : mReplyToApps.equals(autoReply.getReplyToAppsString()))) {
            return false;
        }

        if (mTimeTrigger && autoReply.getTimeTrigger()) {
            if (mFromTimeHour != autoReply.getFromTimeHour()) {
                return false;
            }

            if (mFromTimeMin != autoReply.getFromTimeMinute()) {
                return false;
            }

            if (mToTimeHour != autoReply.getToTimeHour()) {
                return false;
            }

            if (mToTimeMin != autoReply.getToTimeMinute()) {
                return false;
            }

            if (mTimeSunday != autoReply.getTimeSunday()) {
                return false;
            }

            if (mTimeMonday != autoReply.getTimeMonday()) {
                return false;
            }

            if (mTimeTuesday != autoReply.getTimeTuesday()) {
                return false;
            }

            if (mTimeWednesday != autoReply.getTimeWednesday()) {
                return false;
            }

            if (mTimeThursday != autoReply.getTimeThursday()) {
                return false;
            }

            if (mTimeFriday != autoReply.getTimeFriday()) {
                return false;
            }

            if (mTimeSaturday != autoReply.getTimeSaturday()) {
                return false;
            }
        } else {
            // When at most one side has the time trigger, the profiles match only if neither has
            // it.
            if (mTimeTrigger != autoReply.getTimeTrigger()) {
                return false;
            }
        }

        if (mPlaceTrigger && autoReply.getPlaceTrigger()) {
            if (mPlaceLat != autoReply.getPlaceLat()) {
                return false;
            }

            if (mPlaceLong != autoReply.getPlaceLong()) {
                return false;
            }

            if (mPlaceRadiusIndex != autoReply.getPlaceRadiusIndex()) {
                return false;
            }
        } else {
            // As for time: with at most one place trigger set, the profiles match only if neither
            // has it.
            if (mPlaceTrigger != autoReply.getPlaceTrigger()) {
                return false;
            }
        }

        if (mDrivingTrigger != autoReply.getDrivingTrigger()) {
            return false;
        }

        if (mContactTrigger && autoReply.getContactTrigger() && !ignoreContacts) {
            if (mContactGroupId != autoReply.getContactGroupId()) {
                return false;
            }

            if (mContactWhitelist != autoReply.getContactWhitelist()) {
                return false;
            }

            if (!mContactGroupName.equals(autoReply.getContactGroupName())) {
                return false;
            }
        } else {
            // With contacts not ignored, a contact trigger on just one side is a mismatch.
            if (mContactTrigger != autoReply.getContactTrigger() && !ignoreContacts) {
                return false;
            }
        }

        return true;
    }

    public String getNotificationTitleString() {
        // Returns "Apps" whenever neither texts nor calls are set, without looking at
        // mReplyToApps.
        return (mReplyToCalls && mReplyToTexts) ? "Texts and Calls"
                : (mReplyToTexts ? "Texts" : (mReplyToCalls ? "Calls" : "Apps"));
    }

    public int getFromSeconds() {
        // Seconds since midnight: 9:30 gives 3600 × 9 + 60 × 30 = 34200.
        return (60 * 60) * mFromTimeHour + 60 * mFromTimeMin;
    }

    public int getToSeconds() {
        return (60 * 60) * mToTimeHour + 60 * mToTimeMin;
    }

    public Location getLocation() {
        // Only latitude and longitude are set; the provider name is empty.
        Location placeLocation = new Location("");
        placeLocation.setLongitude(mPlaceLong);
        placeLocation.setLatitude(mPlaceLat);
        return placeLocation;
    }

    public HomeGroupData cloneGroup(boolean toGenerateNew) {
        // Copies by writing this object to a Parcel and reading it back through CREATOR, so every
        // field in writeToParcel is copied; the Parcel is recycled after use.
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        HomeGroupData autoReply = CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Only the position and group id are reset and the name gets " - Copy" appended; every
        // other field, including the database id, is copied as is.
        if (toGenerateNew) {
            autoReply.setUnstableGroupPosition(-1);
            autoReply.setGroupID(-1);

            autoReply.setProfileName(autoReply.getProfileName() + " - Copy");
        }

        return autoReply;
    }

    public boolean isValidDay(Calendar calendar, boolean useYesterday) {

        // With useYesterday each day reads the previous day's flag, wrapping so that Sunday reads
        // Saturday.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return useYesterday ? mTimeSaturday : mTimeSunday;
            case Calendar.MONDAY:
                return useYesterday ? mTimeSunday : mTimeMonday;
            case Calendar.TUESDAY:
                return useYesterday ? mTimeMonday : mTimeTuesday;
            case Calendar.WEDNESDAY:
                return useYesterday ? mTimeTuesday : mTimeWednesday;
            case Calendar.THURSDAY:
                return useYesterday ? mTimeWednesday : mTimeThursday;
            case Calendar.FRIDAY:
                return useYesterday ? mTimeThursday : mTimeFriday;
            case Calendar.SATURDAY:
                return useYesterday ? mTimeFriday : mTimeSaturday;
        }

        return false;
    }

    public long getNextAlarmTime(boolean isStartAlarm) {
        // Builds today at the chosen hour and minute, moves it to tomorrow if it is already past,
        // then to the next enabled day, and returns epoch milliseconds.
        int hour = isStartAlarm ? mFromTimeHour : mToTimeHour;
        int min = isStartAlarm ? mFromTimeMin : mToTimeMin;

        Calendar nextAlarmTime = Calendar.getInstance();
        nextAlarmTime.set(Calendar.HOUR_OF_DAY, hour);
        nextAlarmTime.set(Calendar.MINUTE, min);
        nextAlarmTime.set(Calendar.SECOND, 0);

        // if it is less than three seconds away, add a day
        Calendar inThreeSeconds = Calendar.getInstance();
        // The three-second margin treats an alarm due almost now as already past, so the same
        // alarm is not returned again.
        inThreeSeconds.add(Calendar.SECOND, 3);

        // When the window crosses midnight, the end alarm belongs to the day before. Example:
        // 22:00 to 06:00 gives 21600 < 79200, so a Tuesday 06:00 end is valid when Monday is
        // enabled.
        boolean useYesterday = !isStartAlarm && getToSeconds() < getFromSeconds();

        // Adds a day only when today is valid; an invalid today is handled by the loop below.
        if (isValidDay(nextAlarmTime, useYesterday) && nextAlarmTime.before(inThreeSeconds)) {
            nextAlarmTime.add(Calendar.DATE, 1);
        }

        // add days until it finds an enabled day or runs too many times (this shouldnt ever happen)
        int i = 0;
        // At most seven extra days; with every weekday off the result is seven days after the
        // starting date.
        while (!isValidDay(nextAlarmTime, useYesterday) && i < 7) {
            nextAlarmTime.add(Calendar.DATE, 1);
            i++;
        }

        return nextAlarmTime.getTimeInMillis();
    }

    public String getTimeUntilNextAlarm() {
        // get each triggers alarm times
        long startTime = getNextAlarmTime(true);
        long endTime = getNextAlarmTime(false);
        // On a tie the end alarm is reported.
        boolean isStartNextAlarm = startTime < endTime;

        // PrettyTime formats the chosen alarm as a phrase relative to now.
        PrettyTime p = new PrettyTime();
        Calendar now = Calendar.getInstance();

        String turnsOn;
        if (isStartNextAlarm) {
            now.setTimeInMillis(startTime);
            turnsOn = "Turns on " + p.format(now);
        } else {
            now.setTimeInMillis(endTime);
            turnsOn = "Turns off " + p.format(now);
        }

        return turnsOn;
    }

    public String getDistanceToString(SharedPreferences pref, Context context) {
        // Stored coordinates of -1 mean no known location.
        boolean isTrackingLocation = pref.getBoolean(context.getString(R.string.preference_tracking_location), false);
        double locLat = Utils.getDouble(pref, context.getString(R.string.preference_loc_lat), -1);
        double locLng = Utils.getDouble(pref, context.getString(R.string.preference_loc_lng), -1);

        if (!isTrackingLocation) {
            return "Location service is currently off";
        } else if (locLat != -1 && locLng != -1) {
            int[] placeArray = Utils.getDistanceValueArray(context, pref);

            Location phoneLocation = new Location("");
            phoneLocation.setLatitude(locLat);
            phoneLocation.setLongitude(locLng);
            float distance = phoneLocation.distanceTo(getLocation());

            // The radius index must be a valid index into the preference-based array, or the
            // lookup throws.
            float range = placeArray[getPlaceRadiusIndex()];

            String distString;

            //check the current preference
            boolean isUsingMetric = pref.getBoolean(context.getString(R.string.preference_metric), Utils.isLocaleEU());

            // The metric preference defaults to Utils.isLocaleEU when unset.
            if (isUsingMetric) {
                // distance will be in meters
                distString = distance < 1000
                        ? distance + " meters"
                        : Math.round((double) distance / 1000) + " km";

            } else {
                // distance will be in yards.
                long inYards = Math.round(distance * 1.09361);
                // Meters times 1.09361 give yards. Example: 2500 m gives 2734 yards, at least
                // 1760, and 2734 / 1760 rounds to 2, giving "2 miles"; a rounded value of 1 gives
                // "1 mile". In metric, 1500 m gives Math.round(1.5) = "2 km", and under 1000 m the
                // raw float is shown.
                distString = inYards < (1760)
                        ? inYards + " yards"
                        : (Math.round(inYards / 1760.0) == 1) ? "1 mile" : Math.round(inYards / 1760.0) + " miles";
            }

            // Uses the same inclusive radius test as updatePlaceEnabled.
            String distanceTo = distance <= range
                    ? "You are currently at this location"
                    : "You are currently " + distString + " away from this location";

            return distanceTo;
        } else {
            return "Your location is not yet found";
        }
    }

    public boolean updateTimeEnabled() {
        // The window is open when the next end alarm comes before the next start alarm. Example:
        // window 9:00 to 17:00 at 12:00 gives an end today and a start tomorrow, so it is open.
        long startTime = getNextAlarmTime(true);
        long endTime = getNextAlarmTime(false);
        if (getTimeTrigger()) {
            // Without a time trigger the stored flag is returned unchanged.
            mTimeEnabled = endTime < startTime;
        }
        LogUtils.log(TAG, "updateTimeEnabledPOS: " + getUnstablePosition() + " NOW: " + System.currentTimeMillis() + " FROM: " + startTime + " TO: " + endTime + " ON: " + (endTime < startTime));
        return mTimeEnabled;
    }

    public boolean updateDrivingEnabled(Context context, SharedPreferences pref) {
        if (mDrivingTrigger) {
            // Copies the shared is-driving preference; without a driving trigger the flag is
            // forced false.
            mDrivingEnabled = pref.getBoolean(context.getString(R.string.preference_is_driving), false);
        } else {
            mDrivingEnabled = false;
        }
        return mDrivingEnabled;
    }

    public boolean updatePlaceEnabled(Context context, SharedPreferences pref) {
        if (mPlaceTrigger) {
            boolean isTrackingLocation = pref.getBoolean(context.getString(R.string.preference_tracking_location), false);
            double locLat = Utils.getDouble(pref, context.getString(R.string.preference_loc_lat), -1);
            double locLng = Utils.getDouble(pref, context.getString(R.string.preference_loc_lng), -1);

            // No tracking or an unknown position, marked by -1, counts as not at the place.
            if (

                    !isTrackingLocation ||
                            locLat == -1 ||
                            locLng == -1
                    ) {
                mPlaceEnabled = false;

            } else {
                int[] placeArray = Utils.getDistanceValueArray(context, pref);

                Location phoneLocation = new Location("");
                phoneLocation.setLatitude(locLat);
                phoneLocation.setLongitude(locLng);
                float distance = phoneLocation.distanceTo(getLocation());

                float range = placeArray[getPlaceRadiusIndex()];

                // Inclusive: a distance exactly equal to the radius counts as at the place.
                mPlaceEnabled = distance <= range;
            }
            LogUtils.log(TAG, "updatePlaceEnabled " + mPlaceEnabled);
        } else {
            mPlaceEnabled = false;
        }
        return mPlaceEnabled;
    }

    public boolean isEveryDayEnabled() {
        return mTimeSunday && mTimeMonday && mTimeTuesday && mTimeWednesday && mTimeThursday && mTimeFriday && mTimeSaturday;
    }

    public boolean isEveryDayDisabled() {
        return !mTimeSunday && !mTimeMonday && !mTimeTuesday && !mTimeWednesday && !mTimeThursday && !mTimeFriday && !mTimeSaturday;
    }

    public boolean shouldStartLocation(Context context, SharedPreferences preferences, int lastLocationTime, int min5) {
        // True only when the last run time is -1 or has reached min5, the profile is on with a
        // place trigger, any time trigger's window is open, and premium is active.
        return (lastLocationTime == -1 || lastLocationTime >= min5) && mSwitchEnabled && mPlaceTrigger && (!mTimeTrigger || mTimeEnabled) && Utils.isPremiumActive(context, preferences);
    }

    public boolean shouldWatchDriving(Context context, SharedPreferences preferences, int lastWatchTime, int min5) {
        // Same rules as shouldStartLocation, applied to the driving trigger.
        return (lastWatchTime == -1 || lastWatchTime >= min5) && mSwitchEnabled && mDrivingTrigger && (!mTimeTrigger || mTimeEnabled) && Utils.isPremiumActive(context, preferences);
    }

    public boolean shouldStartAlarm() {
        // Needs a stored database id as well as an active time trigger.
        return mSwitchEnabled && mTimeTrigger && mDatabaseId > -1;
    }

    public boolean shouldUpdateLocationChildView() {
        return mSwitchEnabled && mPlaceTrigger;
    }

    public boolean shouldUpdateDrivingChildView() {
        return mSwitchEnabled && mDrivingTrigger;
    }

    private String convertLat(Place place) {
        // FORMAT_SECONDS yields "degrees:minutes:seconds"; degrees and minutes are kept with ° and
        // ' marks, and the absolute value drops the hemisphere, so 37.5 and -37.5 both give
        // 37°30'.
        String dmsFormat = Location.convert(Math.abs(place.getLatLng().latitude), Location.FORMAT_SECONDS);
        String[] dmsSplit = dmsFormat.split(":");
        return dmsSplit[0] + "\u00b0" + dmsSplit[1] + "'";
    }

    /**
     * An empty or null name gets a random filler name, and a name of 26 or more characters is cut
     * to its first 25. Equal start and end times would make the start and end alarms coincide, so
     * the window could never open; the end is moved two minutes later.
     */
    public void fixNameAndTime(Context context) {
        String name = getProfileName();
        if (name == null || name.isEmpty()) {
            setRandomName(context);
        } else {
            if (name.length() > 25) {
                setProfileName(name.substring(0, 25));
            }
        }

        if (getFromTimeHour() == getToTimeHour() && getFromTimeMinute() == getToTimeMinute()) {
            // Example: 23:59 to 23:59 gives toMinute 61, hour (23 + 1) % 24 = 0 and minute 1, so
            // the end becomes 00:01.
            int toMinute = getToTimeMinute() + 2;
            setToTimeHour((getToTimeHour() + toMinute / 60) % 24);
            setToTimeMin(toMinute % 60);
        }
    }

    private void setRandomName(Context context) {
        Random random = new Random();
        // Returns 0 to 12, one value for each of the thirteen filler strings.
        int i = random.nextInt(13);

        String nameFiller;

        switch (i) {
            case 0:
                nameFiller = context.getString(R.string.home_group_name_filler_00);
                break;
            case 1:
                nameFiller = context.getString(R.string.home_group_name_filler_01);
                break;
            case 2:
                nameFiller = context.getString(R.string.home_group_name_filler_02);
                break;
            case 3:
                nameFiller = context.getString(R.string.home_group_name_filler_03);
                break;
            case 4:
                nameFiller = context.getString(R.string.home_group_name_filler_04);
                break;
            case 5:
                nameFiller = context.getString(R.string.home_group_name_filler_05);
                break;
            case 6:
                nameFiller = context.getString(R.string.home_group_name_filler_06);
                break;
            case 7:
                nameFiller = context.getString(R.string.home_group_name_filler_07);
                break;
            case 8:
                nameFiller = context.getString(R.string.home_group_name_filler_08);
                break;
            case 9:
                nameFiller = context.getString(R.string.home_group_name_filler_09);
                break;
            case 10:
                nameFiller = context.getString(R.string.home_group_name_filler_10);
                break;
            case 11:
                nameFiller = context.getString(R.string.home_group_name_filler_11);
                break;
            case 12:
                nameFiller = context.getString(R.string.home_group_name_filler_12);
                break;
            default:
                nameFiller = "New";
                break;
        }

        // Wraps the filler, so the name reads "My <filler> Profile".
        setProfileName("My " + nameFiller + " Profile");
    }


    public int getMessageColor(boolean contactsEnabled) {
        // Color code 0 when switched off; when on, 2 or 1 depending on the caller's
        // contactsEnabled flag.
        return mSwitchEnabled ? (contactsEnabled ? 2 : 1) : 0;
    }

    public int getTimeColor() {
        // Calls updateTimeEnabled, so reading the color also rewrites mTimeEnabled.
        return mSwitchEnabled ? (updateTimeEnabled() ? 2 : 0) : 1;
    }

    public int getPlaceColor(HomeActivity activity, SharedPreferences pref) {
        boolean isServiceRunning = activity.isServiceRunning();
        boolean isTrackingLocation = pref.getBoolean(activity.getString(R.string.preference_tracking_location), false);
        // Refreshes mPlaceEnabled as a side effect before the color is chosen.
        updatePlaceEnabled(activity, pref);

        // With the profile on, the service running and tracking on, the code is 0 when away from
        // the place and 2 when at it; any other case gives 1.
        if (mSwitchEnabled && !mPlaceEnabled && isServiceRunning && isTrackingLocation) {
            return 0;
        } else if (mSwitchEnabled && isServiceRunning && isTrackingLocation) {
            return 2;
        } else {
            return 1;
        }
    }

    public int getDrivingColor(HomeActivity activity, SharedPreferences pref) {
        boolean isServiceRunning = activity.isServiceRunning();
        boolean isWatchlistEmpty = pref.getBoolean(activity.getString(R.string.preference_driving_watchlist_empty), false);
        boolean isDriving = pref.getBoolean(activity.getString(R.string.preference_is_driving), false);

        // Reads the shared is-driving preference directly instead of mDrivingEnabled: 0 when not
        // driving, 2 when driving, and 1 when the profile is off, the service is stopped or the
        // watchlist flag is set.
        if (mSwitchEnabled && !isDriving && isServiceRunning && !isWatchlistEmpty) {
            return 0;
        } else if (mSwitchEnabled && isServiceRunning && !isWatchlistEmpty) {
            return 2;
        } else {
            return 1;
        }
    }

    public int getContactsColor() {
        return mSwitchEnabled ? 2 : 1;
    }

    /**
     * Rebuilds instances through the Parcel constructor; cloneGroup uses it too.
     */
    public static final Creator<HomeGroupData> CREATOR = new Creator<HomeGroupData>() {
        @Override
        public HomeGroupData createFromParcel(Parcel in) {
            return new HomeGroupData(in);
        }

        @Override
        public HomeGroupData[] newArray(int size) {
            return new HomeGroupData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field; both cloning and
        // parceling depend on it.
        dest.writeLong(mId);
        dest.writeLong(mDatabaseId);
        dest.writeInt(mUnstableGroupPosition);
        dest.writeString(mProfileName);
        dest.writeString(mTextMessage);
        dest.writeString(mAttachedUri);
        dest.writeByte((byte) (mReplyToTexts ? 1 : 0));
        dest.writeByte((byte) (mReplyToCalls ? 1 : 0));
        dest.writeString(mReplyToApps);
        dest.writeByte((byte) (mSwitchEnabled ? 1 : 0));
        dest.writeByte((byte) (mTimeEnabled ? 1 : 0));
        dest.writeByte((byte) (mPlaceEnabled ? 1 : 0));
        dest.writeByte((byte) (mDrivingEnabled ? 1 : 0));
        dest.writeByte((byte) (mTimeTrigger ? 1 : 0));
        dest.writeInt(mFromTimeHour);
        dest.writeInt(mFromTimeMin);
        dest.writeInt(mToTimeHour);
        dest.writeInt(mToTimeMin);
        dest.writeByte((byte) (mTimeSunday ? 1 : 0));
        dest.writeByte((byte) (mTimeMonday ? 1 : 0));
        dest.writeByte((byte) (mTimeTuesday ? 1 : 0));
        dest.writeByte((byte) (mTimeWednesday ? 1 : 0));
        dest.writeByte((byte) (mTimeThursday ? 1 : 0));
        dest.writeByte((byte) (mTimeFriday ? 1 : 0));
        dest.writeByte((byte) (mTimeSaturday ? 1 : 0));
        dest.writeByte((byte) (mPlaceTrigger ? 1 : 0));
        dest.writeString(mPlaceName);
        dest.writeString(mPlaceAddress);
        dest.writeDouble(mPlaceLat);
        dest.writeDouble(mPlaceLong);
        dest.writeInt(mPlaceRadiusIndex);
        dest.writeByte((byte) (mDrivingTrigger ? 1 : 0));
        dest.writeByte((byte) (mContactTrigger ? 1 : 0));
        dest.writeLong(mContactGroupId);
        dest.writeByte((byte) (mContactWhitelist ? 1 : 0));
        dest.writeString(mContactGroupName);
        dest.writeByte((byte) (mQuickProfile ? 1 : 0));
        dest.writeInt(mViewType);
    }
}
