/*
 * Binds history entries from a HistoryDataProvider to a swipeable RecyclerView, using two kinds of
 * row: normal sender rows and a tutorial row. The provider supplies the id, view type and data for
 * each position; onCreateViewHolder picks the holder class by view type, while onBindViewHolder
 * routes by database id, with -2 meaning tutorial. Swiping a row either way removes it from the
 * provider through SwipeRightResultAction, which then tells the EventListener. A shared
 * mDeleteHint flag slides every normal row partly aside and hides contact badges; while it is on,
 * any touch on the root or the list turns it off, and every change to it rebinds all rows.
 */
package com.caltatix.android.textassured.history;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;

import com.amulyakhare.textdrawable.TextDrawable;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.HistoryDataProvider;
import com.caltatix.android.textassured.common.data.HistoryGroupData;
import com.caltatix.android.textassured.home.HomeActivity;
import com.caltatix.android.textassured.settings.LogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.rey.material.widget.Button;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

/**
 * Implements the swipe library's SwipeableItemAdapter callbacks alongside the normal adapter ones,
 * so swipe reactions, backgrounds and results are all decided here.
 */
class HistoryAdapter
        extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder>
        implements SwipeableItemAdapter<HistoryAdapter.MyViewHolder> {

    private static final String TAG = "HistoryAdapter";

    /**
     * May stay null; every use checks it first, so rows still bind and remove without a listener.
     */
    private EventListener mEventListener;
    /**
     * Shared by every normal row that shows no badge; a click while the delete hint is on only
     * ends the hint and is not passed to the listener.
     */
    private View.OnClickListener mOnClickListener;
    private HomeActivity mHomeActivity;
    private HistoryDataProvider mProvider;
    private RecyclerView mRecyclerView;
    private View mRootView;
    private SharedPreferences mSharedPrefs;
    /**
     * Cycles through the 11 letters of "TEXTASSURED", one step per normal holder created, so each
     * new holder gets the next fallback letter.
     */
    private int mAppTitleIndex = 0;
    /**
     * Read during binding, so it must be changed before the rebind that should reflect it.
     */
    private boolean mDeleteHint = false;

    /**
     * Both views are looked up in the activity's current layout, so it must already contain them;
     * a null result would fail later when touch listeners are set on them.
     */
    public HistoryAdapter( HistoryDataProvider dataProvider, HomeActivity homeActivity ) {
        mProvider = dataProvider;
        mHomeActivity = homeActivity;
        mRootView = mHomeActivity.findViewById( R.id.history_coordinator_layout );
        mRecyclerView = ( RecyclerView ) mHomeActivity.findViewById( R.id.history_recycler_view );

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences( mHomeActivity );

        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( mDeleteHint ) {
                    disableDeleteHint();
                } else {
                    if ( HistoryAdapter.this.mEventListener != null ) {
                        mEventListener.onItemViewClicked( v );
                    }
                }
            }
        };

        // Stable ids come from getItemId, so every provider item needs a unique id that stays with
        // it as positions shift after removals.
        setHasStableIds( true );
    }

    @Override
    public long getItemId( int position ) {
        return mProvider.getItem( position ).getId();
    }

    @Override
    public int getItemViewType( int position ) {
        return mProvider.getItem( position ).getViewType();
    }

    @Override
    public MyViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        LayoutInflater inflater = LayoutInflater.from( parent.getContext() );

        // View type 0 gives a normal row; any other value gives a tutorial row.
        if ( viewType == 0 ) {
            View itemView = inflater.inflate( R.layout.list_history_item, parent, false );

            // Example: with mAppTitleIndex at 10 this takes the final letter and the next line
            // wraps the index to 0; at 2 it takes "X" and moves to 3.
            String appTitleLetter = "TEXTASSURED".substring( mAppTitleIndex, mAppTitleIndex + 1 );
            mAppTitleIndex = mAppTitleIndex < "TEXTASSURED".length() - 1 ? mAppTitleIndex + 1 : 0;

            return new HistoryViewHolder( itemView, appTitleLetter );
        } else {
            View tutorialView = inflater.inflate( R.layout.list_history_item_tutorial, parent, false );
            return new HistoryTutorialViewHolder( tutorialView );
        }
    }

    @Override
    public void onBindViewHolder( MyViewHolder holder, int position ) {
        // The view type chosen at creation and the database id checked here must agree, since each
        // bind path casts the holder to its own class.
        HistoryGroupData data = mProvider.getItem( position );
        // DatabaseID is -2 for tutorial.
        if ( data.getDatabaseId() == -2 ) {
            onBindTutorial( holder, position );
        } else {
            onBindNormalHolder( holder, data );
        }
    }

    /**
     * Dismiss and middle only remove the row, and right removes it before opening feedback. Yes
     * and No each write false under the tutorial preference key, swap in a follow-up text and
     * button labels, give the left button its action, and reveal the second layout.
     */
    public void onBindTutorial( MyViewHolder holder, int position ) {
        final HistoryTutorialViewHolder tutHolder = ( HistoryTutorialViewHolder ) holder;

        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                removeTutorialGroup( tutHolder );
            }
        };
        tutHolder.mDismissButton.setOnClickListener( dismissListener );
        tutHolder.mMiddleButton.setOnClickListener( dismissListener );

        tutHolder.mRightButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                removeTutorialGroup( tutHolder );
                mHomeActivity.onFeedbackNav();
            }
        } );

        tutHolder.mNoButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Written whenever No is pressed, whatever the checkbox state.
                mSharedPrefs.edit().putBoolean( mHomeActivity.getString(
                        R.string.preference_history_tutorial ), false ).apply();

                tutHolder.mSecondText.setText( R.string.history_tutorial_text_bad );
                tutHolder.mLeftButton.setText( "SETTINGS" );
                tutHolder.mRightButton.setText( "SUPPORT" );
                tutHolder.mLeftButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        removeTutorialGroup( tutHolder );
                        mHomeActivity.onSettingsNav();
                    }
                } );

                // Only No makes left remove the row before opening settings; Yes leaves the row in
                // place.
                historyTutorialReveal( tutHolder, true );
            }
        } );

        tutHolder.mYesButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mSharedPrefs.edit().putBoolean( mHomeActivity.getString(
                        R.string.preference_history_tutorial ), false ).apply();

                tutHolder.mSecondText.setText( R.string.history_tutorial_text_good );
                tutHolder.mLeftButton.setText( "RATE" );
                tutHolder.mRightButton.setText( "FEEDBACK" );
                tutHolder.mLeftButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        mHomeActivity.onRateNav();
                    }
                } );

                historyTutorialReveal( tutHolder, true );
            }
        } );
    }

    // Removes the tutorial item from the list; hides it for good if the checkbox is checked.
    public void removeTutorialGroup( HistoryTutorialViewHolder holder ) {
        // Unchecked, only this list loses the row and the preference is left as it was.
        if ( holder.mDontShowCheckbox.isChecked() ) {
            mSharedPrefs.edit().putBoolean( mHomeActivity.getString(
                    R.string.preference_history_tutorial ), false ).apply();
        }
        // Read before removal, so the listener receives the position the row had while it was
        // still in the list.
        int position = holder.getAdapterPosition();
        mProvider.removeItem( position );
        // A full rebind rather than a single-item removal notice, so every visible row refreshes
        // without a removal animation.
        notifyDataSetChanged();

        if ( mEventListener != null ) {
            // true marks the removal as coming from the tutorial rather than from a swipe.
            mEventListener.onItemRemoved( position, true );
        }
    }

    public void onBindNormalHolder( MyViewHolder holder, HistoryGroupData data ) {
        HistoryViewHolder vHolder = ( HistoryViewHolder ) holder;
    
        // If a sender has a lookup key (other than "-1") and we are not in delete mode, show the
        // contact badge and drop the container's click listener; otherwise hide the badge and let
        // the container handle clicks.
        String lookupKey = data.getLookupKey();
        if ( lookupKey != null && !lookupKey.equals( "-1" ) && !mDeleteHint ) {
            vHolder.mBadge.setVisibility( View.VISIBLE );
            vHolder.mContainer.setOnClickListener( null );
        } else {
            vHolder.mBadge.setVisibility( View.GONE );
            vHolder.mContainer.setOnClickListener( mOnClickListener );
        }
    
        /* Attach the contact to the badge, then load the contact image if it exists, otherwise
         * use a letter icon.
         */
        if ( lookupKey != null ) {
            Uri contactUri = Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey );
            vHolder.mBadge.assignContactUri( contactUri );
        }
        // Every field is set on every bind because recycled holders keep whatever the previous
        // item left in them.
        vHolder.mSenderName.setText( data.getSenderName() );
        
        // Only used in the log line below.
        boolean sent = data.getSentTime() > 0;
        LogUtils.log( TAG, "onBindViewHolder sentTime: " + data.getSentTime() + " sent: " + sent );
        vHolder.mSentTime.setText( data.getRepliedToFormattedString() );
        // The data supplies a style resource id that is applied as a text appearance, not a raw
        // colour.
        vHolder.mSentTime.setTextAppearance( data.getRepliedTextColor() );
        vHolder.mMessageSent.setText( data.getMessageSent() );
    
        Uri contactImageUri = data.getContactImageUri();
        if ( contactImageUri != null ) {
            // Both views are set explicitly each time so a recycled row never shows the photo and
            // the letter icon together.
            vHolder.mLetterIcon.setVisibility( View.GONE );
            vHolder.mSenderImage.setVisibility( View.VISIBLE );
            // Glide loads the photo centre-cropped and shows placeholder_2 if loading fails.
            Glide.with( mHomeActivity )
                    .load( contactImageUri )
                    .apply( new RequestOptions()
                            .centerCrop()
                            .error( R.drawable.placeholder_2 ) )
                    .into( vHolder.mSenderImage );
        } else {
            vHolder.mLetterIcon.setVisibility( View.VISIBLE );
            vHolder.mSenderImage.setVisibility( View.GONE );
        
            String senderName = data.getSenderName();
            // The fallback keeps substring(0, 1) from failing on an empty name; for example, a
            // null name on the holder created third gets "X".
            if ( senderName == null || senderName.length() == 0 ) {
                senderName = vHolder.getDefaultLetter();
            }
    
            TextDrawable drawable = TextDrawable
                    .builder()
                    .beginConfig()
                    .endConfig()
                    .buildRound( senderName.substring( 0, 1 ), mHomeActivity.getResources().getColor( R.color.md_orange_500 ) );
            vHolder.mLetterIcon.setImageDrawable( drawable );
        }
    
        // Backgrounds change only when the swipe library flags the state as updated; an active
        // swipe gets the darker grey drawable and any other updated state gets the normal one.
        int swipeState = vHolder.getSwipeStateFlags();
    
        if ( ( swipeState & Swipeable.STATE_FLAG_IS_UPDATED ) != 0 ) {
            int bgResId;
        
            if ( ( swipeState & Swipeable.STATE_FLAG_IS_ACTIVE ) != 0 ) {
                bgResId = R.drawable.bg_item_swiping_active_state_grey;
            } else {
                bgResId = R.drawable.bg_item_normal_state_grey;
            }
        
            vHolder.mContainer.setBackgroundResource( bgResId );
        }
    
        // Set on every bind, so turning the hint off returns each row to 0 and a recycled row does
        // not keep an old offset; 0.2f slides the container a fifth of its width.
        float swipeAmount = mDeleteHint ? 0.2f : 0.0f;
        vHolder.setSwipeItemHorizontalSlideAmount( swipeAmount );
    }

    // Turn on the delete hint where all items in list (other than tutorials) 'peek' a little from the left.
    public void enableDeleteHint() {
        // The flag is set before rebinding so each row drops its badge and takes the 0.2f offset
        // on that pass.
        mDeleteHint = true;
        setRootTouchListener();
        notifyDataSetChanged();
    }

    /**
     * Clears both touch listeners first so later touches reach the list again, then rebinds to
     * restore badges and offsets.
     */
    public void disableDeleteHint() {
        mRootView.setOnTouchListener( null );
        mRecyclerView.setOnTouchListener( null );
        mDeleteHint = false;
        notifyDataSetChanged();
    }

    /**
     * Any touch, including the first down event, ends the hint, and returning true consumes it so
     * that touch neither scrolls nor taps; each call replaces the listeners set by the previous
     * one.
     */
    public void setRootTouchListener() {
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                disableDeleteHint();
                return true;
            }
        };
        mRootView.setOnTouchListener( touchListener );
        mRecyclerView.setOnTouchListener( touchListener );
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public int onGetSwipeReactionType( MyViewHolder holder, int position, int x, int y ) {
        // Every row, the tutorial row included, can be swiped in both horizontal directions.
        return Swipeable.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSwipeItemStarted( MyViewHolder holder, int position ) {
        // Rebinding here lets onBindNormalHolder see the updated swipe flags and switch to the
        // active background.
        notifyItemChanged( position );
    }

    @Override
    public void onSetSwipeBackground( MyViewHolder holder, int position, int type ) {
        // An unknown type leaves 0, and setBackgroundResource(0) removes the background.
        int bgRes = 0;
        switch ( type ) {
            case Swipeable.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgRes = R.drawable.bg_swipe_item_neutral;
                break;
            case Swipeable.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_contacts_left;
                break;
            case Swipeable.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgRes = R.drawable.bg_swipe_contacts_right;
                break;
        }

        holder.itemView.setBackgroundResource( bgRes );
    }

    @Override
    public SwipeResultAction onSwipeItem( MyViewHolder holder, int position, int result ) {
        LogUtils.log( TAG, "onSwipeItem(position = " + position + ", result = " + result + ")" );

        switch ( result ) {
            // swipe right or left
            case Swipeable.RESULT_SWIPED_RIGHT:
            // Both directions fall through to the same removal action.
            case Swipeable.RESULT_SWIPED_LEFT:
                return new SwipeRightResultAction( this, position );
            case Swipeable.RESULT_CANCELED:
            default:
                // Cancelled or unknown results return null, so no removal happens.
                return null;
        }
    }

    public void setEventListener( EventListener listener ) {
        mEventListener = listener;
    }

    /**
     * Runs a 250 ms circular reveal or hide of the tutorial's second layout, centred on the middle
     * of the container's bottom edge. Example: a container spanning 0 to 400 with bottom 200 and
     * height 200 gives centre (200, 200) and radius hypot(200, 200), about 282.8, so the circle
     * reaches every corner.
     */
    public void historyTutorialReveal( final HistoryTutorialViewHolder holder,
            final boolean reveal ) {
        final View myView = holder.mContainer;
        final View contentView = holder.mSecondLayout;
        final View frameView = holder.mRevealLayout;

        int centerX = myView.getLeft() + ( myView.getRight() - myView.getLeft() ) / 2;
        int centerY = myView.getBottom();

        // Maximum radius
        float radialRadius = ( float ) Math.hypot( Math.max( centerX, myView.getWidth() - centerX ),
                Math.max( centerY, myView.getHeight() - centerY ) );

        // Software layer type on older devices
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            frameView.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
        }

        // Revealing grows the circle from 0 to the full radius, and hiding shrinks it from the
        // full radius back to 0.
        Animator anim = reveal ? ViewAnimationUtils.createCircularReveal( contentView, centerX, centerY, 0, radialRadius )
                : ViewAnimationUtils.createCircularReveal( contentView, centerX, centerY, radialRadius, 0 );

        anim.setInterpolator( new AccelerateDecelerateInterpolator() );
        anim.setDuration( 250 );
        anim.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart( Animator animation ) {
                // The frame is made visible before a reveal starts and hidden only after a hide
                // ends, so it stays visible for the whole animation.
                if ( reveal ) {
                    frameView.setVisibility( View.VISIBLE );
                }
            }

            @Override
            public void onAnimationEnd( Animator animation ) {
                if ( !reveal ) {
                    frameView.setVisibility( View.GONE );
                }
            }

            @Override
            public void onAnimationCancel( Animator animation ) {
            }

            @Override
            public void onAnimationRepeat( Animator animation ) {
            }

        } );

        // Starts the animator on the view's next queued message rather than inside the click
        // callback that requested it.
        contentView.post( new Runnable() {
            @Override
            public void run() {
                anim.start();
            }
        } );
    }

    /**
     * Positions passed to onItemRemoved are the ones the row had before removal.
     */
    public interface EventListener {
        void onItemRemoved( int position, boolean fromTutorial );

        void onItemViewClicked( View v );
    }

    /**
     * Lets the library's swipe constants be written as Swipeable.X inside this class.
     */
    private interface Swipeable extends SwipeableItemConstants {
    }

    /**
     * Used for both left and right swipes. onPerformAction removes the provider item and sends a
     * single-item removal; onSlideAnimationEnd then notifies the listener with fromTutorial false.
     * The listener call reads mAdapter, so it depends on onCleanUp, which nulls that reference,
     * not having run yet.
     */
    private static class SwipeRightResultAction extends SwipeResultActionRemoveItem {
        private HistoryAdapter mAdapter;
        private final int mPosition;

        SwipeRightResultAction( HistoryAdapter adapter, int position ) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            mAdapter.mProvider.removeItem( mPosition );
            mAdapter.notifyItemRemoved( mPosition );
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

            if ( mAdapter.mEventListener != null ) {
                mAdapter.mEventListener.onItemRemoved( mPosition, false );
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * The default letter is fixed when the holder is created and stays with it through recycling,
     * so it varies by holder rather than by item.
     */
    public static class HistoryViewHolder extends MyViewHolder {
        private TextView mSenderName;
        private TextView mSentTime;
        private CircleImageView mSenderImage;
        private ImageView mLetterIcon;
        private TextView mMessageSent;
        private FrameLayout mContainer;
        private QuickContactBadge mBadge;
        private String mDefaultLetter;

        public HistoryViewHolder( View v, String defaultLetter ) {
            super( v );
            mSenderName = ( TextView ) v.findViewById( R.id.history_sender_name );
            mContainer = ( FrameLayout ) v.findViewById( R.id.history_container );
            mSentTime = ( TextView ) v.findViewById( R.id.history_sent_time );
            mSenderImage = ( CircleImageView ) v.findViewById( R.id.history_sender_image );
            mLetterIcon = ( ImageView ) v.findViewById( R.id.history_letter_icon );
            mMessageSent = ( TextView ) v.findViewById( R.id.history_sender_message );
            mDefaultLetter = defaultLetter;
            mBadge = ( QuickContactBadge ) v.findViewById( R.id.history_badge );
        }

        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }

        private String getDefaultLetter() {
            return mDefaultLetter;
        }
    }

    /**
     * Holds the tutorial's first-step buttons, the second-step text and buttons, the reveal frame,
     * and the checkbox that removeTutorialGroup reads.
     */
    public static class HistoryTutorialViewHolder extends MyViewHolder {
        private FrameLayout mContainer;
        private Button mYesButton;
        private Button mNoButton;
        private Button mDismissButton;
        private Button mLeftButton;
        private Button mRightButton;
        private Button mMiddleButton;
        private TextView mSecondText;
        private LinearLayout mSecondLayout;
        private RevealFrameLayout mRevealLayout;
        private CheckBox mDontShowCheckbox;

        public HistoryTutorialViewHolder( View v ) {
            super( v );
            mContainer = ( FrameLayout ) v.findViewById( R.id.history_container );
            mYesButton = ( Button ) v.findViewById( R.id.yes_button );
            mNoButton = ( Button ) v.findViewById( R.id.no_button );
            mDismissButton = ( Button ) v.findViewById( R.id.dismiss_button );
            mLeftButton = ( Button ) v.findViewById( R.id.left_button );
            mRightButton = ( Button ) v.findViewById( R.id.right_button );
            mMiddleButton = ( Button ) v.findViewById( R.id.middle_button );
            mSecondText = ( TextView ) v.findViewById( R.id.second_text );
            mSecondLayout = ( LinearLayout ) v.findViewById( R.id.second_layout );
            mRevealLayout = ( RevealFrameLayout ) v.findViewById( R.id.history_tutorial_reveal );
            mDontShowCheckbox = ( CheckBox ) v.findViewById( R.id.dont_show_checkbox );
        }

        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }
    }

    /**
     * Base for both row kinds; each class looks up history_container and returns it as the view
     * the swipe library slides and colours.
     */
    public static class MyViewHolder extends AbstractSwipeableItemViewHolder {
        private FrameLayout mContainer;

        public MyViewHolder( View v ) {
            super( v );
            mContainer = ( FrameLayout ) v.findViewById( R.id.history_container );
        }

        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }
    }
}
