/*
 * Holds the views of one message row, found by id once in the constructor, along with a flag
 * recording whether the row currently shows an attached image. EditMessageHelper asks
 * shouldAnimate whether a requested attached state differs from that flag and, when it does,
 * stores the new state with setAttachedFlag before animating.
 */
package com.caltatix.android.textassured.add;

import android.view.View;
import android.widget.ImageView;

import com.caltatix.android.textassured.R;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.EditText;

import io.codetail.widget.RevealFrameLayout;

public class EditMessageViewHolder extends AddAdapter.MyGroupViewHolder {
    public CheckBox mReplyTextsCheckbox;
    public CheckBox mReplyCallsCheckbox;
    public CheckBox mReplyAppsCheckbox;
    public ImageView mAttachedImage;
    public RevealFrameLayout mImageRevealLayout;
    public EditText mEditTextView;
    /**
     * Starts false, so a first bind whose data has an attachment animates the reveal, while one
     * with no attachment only sets visibility.
     */
    public boolean mAttachedFlag = false;
    public Button mAttachButton;
    public Button mReplyCallsButton;
    public Button mReplyTextsButton;
    public Button mReplyAppsButton;
    public ImageView mImageView;
    public MaterialSpinner mCannedSpinner;
    public Button mCannedButton;



    public EditMessageViewHolder(final View view) {
        super(view);
        mImageView = (ImageView) view.findViewById(R.id.image_view);
        mEditTextView = (EditText) view.findViewById(R.id.edit_reply_message);
        mAttachedImage = (ImageView) view.findViewById(R.id.attached_image);
        mReplyTextsCheckbox = (CheckBox) view.findViewById(R.id.reply_texts_checkbox);
        mReplyCallsCheckbox = (CheckBox) view.findViewById(R.id.reply_calls_checkbox);
        mReplyAppsCheckbox = (CheckBox) view.findViewById(R.id.reply_apps_checkbox);
        mReplyCallsButton = (Button) view.findViewById(R.id.reply_calls_button);
        mReplyTextsButton = (Button) view.findViewById(R.id.reply_texts_button);
        mReplyAppsButton = (Button) view.findViewById(R.id.reply_apps_button);
        mAttachButton = (Button) view.findViewById(R.id.attach_button);
        mImageRevealLayout = (RevealFrameLayout) view.findViewById(R.id.image_reveal_layout);
        mCannedSpinner = (MaterialSpinner) view.findViewById(R.id.message_spinner);
        mCannedButton = (Button) view.findViewById(R.id.canned_button);

    }

    public void setAttachedFlag(boolean isAttached) {
        mAttachedFlag = isAttached;
    }

    /**
     * True only on a real change: with the flag false, newValue true gives true and newValue false
     * gives false.
     */
    public boolean shouldAnimate(boolean newValue) {
        return mAttachedFlag != newValue;
    }
}
