/*
 * Shows a tabbed pager of video lists, one page for each entry of the static sTabs table. The
 * pager adapter creates each page's fragment from the class named in its Tab and takes page titles
 * from its string resource. SlidingTabLayout shows the tabs. Swiping is turned off, so pages
 * change only through the tabs. onResume sets the action bar subtitle.
 */
package com.calvetra.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvetra.R;
import com.calvetra.widget.SlidingTabLayout;
import com.calvetra.widget.ViewPager;

import java.util.ArrayList;

public class VideoFragment extends Fragment {

    /**
     * The static list is shared by every VideoFragment. Its order fixes the page positions and tab
     * order, and its size is the page count.
     */
    private static ArrayList<Tab> sTabs = new ArrayList<Tab>();

    static {
        sTabs.add(new Tab(R.string.all_videos, AllVideoFragment.class));
        sTabs.add(new Tab(R.string.tv_shows, TvShowsFragment.class));
        sTabs.add(new Tab(R.string.films, FilmsFragment.class));
        sTabs.add(new Tab(R.string.serials, SerialsFragment.class));
    }

    /**
     * This is an inner class so that it can call getString and getActivity on the enclosing
     * fragment.
     */
    private class VideoPagerAdapter extends FragmentStatePagerAdapter {

        VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Tab tab = sTabs.get(position);
            int title = tab.title;
            return getString(title);
        }

        /**
         * The adapter calls this when it needs a page. Fragment.instantiate builds the fragment by
         * class name, which needs a public no-argument constructor.
         */
        @Override
        public Fragment getItem(int position) {
            Activity activity = getActivity();
            Tab tab = sTabs.get(position);
            Class<? extends Fragment> fragmentClass = tab.fragment;
            String name = fragmentClass.getName();
            return Fragment.instantiate(activity, name);
        }

        @Override
        public int getCount() {
            return sTabs.size();
        }
    }

    /**
     * A Tab pairs a page title resource with the fragment class that fills that page.
     */
    private static class Tab {

        private @StringRes
        int title;
        private Class<? extends Fragment> fragment;

        Tab(@StringRes int title, Class<? extends Fragment> fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.medias, container, false);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        // The pages are this fragment's own children, so they go with it.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentStatePagerAdapter mediaPagerAdapter = new VideoPagerAdapter(fragmentManager);
        pager.setAdapter(mediaPagerAdapter);
        // Disable paging
        pager.setPagingEnabled(false);

        // SlidingTabLayout is linked to the pager below, after the adapter is set.
        SlidingTabLayout tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);

        tabs.setSelectedIndicatorColors(R.color.darker_gray);

        tabs.setViewPager(pager);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity calvetraActivity = (AppCompatActivity) activity;
            ActionBar supportActionBar = calvetraActivity.getSupportActionBar();
            String title = getString(R.string.videos);
            supportActionBar.setSubtitle(title);
        }
    }
}
