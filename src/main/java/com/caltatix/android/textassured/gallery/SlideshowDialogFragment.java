/*
 * Full-screen ViewPager over the gallery's pictures, opened at the thumbnail the user tapped.
 * buildPages copies the non-null provider entries into mPages, and the adapter, title and menu
 * actions then read only that snapshot. Exit, attach and delete are all handed to HomeActivity. A
 * delete finds the picture's provider index and passes it to onSlideShowExit. On recreation, the
 * saved page and page count decide which page to restore.
 */
package com.caltatix.android.textassured.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.common.data.GalleryData;
import com.caltatix.android.textassured.common.data.GalleryDataProvider;
import com.caltatix.android.textassured.home.Constants;
import com.caltatix.android.textassured.home.HomeActivity;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over the gallery's pictures, opened from a grid thumbnail. The picture shown
 * can be used for a new profile or deleted; HomeActivity removes this fragment on exit.
 */
public class SlideshowDialogFragment extends Fragment {

    /**
     * Argument key holding the provider index of the tapped picture. It is not a page index.
     */
    private static final String ARG_POSITION = "position";

    private View mRootView;
    private Toolbar mToolbar;
    private ViewPager mViewPager;
    /**
     * Snapshot of the provider's non-null entries in provider order; page i shows mPages.get(i).
     */
    private final List<GalleryData> mPages = new ArrayList<>();
    // The tapped thumbnail; gone after recreation.
    private ImageView mImageView;
    /**
     * Kept because buildPages may run later, from a delayed retry, after onViewCreated has
     * returned.
     */
    private Bundle mSavedState;

