/*
 * Binds one message-editing row to a HomeGroupData. It copies the data's message text, its
 * reply-to-texts, calls and apps flags and its attached image into an EditMessageViewHolder, and
 * it writes the user's edits back. The constructor builds the click, checkbox and text listeners
 * that every bind shares. bindToViewHolder must run before the click handlers, touch helpers and
 * getEditText, because they read mViewHolder. attachDetachImage loads the attachment with Glide
 * and plays a circular reveal or hide centred on the attach button; while no holder is bound it
 * records the request in mPendingAnimation instead. Reply toggles consult Utils for permissions
 * and premium status, and app replies are stored as a comma-terminated package list that the popup
 * menu edits.
 */
package com.caltatix.android.textassured.add;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.HomeGroupData;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.home.Utils;
import com.caltatix.android.textassured.settings.LogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.rey.material.widget.EditText;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

public class EditMessageHelper {
    private static final String TAG = "EditMessageHelper";
    private HomeGroupData mHomeGroupData;
    private HomeActivity mHomeActivity;
    private Fragment mCallingFragment;
    private TextWatcher mEditMessageWatcher;
    /**
     * Set when attachDetachImage runs before a holder with a reveal layout exists.
     * bindToViewHolder then hooks a retry onto the attached image's layout changes. The flag is
     * cleared only once an animation actually begins.
     */
    private boolean mPendingAnimation = false;
    private EditMessageViewHolder mViewHolder;
    private View.OnClickListener mOnItemClickListener;
    private CompoundButton.OnCheckedChangeListener mOnRadioChangeListener;
    private EditMessageEventListener mEventListener;
    private SharedPreferences mSharedPrefs;
    public EditMessageHelper(HomeGroupData homeGroupData, HomeActivity homeActivity, Fragment callingFragment) {
        mHomeGroupData = homeGroupData;
        mHomeActivity = homeActivity;
        mCallingFragment = callingFragment;
        mSharedPrefs =  PreferenceManager.getDefaultSharedPreferences(mHomeActivity);
        LogUtils.log(TAG, "EditMessageHelper: " + (homeGroupData == null ? null : homeGroupData.getUnstablePosition()));

        // Writes the reply-to-texts or reply-to-calls checkbox state straight into the group data.
        // The apps checkbox also gets this listener, but its id matches neither branch, so
        // checking it changes no data; the app list changes only through the popup.
        mOnRadioChangeListener = (buttonView, isChecked)
                -> {
            if (buttonView.getId() == R.id.reply_texts_checkbox) {
                if (mHomeGroupData != null) {
                    mHomeGroupData.setReplyText(isChecked);
                }
            } else if (buttonView.getId() == R.id.reply_calls_checkbox) {
                if (mHomeGroupData != null) {
                    mHomeGroupData.setReplyCall(isChecked);
                }
            }
        };

        // One listener for the attach button and the three reply buttons, dispatched by view id;
        // clicks from any other id are ignored.
        mOnItemClickListener = v -> {
            switch(v.getId()) {
                case R.id.attach_button:
                    onAttachedContainerClicked(v);
                    break;
                case R.id.reply_texts_button:
                    onReplyTextsViewClicked();
                    break;
                case R.id.reply_calls_button:
                    onReplyCallsViewClicked();
                    break;
                case R.id.reply_apps_button:
                    onReplyAppsViewClicked(v);
                    break;
            }
        };

        mEditMessageWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
                // Stores the whole current text on every edit, then tells the event listener, if
                // one is set, that the message changed.
                mHomeGroupData.setTextMessage(s.toString());
                if(mEventListener != null) {
                    mEventListener.onMessageChanged();
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        };
    }
    public void bindToViewHolder(EditMessageViewHolder viewHolder) {
        mViewHolder = viewHolder;
        if(mPendingAnimation) {
            // Each layout change of the attached image re-runs attachDetachImage. Once the reveal
            // layout exists and the attached state differs from the holder's flag, the animation
            // runs and the pending flag clears.
            viewHolder.mAttachedImage.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> attachDetachImage());
        }
        mViewHolder.mAttachButton.setOnClickListener(mOnItemClickListener);

