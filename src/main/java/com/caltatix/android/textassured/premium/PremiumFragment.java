/*
 * Shows the premium screen inside HomeActivity. onCreateView inflates fragment_premium_coord and
 * binds the toolbar and app bar. Each onResume then hands that toolbar to the activity with the
 * title "Premium". The casts require the host activity to be a HomeActivity.
 */
package com.caltatix.android.textassured.premium;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltatix.android.textassured.R;
import com.caltatix.android.textassured.home.HomeActivity;

public class PremiumFragment extends Fragment {
    private HomeActivity mHomeActivity;
    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Registers this fragment for options-menu callbacks, so its menu items can appear.
        setHasOptionsMenu(true);
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_premium_coord, container, false);
        // This binding must happen before onResume, which passes mToolbar to the activity; if the
        // toolbar id were missing, null would be passed.
        bindViews(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHomeActivity = (HomeActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getActivity returns null while the fragment is detached, so this guard keeps the cast
        // and call from throwing a NullPointerException.
        if (getActivity() != null) {
            ((HomeActivity) getActivity()).setNavToolbar(mToolbar, "Premium");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void bindViews(ViewGroup root) {
        mToolbar = (Toolbar) root.findViewById(R.id.premium_toolbar);
        mAppBarLayout = (AppBarLayout) root.findViewById(R.id.premium_app_bar_layout);
    }

}
