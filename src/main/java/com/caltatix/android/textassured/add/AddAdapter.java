/*
 * Turns the groups of an AddProfileDataProvider into an expandable list for building one reply
 * profile: a message group with an editable text field, plus contact, time, place and driving
 * trigger groups, each with a switch header and one settings child view. Binding reads from and
 * writes into the single HomeGroupData held in mDataPackage, which is also handed to
 * EditMessageHelper, so message edits and trigger settings land in one shared object. Most clicks,
 * switch changes and focus changes are not acted on here but forwarded through the EventListener
 * set with setEventListener. The whitelist radios and the radius spinner write straight into the
 * data package instead. Groups can only expand once the add tutorial level in the default
 * SharedPreferences reaches ADD_TUT_COMPLETE, and each trigger switch shows whether its group is
 * expanded.
 */
package com.caltatix.android.textassured.add;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.AddProfileDataProvider;
import com.caltatix.android.textassured.common.data.ContactGroupData;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.home.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.ybq.android.spinkit.SpinKitView;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.kyleduo.switchbutton.SwitchButton;
import com.rey.material.widget.Button;
import com.rey.material.widget.RadioButton;

import io.codetail.widget.RevealFrameLayout;

/**
 * This class initialises and binds the views to the corresponding RecyclerView view holder.
 * In here is where the data package is set and where addtional views are initialised.
 */

class AddAdapter extends AbstractExpandableItemAdapter<AddAdapter.MyGroupViewHolder, AddAdapter.MyChildViewHolder> {

    private static final String TAG = "AddAdapter";
    private AddProfileDataProvider mProvider;
    private AddFragment mFragment;
    /**
     * Written by onBindTimeChild just before it calls setDayTextStyle, which reads it, so a time
     * child must set this flag before any day button is styled.
     */
    private boolean mWeekdaysFaded = true;
    /**
     * The profile being edited; the listeners below change it in place, so changes show up
     * wherever else this object is held.
     */
    private HomeGroupData mDataPackage;
    private EditMessageHelper mEditMessageHelper;
    private HomeActivity mHomeActivity;
    private SharedPreferences mSharedPrefs;
    /**
     * Stays null until setEventListener is called; every forwarding path checks for null, so
     * events raised before that are silently dropped.
     */
    private EventListener mEventListener;
    /**
     * Created once in the constructor and shared by all holders, so re-binding a recycled holder
     * reuses the same instance instead of allocating a new one.
     */
    private View.OnClickListener mOnItemClickListener;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private CompoundButton.OnCheckedChangeListener mOnRadioChangeListener;

    /**
     * The data package must be non-null for the time, driving and initial-expansion paths, which
     * call it without a null check.
     */
    public AddAdapter(AddProfileDataProvider provider, AddFragment addFragment, HomeGroupData data, HomeActivity activity) {

        mProvider = provider;
        mFragment = addFragment;
        mDataPackage = data;

        // Stable ids rely on getGroupId returning the provider's group id; child ids are only
        // their position, which is unique within one group.
        setHasStableIds(true);
        mHomeActivity = activity;
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mHomeActivity);
        // Built before the listener is attached below, and shares mDataPackage so message text and
        // trigger settings end up in one object.
        mEditMessageHelper = new EditMessageHelper(mDataPackage, mHomeActivity, mFragment);

        // Set listener
        mEditMessageHelper.setEventListener(new EditMessageHelper.EditMessageEventListener() {
            @Override
            public void onMessageChanged() {
                if (mEventListener != null) {
                    mEventListener.onMessageChanged();
                }
            }

            @Override
            public void attachedContainerClicked(View view) {
                // A click on the attached container inside the message group is reported as an
                // ordinary item click, so the receiver tells it apart by the view's id.
                if (mEventListener != null) {
                    mEventListener.onItemClicked(view);
                }
            }
        });