        if (mHomeGroupData != null) {
            // The text is set before the watcher is attached, so restoring it neither writes it
            // back into the data nor fires onMessageChanged.
            mViewHolder.mEditTextView.setText(mHomeGroupData.getTextMessage());
        }
        mViewHolder.mEditTextView.addTextChangedListener(mEditMessageWatcher);
        mViewHolder.mEditTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        if (mHomeGroupData != null) {
            mViewHolder.mReplyTextsCheckbox.setChecked(mHomeGroupData.getReplyToText());
            mViewHolder.mReplyCallsCheckbox.setChecked(mHomeGroupData.getReplyToCalls());
            // The apps checkbox shows whether the stored package list is non-empty, for example
            // "com.whatsapp," checks it and "" or null leaves it unchecked.
            boolean hasReplyApps = mHomeGroupData.getReplyToAppsString() != null &&
                    mHomeGroupData.getReplyToAppsString().length() > 0;
            mViewHolder.mReplyAppsCheckbox.setChecked(hasReplyApps);
        }
        //set up spinner
        String[] items = mHomeActivity.getResources().getStringArray(R.array.quick_messages);
        mViewHolder.mCannedSpinner.setItems(items);
        // Index 0 is kept selected, so the spinner behaves as a one-shot menu rather than holding
        // a choice.
        mViewHolder.mCannedSpinner.setSelectedIndex(0);
        mViewHolder.mCannedSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner materialSpinner, int position, long id, String item) {
                // Resets to index 0 after every pick. Position 1 clears the message; any other
                // position copies the item's text into the editor, and the watcher then saves it
                // to the data.
                mViewHolder.mCannedSpinner.setSelectedIndex(0);
                if (position == 1) {
                    mViewHolder.mEditTextView.setText("");
                } else {
                    mViewHolder.mEditTextView.setText(item);
                }
            }
        });
        mViewHolder.mCannedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewHolder.mCannedSpinner.expand();
            }
        });
        // Listeners are attached only after the checkboxes are restored from the data, so
        // restoring state does not trigger a write-back.
        mViewHolder.mReplyTextsCheckbox.setOnCheckedChangeListener(mOnRadioChangeListener);
        mViewHolder.mReplyCallsCheckbox.setOnCheckedChangeListener(mOnRadioChangeListener);
        mViewHolder.mReplyAppsCheckbox.setOnCheckedChangeListener(mOnRadioChangeListener);

        mViewHolder.mReplyCallsButton.setOnClickListener(mOnItemClickListener);
        mViewHolder.mReplyTextsButton.setOnClickListener(mOnItemClickListener);
        mViewHolder.mReplyAppsButton.setOnClickListener(mOnItemClickListener);
    }
    //while enabled, touching any reply control hides the keyboard and clears the message focus
    public void setOnTouchListenerKeyboard(boolean enable) {
        if(enable) {
            setOnTouchListenerHelper(mViewHolder.mReplyCallsButton);
            setOnTouchListenerHelper(mViewHolder.mReplyCallsCheckbox);
            setOnTouchListenerHelper(mViewHolder.mReplyTextsButton);
            setOnTouchListenerHelper(mViewHolder.mReplyTextsCheckbox);
            setOnTouchListenerHelper(mViewHolder.mReplyAppsCheckbox);
            setOnTouchListenerHelper(mViewHolder.mReplyAppsButton);
            setOnTouchListenerHelper(mViewHolder.mAttachButton);
        } else {
            mViewHolder.mReplyCallsButton.setOnTouchListener(null);
            mViewHolder.mReplyCallsCheckbox.setOnTouchListener(null);
            mViewHolder.mReplyTextsButton.setOnTouchListener(null);
            mViewHolder.mReplyTextsCheckbox.setOnTouchListener(null);
            mViewHolder.mReplyAppsCheckbox.setOnTouchListener(null);
            mViewHolder.mReplyAppsButton.setOnTouchListener(null);
            mViewHolder.mAttachButton.setOnTouchListener(null);
        }
    }

    /**
     * The listener hides the keyboard, clears the message focus, and then removes itself and its
     * siblings through setOnTouchListenerKeyboard(false), so it acts once per enable. Returning
     * false lets the touch go on to the view's normal click and check handling.
     */
    public void setOnTouchListenerHelper(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                mViewHolder.mEditTextView.clearFocus();
                setOnTouchListenerKeyboard(false);
                return false;
            }
        });
    }

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) mHomeActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * An image counts as attached only when the data has a non-empty URI string. An animation runs
     * only when that state differs from the holder's stored flag; otherwise the reveal layout's
     * visibility is simply set to match.
     */
    public void attachDetachImage() {
        if(mViewHolder == null || mViewHolder.mImageRevealLayout == null) {
            mPendingAnimation = true;
            return;
        }

        boolean isAttached = mHomeGroupData != null
                && mHomeGroupData.getAttachedUriString() != null
                && mHomeGroupData.getAttachedUriString().length() > 0;

        if(mViewHolder.shouldAnimate(isAttached))
        {
            mPendingAnimation = false;
            // The holder's flag is updated before the animation starts, so a repeated call during
            // the animation sees no change and does not start it again.
            mViewHolder.setAttachedFlag(isAttached);
            final boolean isReveal = isAttached;
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mViewHolder.mImageRevealLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After a hide, the layout becomes INVISIBLE and so keeps its space. The
                    // attach button, disabled by onAttachedContainerClicked, is re-enabled on both
                    // end and cancel.
                    mViewHolder.mImageRevealLayout.setVisibility(isReveal ? View.VISIBLE : View.INVISIBLE);
                    mViewHolder.mAttachButton.setClickable(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mViewHolder.mAttachButton.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };

            // The reveal waits first for Glide to deliver the image and then for the next global
            // layout, so it uses the laid-out image. The layout listener removes itself, so the
            // reveal starts only once.
            if(isAttached) {
                Uri attachedUri = mHomeGroupData.getAttachedUri();
                RequestOptions opts = new RequestOptions()
                        .centerCrop()
                        .error(R.drawable.placeholder_2)
                        .dontAnimate();
                Glide.with(mHomeActivity)
                        .load(attachedUri.toString())
                        .apply(opts)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // On a failed load the reveal layout is shown without animating.
                                // Returning false lets Glide put the error drawable into the image
                                // view.
                                mViewHolder.mImageRevealLayout.setVisibility(View.VISIBLE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                mViewHolder.mAttachedImage.getViewTreeObserver()
                                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                mViewHolder.mAttachedImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                createAttachDetachAnimator(true, listener, mViewHolder.mAttachButton, mViewHolder.mAttachedImage, mViewHolder.mImageRevealLayout).start();
                                            }
                                        });
                                return false;
                            }
                        }).into(mViewHolder.mAttachedImage);
            }
            else {
                Animator anim = createAttachDetachAnimator(false, listener, mViewHolder.mAttachButton, mViewHolder.mAttachedImage, mViewHolder.mImageRevealLayout);
                anim.start();
            }
        }
        else {
            // The state has not changed, for example on a rebind of the same data, so visibility
            // is set directly with no animation.
            mViewHolder.mImageRevealLayout.setVisibility(isAttached ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * The centre comes from the button's edges in its parent's coordinates, and the radius from
     * the button's size. Example: left 40, right 120, top 10, bottom 50 (80×40) gives centreX
     * 160/2 = 80 and centreY 30. maxDist is then hypot(max(80, 0), max(30, 10)) ≈ 85.4.
     */
    public static Animator createAttachDetachAnimator(boolean isReveal, Animator.AnimatorListener listener, View attachButton, View attachedImage, RevealFrameLayout revealFrameLayout) {
        int centerX = (attachButton.getLeft() + attachButton.getRight()) / 2;
        int centerY = (attachButton.getTop() + attachButton.getBottom()) / 2;
        double maxDist = Math.hypot(Math.max(centerX, attachButton.getWidth()- centerX), Math.max(centerY, attachButton.getHeight() - centerY));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            revealFrameLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Animator anim;
        // A reveal grows the radius from 0 to maxDist and a hide shrinks it from maxDist to 0.
        // Both run for 250 ms around the same centre with an accelerate-decelerate curve.
        if(isReveal) {
            anim = ViewAnimationUtils.createCircularReveal(attachedImage, centerX, centerY, 0, (float)maxDist);
        } else {
            anim = ViewAnimationUtils.createCircularReveal(attachedImage, centerX, centerY, (float)maxDist, 0);
        }

        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(250);
        if(listener != null) {
            anim.addListener(listener);
        }
        return anim;
    }

    /**
     * Texts off turns texts on. With texts on, if apps is unchecked and call permissions are held,
     * the choice moves from texts to calls. If instead premium is active, notification permissions
     * are held and apps is checked, texts is turned off. In any other case nothing changes, so a
     * click cannot leave texts, calls and apps all unchecked through this path.
     */
    private void onReplyTextsViewClicked() {
        if(!mViewHolder.mReplyTextsCheckbox.isChecked()) {
            mViewHolder.mReplyTextsCheckbox.setChecked(true);
        } else {
            if(!mViewHolder.mReplyAppsCheckbox.isChecked() && Utils.hasPermissions(mHomeActivity, Utils.getCallPerms())) {
                mViewHolder.mReplyCallsCheckbox.setChecked(true);
                mViewHolder.mReplyTextsCheckbox.setChecked(false);
            } else if(Utils.isPremiumActive(mHomeActivity, mSharedPrefs) && Utils.hasNotificationPerms(mHomeActivity) && mViewHolder.mReplyAppsCheckbox.isChecked()) {
                mViewHolder.mReplyTextsCheckbox.setChecked(false);
            }
        }
    }

    /**
     * Turning calls on requires call permissions. The request code depends on the stored
     * current-fragment tag: "add" selects the add code, and anything else, including the default
     * "home", selects the home code. The box is checked here only when checkRequestPerms returns
     * true.
     */
    public void onReplyCallsViewClicked() {
        if(!mViewHolder.mReplyCallsCheckbox.isChecked()) {
            String tag = mSharedPrefs.getString(mHomeActivity.getString(R.string.preference_current_fragment), "home");
            //request call perms
            int requestCode = tag.equals("add") ? Constants.PERMISSION_REQUESTS.PERMISSION_REPLY_CALLS_ADD : Constants.PERMISSION_REQUESTS.PERMISSION_REPLY_CALLS_HOME;
            if (Utils.checkRequestPerms(mHomeActivity, Utils.getCallPerms(), R.string.rationale_reply_calls, requestCode, mCallingFragment)) {
                mViewHolder.mReplyCallsCheckbox.setChecked(true);
            }
        } else {
            //unless app replies are active (premium, notification perms, apps checked), keep texts checked
            //so that some reply option stays on
            if(!Utils.isPremiumActive(mHomeActivity, mSharedPrefs) || !Utils.hasNotificationPerms(mHomeActivity) || !mViewHolder.mReplyAppsCheckbox.isChecked()) {
                mViewHolder.mReplyTextsCheckbox.setChecked(true);
            }
            mViewHolder.mReplyCallsCheckbox.setChecked(false);
        }
    }

    /**
     * Below API 18 only a dialog is shown. Without premium, the premium screen opens, and the
     * popup appears on its dismissal only if premium has since become active.
     */
    private void onReplyAppsViewClicked(View v) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Utils.showSimpleTextDialog(mHomeActivity, "Incompatible Android Version", "Replying to app notifications requires Android 4.3+ (API 18)");
            return;
        }

        if(!Utils.isPremiumActive(mHomeActivity, mSharedPrefs)) {
            DialogInterface.OnDismissListener dismissListener = (dialog)
                    -> {
                if(Utils.isPremiumActive(mHomeActivity, mSharedPrefs)){
                    prepareReplyAppsPopup(v);
                }
            };
            mHomeActivity.onPremiumNav(dismissListener);
        } else if(Utils.isPremiumActive(mHomeActivity, mSharedPrefs)) {
            prepareReplyAppsPopup(v);
        }
    }
    public void setEventListener(EditMessageEventListener eventListener) {
        mEventListener = eventListener;
    }

    public interface EditMessageEventListener {
        void attachedContainerClicked(View view);
        void onMessageChanged();
    }
    /**
     * Does nothing unless an event listener is set. When one is set, the attach button is disabled
     * for 250 ms, the same length as the reveal animation, before the click is forwarded.
     */
    private void onAttachedContainerClicked(View v) {
        LogUtils.log(TAG, "onAttachedContainerClicked: ");
        if(mEventListener != null) {
            mViewHolder.mAttachButton.setClickable(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mViewHolder.mAttachButton != null) {
                        mViewHolder.mAttachButton.setClickable(true);
                    }
                }
            }, 250);

            mEventListener.attachedContainerClicked(v);
        }
    }

    public EditText getEditText() {
        return mViewHolder.mEditTextView;
    }

    /**
     * The popup is shown only when the apps-contract preference is true and the notification
     * permission check passes. When the contract is not yet signed, its dialog is shown first and
     * the same two checks run again when the dialog is dismissed.
     */
    public void prepareReplyAppsPopup(View v) {
        PopupMenu menu = createReplyAppsPopup(v);
        final String contractPrefString = mHomeActivity.getString(R.string.preference_has_signed_apps_contract);
        if(mSharedPrefs.getBoolean(contractPrefString, false)) {
            if(Utils.checkNotificationPerms(mHomeActivity)) {
                menu.show();
            }
        } else {
            DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(mSharedPrefs.getBoolean(contractPrefString, false)) {
                        if(Utils.checkNotificationPerms(mHomeActivity)) {
                            menu.show();
                        }
                    }
                }
            };
            mHomeActivity.replyAppsContractDialog(dismissListener);
        }
    }

    public PopupMenu createReplyAppsPopup(View v) {
        PopupMenu menu = new PopupMenu(mHomeActivity, v, Gravity.BOTTOM);
        Menu menuItems = menu.getMenu();

        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.menu_reply_to_apps_popup, menuItems);

        // A null app list is replaced with "" so the contains checks below and the string
        // concatenation in handleAppChecked have a string to work on.
        if(mHomeGroupData.getReplyToAppsString() == null) {
            mHomeGroupData.setReplyAppsString("");
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The item's checked state is flipped by hand. The "soon" item flips too, but it
                // is never recorded in the app list.
                menuItem.setChecked(!menuItem.isChecked());
                if(menuItem.getItemId() != R.id.action_reply_to_soon) {
                    handleAppChecked(menuItem);
                }
                // Each clicked item gets an empty collapsible action view, and both of its expand
                // and collapse callbacks return false.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                menuItem.setActionView(new View(mHomeActivity));
                menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        return false; // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return false; // Return true to expand action view

                    }
                });
                return false;
            }
        });

        // Each item's check mark is set from a substring test on the stored list, for example
        // "com.facebook,com.whatsapp," checks both the Facebook and WhatsApp items.
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem menuItem = menuItems.getItem(i);
            String replyToAppString = mHomeGroupData.getReplyToAppsString();

            switch (menuItem.getItemId()) {
                case (R.id.action_facebook):
                    menuItem.setChecked(replyToAppString.contains("com.facebook"));
                    break;
                case (R.id.action_whatsapp):
                    menuItem.setChecked(replyToAppString.contains("com.whatsapp"));
                    break;
            }
        }
        return menu;
    }

    /**
     * The list is changed by appending or removing one comma-terminated token. Starting from "",
     * checking Facebook gives "com.facebook,", then checking WhatsApp gives
     * "com.facebook,com.whatsapp,", and unchecking Facebook leaves "com.whatsapp,".
     */
    public void handleAppChecked(MenuItem menuItem) {
        String replyToAppString = mHomeGroupData.getReplyToAppsString();

        switch (menuItem.getItemId()) {
            case (R.id.action_facebook):
                if (menuItem.isChecked()) {
                    mHomeGroupData.setReplyAppsString(replyToAppString + "com.facebook,");
                } else {
                    mHomeGroupData.setReplyAppsString(replyToAppString.replace("com.facebook,", ""));
                }
                break;
            case (R.id.action_whatsapp):
                if (menuItem.isChecked()) {
                    mHomeGroupData.setReplyAppsString(replyToAppString + "com.whatsapp,");
                } else {
                    mHomeGroupData.setReplyAppsString(replyToAppString.replace("com.whatsapp,", ""));

                }
                break;
        }
        // The apps checkbox follows whether the list is non-empty. Its change listener matches no
        // branch, so this writes nothing further to the data.
        mViewHolder.mReplyAppsCheckbox.setChecked(!mHomeGroupData.getReplyToAppsString().isEmpty());
    }
}