    public static SlideshowDialogFragment newInstance(int position, ImageView imageView) {
        SlideshowDialogFragment fragment = new SlideshowDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        // The view is held in a field rather than in the arguments, so only the first creation
        // gets the thumbnail's drawable as a placeholder.
        fragment.mImageView = imageView;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_slideshow_coord, container, false);
        mToolbar = (Toolbar) mRootView.findViewById(R.id.slideshow_toolbar);
        mViewPager = (ViewPager) mRootView.findViewById(R.id.slideshow_pager);
        setHasOptionsMenu(true);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSavedState = savedInstanceState;
        if (savedInstanceState != null) {
            ((HomeActivity) getActivity()).showTopCoordinator();
        }
        // Keeps the toolbar's "n of m" title in step with swiping.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                mToolbar.setTitle(getPageTitle());
            }
        });
        buildPages();
    }

    /**
     * Snapshots the provider's pictures into pages, waiting while a recreated provider still loads.
     */
    private void buildPages() {
        GalleryDataProvider provider = getDataProvider();
        // Stops when the activity is gone or the view has been destroyed; this also ends the retry
        // loop below.
        if (provider == null || mViewPager == null) {
            return;
        }
        if (provider.isLoadingImages()) {
            // Tries again every 100 ms until the provider has finished loading.
            mViewPager.postDelayed(this::buildPages, 100);
            return;
        }
        int startIndex = getArguments().getInt(ARG_POSITION);
        int startPage = 0;
        mPages.clear();
        // Null entries are skipped, so the page index can differ from the provider index. For
        // example, entries [A, null, B, C] with startIndex 2 give pages [A, B, C] and startPage 1.
        for (int i = 0; i < provider.getDataListSize(); i++) {
            GalleryData data = provider.getGalleryData(i);
            if (data != null) {
                if (i == startIndex) {
                    startPage = mPages.size();
                }
                mPages.add(data);
            }
        }
        // The saved page is reused only if the page count is unchanged, because otherwise it might
        // point at a different picture. If the counts differ, the tapped picture is shown.
        if (mSavedState != null && mSavedState.getInt(Constants.SAVED_STATE.SLIDESHOW_COUNT_SAVED) == mPages.size()) {
            startPage = mSavedState.getInt(Constants.SAVED_STATE.SLIDESHOW_POSITION_SAVED);
        }
        final int firstPage = startPage;
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int page) {
                ImageView imageView = new ImageView(container.getContext());
                RequestOptions options = new RequestOptions().fitCenter().dontAnimate();
                // Only the starting page shows the thumbnail's drawable while its full image
                // loads; the other pages load with no placeholder.
                if (page == firstPage && mImageView != null) {
                    options = options.placeholder(mImageView.getDrawable());
                }
                Glide.with(SlideshowDialogFragment.this).load(mPages.get(page).getUri()).apply(options).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int page, Object object) {
                container.removeView((View) object);
            }
        });
        // false makes the pager jump straight to the starting page instead of scrolling there.
        mViewPager.setCurrentItem(firstPage, false);
        mToolbar.setTitle(getPageTitle());
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null) {
            activity.setBackToolbar(mToolbar, getPageTitle());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving is skipped once the view is gone, so no stale position is written.
        if (mViewPager != null) {
            outState.putInt(Constants.SAVED_STATE.SLIDESHOW_POSITION_SAVED, mViewPager.getCurrentItem());
            outState.putInt(Constants.SAVED_STATE.SLIDESHOW_COUNT_SAVED, mPages.size());
        }
    }

    @Override
    public void onDestroyView() {
        // Once mViewPager is null, pending buildPages retries stop, getCurrentData returns null
        // and getPageTitle returns "".
        mViewPager = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the existing items so only the slideshow's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_slideshow, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HomeActivity activity = (HomeActivity) getActivity();
        GalleryData current = getCurrentData();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Passes -1 where deleteImage passes a real provider index.
                activity.onSlideShowExit(-1, false);
                return true;
            case R.id.action_slideshow_attach:
                if (current != null) {
                    activity.attachImageFromSlideShow(current.getUri(), mViewPager);
                }
                return true;
            case R.id.action_slideshow_delete:
                if (current != null) {
                    // A picture that is in use has to be confirmed in a dialog first; other
                    // pictures go straight to deletion.
                    if (current.getBeingUsed()) {
                        dialogImageUsed(current);
                    } else {
                        deleteImage(current);
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves the slideshow and lets the gallery delete the picture (with its undo).
     */
    private void deleteImage(GalleryData data) {
        GalleryDataProvider provider = getDataProvider();
        for (int i = 0; i < provider.getDataListSize(); i++) {
            // Matches by reference against the snapshot object. If the provider no longer holds
            // that object, nothing happens.
            if (provider.getGalleryData(i) == data) {
                ((HomeActivity) getActivity()).onSlideShowExit(i, false);
                return;
            }
        }
    }

    /**
     * The picture is in use: as in the gallery grid, delete only once the dialog's button says so.
     */
    private void dialogImageUsed(final GalleryData data) {
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_gallery_delete, false)
                .build();
        // Clicking the view with id cancel_button is what deletes; it dismisses the dialog first
        // and then runs deleteImage. If the layout has no such view, the dialog only shows.
        Button button = (Button) dialog.getCustomView().findViewById(R.id.cancel_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    deleteImage(data);
                }
            });
        }
        dialog.show();
    }

    /**
     * Fades the slideshow out; the listener always hears the end, even with nothing on screen.
     */
    public void fadeSlideshowCoordinator(Animation.AnimationListener listener) {
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(200);
        // Keeps the view transparent after the fade ends instead of letting it snap back.
        fade.setFillAfter(true);
        if (mRootView != null && mRootView.isShown()) {
            fade.setAnimationListener(listener);
            mRootView.startAnimation(fade);
        } else {
            // With nothing visible, both callbacks run synchronously, so the caller's end-of-fade
            // work still happens.
            listener.onAnimationStart(fade);
            listener.onAnimationEnd(fade);
        }
    }

    private GalleryDataProvider getDataProvider() {
        return getActivity() == null ? null : ((HomeActivity) getActivity()).getGalleryDataProvider();
    }

    private GalleryData getCurrentData() {
        // Returns null before the pages are built or after the view is destroyed.
        if (mViewPager == null || mPages.isEmpty()) {
            return null;
        }
        return mPages.get(mViewPager.getCurrentItem());
    }

    private String getPageTitle() {
        if (mViewPager == null || mPages.isEmpty()) {
            return "";
        }
        // The pager index is zero-based, so page 0 of 3 reads "1 of 3".
        return (mViewPager.getCurrentItem() + 1) + " of " + mPages.size();
    }
}
