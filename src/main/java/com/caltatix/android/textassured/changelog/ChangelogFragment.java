/*
 * Shows the changelog screen. onCreateView inflates the layout and keeps its toolbar and app bar.
 * Each onResume hands that toolbar to the host with the title "Changelog". onViewCreated and
 * onResume both cast the host to HomeActivity, so this fragment only works inside one.
 */
package com.caltatix.android.textassured.changelog;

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

public class ChangelogFragment extends Fragment {

    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;

    private HomeActivity mHomeActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Without this call the fragment gets no options-menu callbacks for the toolbar it hands
        // to the host.
        setHasOptionsMenu(true);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_changelog_coord,
                container, false);
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHomeActivity = (HomeActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // getActivity is null once the fragment is detached. mToolbar was set by bindViews in
        // onCreateView, which runs before onResume.
        if (getActivity() != null) {
            ((HomeActivity) getActivity()).setNavToolbar(mToolbar, "Changelog");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Must run before onResume, which passes mToolbar to the host. If an id is missing from the
     * layout, the field stays null.
     */
    public void bindViews (ViewGroup rootView) {
        mToolbar = (Toolbar) rootView.findViewById(R.id.changelog_toolbar);
        mAppBarLayout = (AppBarLayout) rootView.findViewById(R.id.changelog_app_bar_layout);
    }
}