        // Init all onclick listeners
        mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                onSwitchChecked(button);
            }
        };

        mOnRadioChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Keeps the two radios mutually exclusive. For example, checking whitelist calls
                // blacklist.setChecked(false); if blacklist was checked, its own callback runs
                // with isChecked false, calls whitelist.setChecked(true), which is no change and
                // so stops the chain, and stores whitelist as !false, which is true, matching the
                // first write.
                if (compoundButton.getId() == R.id.contact_whitelist) {
                    // Set black list to opposite of white list
                    RadioButton blackListButton = compoundButton.getRootView().findViewById(R.id.contact_blacklist);
                    blackListButton.setChecked(!isChecked);
                    // Set data package to this one
                    if (mDataPackage != null) {
                        mDataPackage.setContactWhitelist(isChecked);
                    }
                }
                else if (compoundButton.getId() == R.id.contact_blacklist) {
                    // Set white list to opposite of black list
                    RadioButton whiteListButton = compoundButton.getRootView().findViewById(R.id.contact_whitelist);
                    whiteListButton.setChecked(!isChecked);
                    // Set data package to this one
                    if (mDataPackage != null) {
                        // The blacklist radio stores the inverse, so the data package keeps a
                        // single whitelist flag rather than two separate values.
                        mDataPackage.setContactWhitelist(!isChecked);
                    }
                }
            }
        };

        mOnItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEventListener != null) {
                    mEventListener.onItemClicked(view);
                }
            }
        };


    }

    /**
     * Only forwards the change; the checked state is not written to the data package here.
     */
    private void onSwitchChecked(CompoundButton switchView) {
        if (mEventListener != null) {
            mEventListener.onSwitchChecked(switchView);
        }
    }

    @Override
    public int getGroupCount() {
        return mProvider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return mProvider.getChildCount(groupPosition);
    }

    /**
     * Comes from the provider so ids stay stable across data changes; setHasStableIds(true) in the
     * constructor depends on this.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return mProvider.getGroupItem(groupPosition).getGroupId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Only two group layouts exist: the message group gets TYPE_MESSAGE and every other position
     * gets TYPE_TRIGGER.
     */
    @Override
    public int getGroupItemViewType(int groupPosition) {
        return (groupPosition == Constants.ADD_GROUPS.MESSAGE_GROUP) ? Constants.ADD_GROUP_VIEWTYPES.TYPE_MESSAGE : Constants.ADD_GROUP_VIEWTYPES.TYPE_TRIGGER;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // Packs the group into the tens digit so onCreateChildViewHolder can recover it with
        // viewType / 10. For example, group 3 with child 1 gives 31, and 31 / 10 = 3. This holds
        // only while a group has fewer than ten children.
        return groupPosition * 10 + childPosition;
    }

    /**
     * A missing tutorial preference reads as 0, which keeps every group collapsed. After the
     * tutorial, a trigger group starts expanded only when its own trigger flag in the data package
     * is on; the message group and any other position start collapsed.
     */
    @Override
    public boolean getInitialGroupExpandedState(int groupPosition) {
        // set tutorial groups expanded initially
        String tutorialPref = mHomeActivity.getString(R.string.preference_add_tutorial_level);
        int tutorialStep = mSharedPrefs.getInt(tutorialPref, 0);

        // if the tutorial has not been learnt yet, just collapse all
        if (tutorialStep < Constants.ADD_TUTORIAL_LEVELS.ADD_TUT_COMPLETE) {
            return false;
        }
        if (groupPosition == Constants.ADD_GROUPS.TIME_GROUP && mDataPackage.getTimeTrigger()) {
            return true;
        }
        else if (groupPosition == Constants.ADD_GROUPS.PLACE_GROUP && mDataPackage.getPlaceTrigger()) {
            return true;
        }
        else if (groupPosition == Constants.ADD_GROUPS.DRIVE_GROUP && mDataPackage.getDrivingTrigger()) {
            return true;
        }
        else if (groupPosition == Constants.ADD_GROUPS.CONTACT_GROUP && mDataPackage.getContactTrigger()) {
            return true;
        }

        return false;
    }

    @Override
    public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        MyGroupViewHolder vh;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Anything other than the message type gets the trigger header layout, so the cast in
        // bindTriggerGroup matches the holder created here.
        if (viewType != Constants.ADD_GROUP_VIEWTYPES.TYPE_MESSAGE) {
            // Normal group
            View v = inflater.inflate(R.layout.list_add_group, parent, false);

            vh = new AddGroupViewHolder(v);
        } else {
            // Edit text group
            View v = inflater.inflate(R.layout.list_add_group_msg, parent, false);

            vh = new EditMessageViewHolder(v);
        }

        return vh;
    }

    @Override
    public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        MyChildViewHolder vh;
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Decodes the group from the type built in getChildItemViewType; the chosen holder class
        // must match the cast in the matching onBind method.
        switch (viewType / 10) {
            case Constants.ADD_GROUPS.CONTACT_GROUP:
                View v = inflater.inflate(R.layout.list_add_contacts, parent, false);
                vh = new ContactChildViewHolder(v);
                break;
            case Constants.ADD_GROUPS.TIME_GROUP:
                v = inflater.inflate(R.layout.list_add_time, parent, false);
                vh = new TimeChildViewHolder(v);
                break;
            case Constants.ADD_GROUPS.PLACE_GROUP:
                v = inflater.inflate(R.layout.list_add_location, parent, false);
                vh = new LocationChildViewHolder(v);
                break;
            case Constants.ADD_GROUPS.DRIVE_GROUP:
                v = inflater.inflate(R.layout.list_add_driving, parent, false);
                vh = new DrivingChildViewHolder(v);
                break;
            default:
                v = inflater.inflate(R.layout.list_add_time, parent, false);
                vh = new ContactChildViewHolder(v);
                break;
        }
        return vh;
    }

    @Override
    public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {
        // The view type decides which binder runs, and each binder casts the holder to the class
        // created for that type.
        if (viewType != Constants.ADD_GROUP_VIEWTYPES.TYPE_MESSAGE) {
            bindTriggerGroup(holder, groupPosition);
        }
        else {
            bindMessageGroup(holder);
        }

    }

    /**
     * This is for binding data to the message text view
     *
     * @param holder - the viewholder
     */
    public void bindMessageGroup(MyGroupViewHolder holder) {
        // The cast assumes the holder was created for TYPE_MESSAGE by onCreateGroupViewHolder.
        final EditMessageViewHolder vh = (EditMessageViewHolder) holder;
        mEditMessageHelper.bindToViewHolder(vh);

        // Set listeners
        mEditMessageHelper.getEditText().setOnFocusChangeListener((view, hasFocus) -> {
            if (mEventListener != null) {
                mEventListener.onMessageFocusChange(hasFocus);
            }
            if (hasFocus) {
                mFragment.setOnTouchListenerKeyboard(true);
                mEditMessageHelper.setOnTouchListenerKeyboard(true);
            }
        });

    }

    /**
     * Safe to call before any bind, because the helper is built in the constructor and the null
     * check only guards that path.
     */
    public void attachDetachAnimation() {
        if (mEditMessageHelper != null) {
            mEditMessageHelper.attachDetachImage();
        }
    }

    /**
     * This is for binding data to the trigger text view
     *
     * @param holder
     * @param groupPosition
     */
    public void bindTriggerGroup(MyGroupViewHolder holder, int groupPosition) {

        mProvider.getGroupItem(groupPosition);
        final AddGroupViewHolder vh = (AddGroupViewHolder) holder;
        String text;
        int resId = R.drawable.ic_time_black_24dp;
        // Picks the header label and icon by position; a position that is not one of the four
        // triggers falls back to the time label with the initial time icon.
        switch (groupPosition) {
            case Constants.ADD_GROUPS.CONTACT_GROUP:
                text = "Reply to Specific Contacts";
                resId = R.drawable.ic_people_black_24dp;
                break;
            case Constants.ADD_GROUPS.TIME_GROUP:
                text = "Reply During a Set Time";
                resId = R.drawable.ic_time_black_24dp;
                break;
            case Constants.ADD_GROUPS.PLACE_GROUP:
                text = "Reply While at a Place";
                resId = R.drawable.ic_place_black_24dp;
                break;
            case Constants.ADD_GROUPS.DRIVE_GROUP:
                text = "Reply While Driving";
                resId = R.drawable.ic_car_black_24dp;
                break;
            default:
                text = "Reply During a Set Time";
                break;
        }

        // set item icon
        vh.mImageView.setImageResource(resId);
        // set item text
        vh.mTextView.setText(text);
        // set the trigger switch listener
        vh.mSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // whole item click listener
        vh.mContainer.setOnClickListener(mOnItemClickListener);
        // make the group item view clickable
        vh.itemView.setClickable(true);

        // update switch and group background when the expand state was updated
        final int expandState = holder.getExpandStateFlags();
        if ((expandState & Expandable.STATE_FLAG_IS_UPDATED) != 0) {

            boolean expanded = ((expandState & Expandable.STATE_FLAG_IS_EXPANDED) != 0);
            // Without removing the listener first, this programmatic setChecked would reach
            // onSwitchChecked and be forwarded as if the user had flipped the switch.
            vh.mSwitch.setOnCheckedChangeListener(null); // prevent onchecked changes firing from here
            // The switch mirrors the expanded state; for example, an expanded group shows its
            // switch on whatever the stored trigger flag says.
            vh.mSwitch.setChecked(expanded); // set according to group state, NOT actual pref value!!
            vh.mSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
            // Reimplement toggle on click listener
            vh.mSwitch.setOnClickListener(mOnItemClickListener);

            // update CardView background
            int bgResId;
            if (expanded) {
                bgResId = R.drawable.bg_add_group_item_expanded_state;
            } else {
                bgResId = R.drawable.bg_add_group_item_normal_state;
            }

            holder.mContainer.setBackgroundResource(bgResId);
        }
    }

    @Override
    public void onBindChildViewHolder(MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {

        //Set background of child items
        holder.mContainer.setBackgroundResource(R.drawable.bg_add_item_normal_state);

        // Dispatches by group position, not view type; a position that matches no case gets only
        // the background reset above.
        switch (groupPosition) {
            case Constants.ADD_GROUPS.CONTACT_GROUP:
                onBindContactsChild(holder);
                break;
            case Constants.ADD_GROUPS.TIME_GROUP:
                onBindTimeChild(holder);
                break;
            case Constants.ADD_GROUPS.PLACE_GROUP:
                onBindLocationChild(holder);
                break;
            case Constants.ADD_GROUPS.DRIVE_GROUP:
                onBindDrivingChild(holder);
                break;
        }
    }

    /**
     * Bind the time child text views
     *
     * @param holder
     */
    public void onBindTimeChild(MyChildViewHolder holder) {
        // Init the views for readability
        TimeChildViewHolder vh = (TimeChildViewHolder) holder;
        // Set whether the week views are faded depending on the reply on at the moment
        if (mDataPackage.isEveryDayDisabled()) {
            mWeekdaysFaded = true;
        } else if (mDataPackage.isEveryDayEnabled()) {
            mWeekdaysFaded = true;
            mDataPackage.flipAllWeekdays();
        } else {
            mWeekdaysFaded = false;
        }
        // Set the onclick listener
        vh.mFromTimeButton.setOnClickListener(mOnItemClickListener);

        // Set from time text
        vh.mFromTimeButton.setText(mDataPackage.getFromTimeStringUpper());

        vh.mToTimeButton.setOnClickListener(mOnItemClickListener);

        // Set to time text
        vh.mToTimeButton.setText(mDataPackage.getToTimeStringUpper());

        //Set onclicks days of the week
        vh.mSundayButton.setOnClickListener(mOnItemClickListener);
        vh.mMondayButton.setOnClickListener(mOnItemClickListener);
        vh.mTuesdayButton.setOnClickListener(mOnItemClickListener);
        vh.mWednesdayButton.setOnClickListener(mOnItemClickListener);
        vh.mThursdayButton.setOnClickListener(mOnItemClickListener);
        vh.mFridayButton.setOnClickListener(mOnItemClickListener);
        vh.mSaturdayButton.setOnClickListener(mOnItemClickListener);

        //Set day text styles
        setDayTextStyle(vh.mSundayButton, mDataPackage, mDataPackage.getTimeSunday());
        setDayTextStyle(vh.mMondayButton, mDataPackage, mDataPackage.getTimeMonday());
        setDayTextStyle(vh.mTuesdayButton, mDataPackage, mDataPackage.getTimeTuesday());
        setDayTextStyle(vh.mWednesdayButton, mDataPackage, mDataPackage.getTimeWednesday());
        setDayTextStyle(vh.mThursdayButton, mDataPackage, mDataPackage.getTimeThursday());
        setDayTextStyle(vh.mFridayButton, mDataPackage, mDataPackage.getTimeFriday());
        setDayTextStyle(vh.mSaturdayButton, mDataPackage, mDataPackage.getTimeSaturday());
    }

    /**
     * This sets the text color of the weekday buttons according to the weekday enabled
     *
     * @param button - the view being binded
     * @param data   - the data package that holds the enabled weekdays
     * @param option
     */
    public void setDayTextStyle(Button button, HomeGroupData data, boolean option) {
        // Fading takes priority over the day's own flag. When days are not faded, an enabled day
        // is bold primary and a disabled one is light.
        if (mWeekdaysFaded) {
            button.setTextAppearance(R.style.PrimaryDisabled);
        } else if (option) {
            button.setTextAppearance(R.style.PrimaryBoldBody1);
        } else {
            button.setTextAppearance(R.style.LightTextBody1);
        }
    }

    /**
     * Bind location views to data
     *
     * @param holder - The holder that is being binded to
     */
    public void onBindLocationChild(MyChildViewHolder holder) {
        // Init the views for readability
        LocationChildViewHolder vh = (LocationChildViewHolder) holder;
        // If user has selected a location, otherwise just leave the view initialised with the static map
        if (mDataPackage != null && !mDataPackage.getPlaceName().isEmpty()) {

            // Set the URL that loads the static map image
            String mapUrl = "http://maps.google.com/maps/api/staticmap?&markers=" + mDataPackage.getPlaceLat()
                    + "," + mDataPackage.getPlaceLong() + "&zoom=12&size=112x96";
            // Apply the padding and other small things
            int padding = mHomeActivity.getResources().getDimensionPixelOffset(R.dimen.image_padding);
            vh.mMapImage.setPadding(padding, padding, padding, padding);
            vh.mMapImage.setAlpha(1f);
            vh.mMapText.setTextAppearance(R.style.HomeItemText);
            // Load the static map
            Glide.with(mHomeActivity)
                    .load(mapUrl)
                    .apply(new RequestOptions().centerCrop())
                    .into(vh.mMapImage);

            // Set the map text view to the place name and address
            String text;
            // Avoids showing the name twice. For example, name "Cafe" with address "Cafe, 1 Main
            // St" shows only the address; name "Home" with address "1 Main St" shows both on two
            // lines.
            if (mDataPackage.getPlaceAddress().contains(mDataPackage.getPlaceName())) {
                text = mDataPackage.getPlaceAddress();
            } else {
                text = mDataPackage.getPlaceName() + "\n" + mDataPackage.getPlaceAddress();
            }
            vh.mMapText.setText(text);

            // Init the spinner that allows the user to choose a radius
            MaterialSpinner spinner = vh.mSettingsSpinner;
            // Spinner entries come from Utils using the shared preferences, and the stored radius
            // index is treated as a position in this array.
            String[] array = Utils.getDistanceStringArray(mHomeActivity, mSharedPrefs);
            ArrayAdapter<String> distanceAdapter = new ArrayAdapter<String>(mHomeActivity, R.layout.spin_item, array);
            distanceAdapter.setDropDownViewResource(R.layout.spin_dropdown_ripple);
            spinner.setAdapter(distanceAdapter);

            // An index of -1 means no radius has been chosen yet. It is replaced by 0 and written
            // back, so the data package and the spinner agree from the first bind.
            if (mDataPackage.getPlaceRadiusIndex() == -1) {
                mDataPackage.setPlaceRadiusIndex(0);
                spinner.setSelectedIndex(0);
            } else {
                spinner.setSelectedIndex(mDataPackage.getPlaceRadiusIndex());
            }

            // The selection is written straight into the data package and is not forwarded through
            // the EventListener.
            spinner.setOnItemSelectedListener((view, position, id, item) -> {
                mDataPackage.setPlaceRadiusIndex(position);
            });

            // Make radius and settings visible
            vh.mSettingsContainer.setVisibility(View.VISIBLE);
        }

        // Premium status is checked on each bind. When it is inactive, the prompt is left in place
        // and its button opens the premium flow; the dismiss listener checks again so the prompt
        // hides right after a purchase.
        if (Utils.isPremiumActive(mHomeActivity, mSharedPrefs)) {
            vh.mPremiumLayout.setVisibility(View.GONE);
        } else {
            // Create listener to remove view if bought
            DialogInterface.OnDismissListener dismissListener = dialogInterface -> {
                if (Utils.isPremiumActive(mHomeActivity, mSharedPrefs)) {
                    vh.mPremiumLayout.setVisibility(View.GONE);
                }
            };
            // Set onclick listener
            vh.mPremiumButton.setOnClickListener(view -> mHomeActivity.onPremiumNav(dismissListener));
        }

        // Set spinkit invisible
        vh.mSpinKit.setVisibility(View.GONE);
        // Set button onclick to open map
        vh.mMapButton.setOnClickListener(mOnItemClickListener);
    }

    /**
     * Bind the driving detection views, hiding the premium prompt if premium is active
     *
     * @param holder the view holder that will be primed for driving detection
     */
    public void onBindDrivingChild(MyChildViewHolder holder) {
        // Uses the same premium prompt pattern as the location child, with the same layout ids.
        DrivingChildViewHolder vh = (DrivingChildViewHolder) holder;

        // If user has premium, set premium views to be invisible
        if (Utils.isPremiumActive(mHomeActivity, mSharedPrefs)) {
            vh.mPremiumLayout.setVisibility(View.GONE);
        } else {
            // Create listener to remove view if bought
            DialogInterface.OnDismissListener dismissListener = dialogInterface -> {
                if (Utils.isPremiumActive(mHomeActivity, mSharedPrefs)) {
                    vh.mPremiumLayout.setVisibility(View.GONE);
                }
            };
            // Set onclick listener
            vh.mPremiumButton.setOnClickListener(view -> mHomeActivity.onPremiumNav(dismissListener));
        }

        // get preference value on which method the user chose in settings
        int method_value = mSharedPrefs.getInt(mHomeActivity.getString(R.string.preference_driving_method), 0);

        vh.mDrivingText.setText(getDrivingTextSpannable(method_value), TextView.BufferType.SPANNABLE);
        // Set onclick listener
        vh.mDrivingSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHomeActivity.createDrivingSettingsDialog().show();
            }
        });
    }

    /**
     * Returns spannable driving text
     *
     * @param method_value - driving option value
     */
    public Spannable getDrivingTextSpannable(int method_value) {
        String text;
        String boldText;

        switch (method_value) {
            case 1:
                text = mHomeActivity.getString(R.string.driving_method_1);
                boldText = "Bluetooth";
                break;
            case 2:
                text = mHomeActivity.getString(R.string.driving_method_2);
                boldText = "Speed";
                break;
            default:
                text = mHomeActivity.getString(R.string.driving_method_0);
                boldText = "Default";
        }

        Spannable spannable = new SpannableString(text);
        // Only the first occurrence of the key word is colored; for example, with key word "Speed"
        // starting at index 10, the span covers 10 to 15.
        spannable.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(mHomeActivity, R.color.colorPrimary_dark)),
                text.indexOf(boldText),
                text.indexOf(boldText) + boldText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * Sets the text in the text views to the names of the contacts in the ContactData Package
     *
     * @param holder
     */
    public void onBindContactsChild(MyChildViewHolder holder) {
        // Init readability
        ContactChildViewHolder vh = (ContactChildViewHolder) holder;

        // Set choose contacts button click listener
        vh.mChooseContactsButton.setOnClickListener(mOnItemClickListener);

        // Set the radio buttons to reflect the table
        vh.mWhitelist.setChecked(mDataPackage.getContactWhitelist());
        vh.mBlacklist.setChecked(!mDataPackage.getContactWhitelist());
        // Set their change listeners also to change the data package table
        vh.mWhitelist.setOnCheckedChangeListener(mOnRadioChangeListener);
        vh.mBlacklist.setOnCheckedChangeListener(mOnRadioChangeListener);

        // Set the on click listeners
        vh.mWhitelistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vh.mWhitelist.toggle();
            }
        });

        vh.mBlacklistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vh.mBlacklist.toggle();
            }
        });

        // If there isnt a contact group chosen, just hide the contact count
        if (mDataPackage != null && mDataPackage.getContactGroupName() != null && mDataPackage.getContactGroupName().length() != 0) {
            vh.mContactNumber.setVisibility(View.VISIBLE);

            vh.mContactGroupName.setText(mDataPackage.getContactGroupName());

            // Look up the contact group to count its contacts
            long numberOfContacts = 0;
            long contactGroupId = mDataPackage.getContactGroupId();
            // An id of -1, or an id the activity's contacts provider cannot find, leaves the count
            // at 0, so the text reads "0 contacts".
            if (contactGroupId != -1) {
                ContactGroupData contactGroupData = mHomeActivity.getContactsDataProvider().getItemFromId(contactGroupId);
                if (contactGroupData != null) {
                    numberOfContacts = contactGroupData.getNumOfContacts();
                }
            }
            //Set count of the group
            vh.mContactNumber.setText(numberOfContacts + " contacts");
        } else {
            vh.mContactNumber.setVisibility(View.GONE);
        }
    }

    /**
     * The message group can never expand or collapse. A trigger group can do so only after the
     * tutorial is complete, using the same preference check as getInitialGroupExpandedState.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // check message section
        if (groupPosition == Constants.ADD_GROUPS.MESSAGE_GROUP) {
            return false;
        }

        // check whether tutorial has been learnt before enabling expansion
        String tutorialPref = mHomeActivity.getString(R.string.preference_add_tutorial_level);
        int tutorialStep = mSharedPrefs.getInt(tutorialPref, 0);

        if (tutorialStep < Constants.ADD_TUTORIAL_LEVELS.ADD_TUT_COMPLETE) {
            return false;
        }

        return true;
    }

    /**
     * Can be called after the adapter is built, because every forwarding path reads the field when
     * an event fires.
     */
    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Every group and child layout must contain a FrameLayout with id container, because both bind
     * paths set its background through mContainer.
     */
    public abstract static class MyBaseViewHolder extends AbstractExpandableItemViewHolder {

        public FrameLayout mContainer;

        public MyBaseViewHolder(View v) {
            super(v);
            mContainer = v.findViewById(R.id.container);
        }
    }

    /**
     * Serves as the group type parameter of the adapter; the bind methods cast it down to the
     * holder class chosen in onCreateGroupViewHolder.
     */
    public static class MyGroupViewHolder extends MyBaseViewHolder {
        public MyGroupViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Serves as the child type parameter of the adapter; the bind methods cast it down to the
     * holder class chosen in onCreateChildViewHolder.
     */
    public static class MyChildViewHolder extends MyBaseViewHolder {
        public MyChildViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holds the from and to time buttons and one button for each weekday; all nine forward clicks
     * as item clicks, so the receiver tells them apart by id.
     */
    public static class TimeChildViewHolder extends MyChildViewHolder {
        public Button mFromTimeButton;
        public Button mToTimeButton;
        public Button mSundayButton;
        public Button mMondayButton;
        public Button mTuesdayButton;
        public Button mWednesdayButton;
        public Button mThursdayButton;
        public Button mFridayButton;
        public Button mSaturdayButton;

        public TimeChildViewHolder(View v) {
            super(v);

            // Init the views for readability
            mFromTimeButton = v.findViewById(R.id.from_time_button);
            mToTimeButton = v.findViewById(R.id.to_time_button);
            mSundayButton = v.findViewById(R.id.sunday_button);
            mMondayButton = v.findViewById(R.id.monday_button);
            mTuesdayButton = v.findViewById(R.id.tuesday_button);
            mWednesdayButton = v.findViewById(R.id.wednesday_button);
            mThursdayButton = v.findViewById(R.id.thursday_button);
            mFridayButton = v.findViewById(R.id.friday_button);
            mSaturdayButton = v.findViewById(R.id.saturday_button);
        }
    }

    /**
     * Views are looked up by id from the location layout; the premium ids are the same ones the
     * driving layout uses.
     */
    public static class LocationChildViewHolder extends MyChildViewHolder {

        public ImageView mMapImage, mAttachIcon;
        public MaterialSpinner mSettingsSpinner;
        public LinearLayout mSettingsContainer, mMapInfoContainer;
        public TextView mSliderText;
        public Button mMapButton, mPremiumButton;
        public com.rey.material.widget.TextView mMapText;
        public SpinKitView mSpinKit;
        public RevealFrameLayout mRevealFrame;
        public RelativeLayout mPremiumLayout;

        public LocationChildViewHolder(View v) {
            super(v);
            mMapText = v.findViewById(R.id.map_text);
            mMapImage = v.findViewById(R.id.attached_image);
            mSettingsContainer = v.findViewById(R.id.location_settings_container);
            mMapInfoContainer = v.findViewById(R.id.map_info_container);
            mSettingsSpinner = v.findViewById(R.id.location_settings_spinner);
            mSliderText = v.findViewById(R.id.location_settings_slider_text);
            mMapButton = v.findViewById(R.id.map_button);
            mSpinKit = v.findViewById(R.id.spin_kit);
            mAttachIcon = v.findViewById(R.id.attach_icon);
            mRevealFrame = v.findViewById(R.id.image_reveal_layout);
            mPremiumButton = v.findViewById(R.id.premium_learn_more_button);
            mPremiumLayout = v.findViewById(R.id.premium_learn_more_layout);
        }
    }

    /**
     * The premium button and layout use the same ids as in the location child, so both can share
     * the premium hide logic.
     */
    public static class DrivingChildViewHolder extends MyChildViewHolder {

        public Button mDrivingSettingsButton, mPremiumButton;
        public RelativeLayout mPremiumLayout;
        public com.rey.material.widget.TextView mDrivingText;

        public DrivingChildViewHolder(View v) {
            super(v);
            mDrivingSettingsButton = v.findViewById(R.id.driving_settings_button);
            mPremiumButton = v.findViewById(R.id.premium_learn_more_button);
            mPremiumLayout = v.findViewById(R.id.premium_learn_more_layout);
            mDrivingText = v.findViewById(R.id.driving_detection_text);
        }
    }

    /**
     * The radio buttons hold the whitelist state, while the separate row buttons only toggle them,
     * as wired in onBindContactsChild.
     */
    public static class ContactChildViewHolder extends MyChildViewHolder {

        public com.rey.material.widget.TextView mContactGroupName, mContactNumber;
        public Button mChooseContactsButton, mBlacklistButton, mWhitelistButton;
        public RadioButton mWhitelist, mBlacklist;
        public LinearLayout mContactContainer;

        public ContactChildViewHolder(View v) {
            super(v);

            // Init the views needed
            mContactGroupName = v.findViewById(R.id.contact_group_name);
            mContactNumber = v.findViewById(R.id.contact_number);
            mContactContainer = v.findViewById(R.id.contact_group_container);
            // Radio buttons
            mWhitelist = v.findViewById(R.id.contact_whitelist);
            mBlacklist = v.findViewById(R.id.contact_blacklist);
            // Initialise buttons
            mBlacklistButton = v.findViewById(R.id.contact_blacklist_button);
            mWhitelistButton = v.findViewById(R.id.contact_whitelist_button);
            mChooseContactsButton = v.findViewById(R.id.choose_contacts_button);
        }
    }

    /**
     * The label uses the platform id android.R.id.text1, so the header layout must declare that id
     * for bindTriggerGroup to set the text.
     */
    public static class AddGroupViewHolder extends MyGroupViewHolder {

        public SwitchButton mSwitch;
        public ImageView mImageView;
        public TextView mTextView;

        public AddGroupViewHolder(View v) {
            super(v);
            mSwitch = v.findViewById(R.id.add_group_switch);
            mImageView = v.findViewById(R.id.image_view);
            mTextView = v.findViewById(android.R.id.text1);
        }
    }

    /**
     * Receives the clicked view itself, so one callback can serve the time, day, map, contact and
     * header clicks, which are told apart by view id.
     */
    public interface EventListener {
        void onItemClicked(View view);

        void onMessageChanged();

        void onMessageFocusChange(boolean hasFocus);

        void onSwitchChecked(View switchView);
    }

    /**
     * Brings the expandable state flag constants into scope so bindTriggerGroup can refer to them
     * as Expandable.STATE_FLAG_...
     */
    private interface Expandable extends ExpandableItemConstants {
    }
}
