/*
 * Builds a menu screen with two lists of entries, each tied to a fragment class, and a user panel
 * with login, registration, logout, payments and vouchers actions. The entries live in static
 * lists shared by every instance, filled once with eight content sections and a settings entry.
 * The adapters wrap those same lists, so the add and remove methods change them in place and
 * notify the matching adapter. Picking an entry logs an analytics event, instantiates its fragment
 * class and hands it to CalvetraActivity.switchContent(), while setUser() switches the panel
 * between the logged-in details and the login prompts.
 */
package com.calvetra.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvetra.CalvetraActivity;
import com.calvetra.CalvetraApplication;
import com.calvetra.R;
import com.calvetra.api.User;
import com.calvetra.dialogs.LoginDialogFragment;
import com.calvetra.dialogs.CalvetraDialogFragment;
import com.calvetra.dialogs.PaymentsDialogFragment;
import com.calvetra.dialogs.RegistrationDialogFragment;
import com.calvetra.dialogs.VouchersDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks from both lists and from the user panel's controls, telling them apart by view
 * id.
 */
public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Static, so entries added or removed outlive any one fragment and are seen by every instance.
     */
    private static List<MenuItem> sFirstListItems = new ArrayList<>();
    private static List<MenuItem> sSecondListItems = new ArrayList<>();
    private MenuAdapter mFirstAdapter;
    private MenuAdapter mSecondAdapter;

    private TextView mUsername;
    private TextView mUserId;
    private TextView mUserBalance;
    private CompoundButton mToggleUserInfo;
    private View mUserInfo;
    private View mUserLogged;
    private View mUserNotLogged;
    /**
     * Last dialog of each kind that was shown, kept so repeated taps do not open a second copy
     * while one is still showing.
     */
    private CalvetraDialogFragment mLoginDialogFragment;
    private CalvetraDialogFragment mRegisterDialogFragment;
    private CalvetraDialogFragment mPaymentsDialogFragment;
    private CalvetraDialogFragment mVouchersDialogFragment;

    static {
        sFirstListItems.add(new MenuItem(R.string.tv_online, TvOnlineFragment.class, R.drawable.ic_action_tv_light));
        sFirstListItems.add(new MenuItem(R.string.radio, RadioFragment.class, R.drawable.ic_action_radio_light));
        sFirstListItems.add(new MenuItem(R.string.news, NewsFragment.class, R.drawable.ic_action_news_light));
        sFirstListItems.add(new MenuItem(R.string.tv_shows, TvShowsFragment.class, R.drawable.ic_action_tv_shows_light));
        sFirstListItems.add(new MenuItem(R.string.films, FilmsFragment.class, R.drawable.ic_action_movies_light));
        sFirstListItems.add(new MenuItem(R.string.serials, SerialsFragment.class, R.drawable.ic_action_serials_light));
        sFirstListItems.add(new MenuItem(R.string.videos, VideosFragment.class, R.drawable.ic_action_videos_light));
        sFirstListItems.add(new MenuItem(R.string.clips, ClipsFragment.class, R.drawable.ic_action_music_light));
        sSecondListItems.add(new MenuItem(R.string.settings, SettingsFragment.class, R.drawable.ic_action_settings_light));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its dialog references across activity recreation, while
        // adapters and views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    /**
     * Appends to the shared list and redraws; mFirstAdapter exists only after onCreateView has
     * run.
     */
    public void addFirstListItem(MenuItem item) {
        sFirstListItems.add(item);
        mFirstAdapter.notifyDataSetChanged();
    }

    public void addSecondListItem(MenuItem item) {
        sSecondListItems.add(item);
        mSecondAdapter.notifyDataSetChanged();
    }

    /**
     * Out-of-range locations are ignored. Like addFirstListItem, needs onCreateView to have run.
     */
    public void removeFirstListItem(int location) {
        if (location >= 0 && location < sFirstListItems.size()) {
            sFirstListItems.remove(location);
            mFirstAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches by exact class identity and removes only the first match; a class not in the list
     * changes nothing.
     */
    public void removeFirstListItem(Class<? extends Fragment> clazz) {
        MenuItem item;
        for (int i = 0; i < sFirstListItems.size(); i++) {
            item = sFirstListItems.get(i);
            if (item.getFragmentClass() == clazz) {
                removeFirstListItem(i);
                break;
            }
        }
    }

    /**
     * Out-of-range locations are ignored. Like addSecondListItem, needs onCreateView to have run.
     */
    public void removeSecondListItem(int location) {
        if (location >= 0 && location < sSecondListItems.size()) {
            sSecondListItems.remove(location);
            mSecondAdapter.notifyDataSetChanged();
        }
    }

    public void removeSecondListItem(Class<? extends Fragment> clazz) {
        MenuItem item;
        for (int i = 0; i < sSecondListItems.size(); i++) {
            item = sSecondListItems.get(i);
            if (item.getFragmentClass() == clazz) {
                removeSecondListItem(i);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu, container, false);

        // Each adapter wraps the static list itself rather than a copy, so later changes need only
        // notifyDataSetChanged().
        mFirstAdapter = new MenuAdapter(sFirstListItems);
        mSecondAdapter = new MenuAdapter(sSecondListItems);

        ListView listView;

        // One ListView variable serves both lists; both send clicks to onItemClick, which tells
        // them apart by id.
        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mFirstAdapter);
        listView.setOnItemClickListener(this);

        listView = (ListView) view.findViewById(R.id.list2);
        listView.setAdapter(mSecondAdapter);
        listView.setOnItemClickListener(this);

        // All six panel controls share onClick, which dispatches on view id.
        view.findViewById(R.id.user_login).setOnClickListener(this);
        view.findViewById(R.id.user_registration).setOnClickListener(this);
        view.findViewById(R.id.logout).setOnClickListener(this);
        view.findViewById(R.id.vouchers).setOnClickListener(this);
        view.findViewById(R.id.user_button).setOnClickListener(this);
        view.findViewById(R.id.user_balance_view).setOnClickListener(this);

        mUserInfo = view.findViewById(R.id.user_expand_view);
        mUserLogged = view.findViewById(R.id.user_logged);
        mUserNotLogged = view.findViewById(R.id.user_not_logged);

        mUserId = (TextView) view.findViewById(R.id.user_id);
        mUsername = (TextView) view.findViewById(R.id.user_name);
        mUserBalance = (TextView) view.findViewById(R.id.user_balance);

        mToggleUserInfo = (CompoundButton) view.findViewById(R.id.toggle_user_info);

        return view;
    }

    /**
     * Does nothing when detached or when hosted by some other activity type.
     */
    private void switchFragment(Fragment fragment) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof CalvetraActivity) {
            CalvetraActivity calvetraActivity = (CalvetraActivity) activity;
            calvetraActivity.switchContent(fragment);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MenuItem menuItem;
        // The parent's id picks which list the position indexes; clicks from any other list are
        // ignored.
        switch (parent.getId()) {
            case R.id.list:
                menuItem = sFirstListItems.get(position);
                break;
            case R.id.list2:
                menuItem = sSecondListItems.get(position);
                break;
            default:
                return;
        }

        final Activity activity = getActivity();
        CalvetraApplication application = (CalvetraApplication) activity.getApplication();
        Tracker tracker = application.getTracker();
        // Logs a "Menu" category, "click" action event labelled with the entry's title text.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Menu")
                .setAction("click")
                .setLabel(getString(menuItem.getTitle()))
                .build());

        // A fresh fragment is created by class name on each pick, so the class needs a public
        // no-argument constructor.
        Fragment fragment = Fragment.instantiate(activity, menuItem.getFragmentClass().getName());
        if (fragment != null) {
            switchFragment(fragment);
        }

    }

    /**
     * null means logged out: the details panel collapses and the login prompts show. Otherwise the
     * id, name and balance fill the logged-in view. The views must exist, so onCreateView must
     * have run.
     */
    public void setUser(User user) {
        if (user == null) {
            collapseUserInfo();
            mUserLogged.setVisibility(View.GONE);
            mUserNotLogged.setVisibility(View.VISIBLE);
        } else {
            mUserNotLogged.setVisibility(View.GONE);
            mUserLogged.setVisibility(View.VISIBLE);
            mUserId.setText(String.valueOf(user.getId()));
            mUsername.setText(user.getName());
            mUserBalance.setText(user.getBalance());
        }
    }

    /**
     * The panel's visibility serves as the state; collapse and expand keep the toggle button in
     * step with it.
     */
    public void toggleUserInfo() {
        if (mUserInfo.getVisibility() == View.VISIBLE) {
            collapseUserInfo();
        } else {
            expandUserInfo();
        }
    }

    public void collapseUserInfo() {
        mUserInfo.setVisibility(View.GONE);
        mToggleUserInfo.setChecked(false);
    }

    public void expandUserInfo() {
        mUserInfo.setVisibility(View.VISIBLE);
        mToggleUserInfo.setChecked(true);
    }

    @Override
    public void onClick(View view) {
        CalvetraActivity activity = (CalvetraActivity) getActivity();
        switch (view.getId()) {
            case R.id.user_login:
                // A new dialog is created only when none has been shown yet or the last one is no
                // longer showing.
                if (mLoginDialogFragment == null || !mLoginDialogFragment.isShowing()) {
                    mLoginDialogFragment = LoginDialogFragment.newInstance();
                    mLoginDialogFragment.show(activity);
                }
                break;
            case R.id.user_registration:
                if (mRegisterDialogFragment == null || !mRegisterDialogFragment.isShowing()) {
                    mRegisterDialogFragment = new RegistrationDialogFragment();
                    mRegisterDialogFragment.show(activity);
                }
                break;
            case R.id.user_button:
                toggleUserInfo();
                break;
            case R.id.logout:
                // Logout itself is handled by the activity.
                activity.logout();
                break;
            case R.id.user_balance_view:
                if (mPaymentsDialogFragment == null || !mPaymentsDialogFragment.isShowing()) {
                    mPaymentsDialogFragment = new PaymentsDialogFragment();
                    mPaymentsDialogFragment.show(activity);
                }
                break;
            case R.id.vouchers:
                if (mVouchersDialogFragment == null || !mVouchersDialogFragment.isShowing()) {
                    mVouchersDialogFragment = new VouchersDialogFragment();
                    mVouchersDialogFragment.show(activity);
                }
                break;
        }
    }

    /**
     * Binds a list of entries to rows of R.layout.menu_item, using each position as the item id.
     */
    private class MenuAdapter extends BaseAdapter {
        private List<MenuItem> mList;

        public MenuAdapter(List<MenuItem> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem menuItem = mList.get(position);

            // Rows are recycled, so each call sets every field, including clearing or hiding what
            // an entry lacks.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_item, parent, false);
            }

            TextView textView;

            textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(menuItem.getTitle());

            textView = (TextView) convertView.findViewById(android.R.id.text2);

            ImageView imageView = (ImageView) convertView.findViewById(android.R.id.icon);
            int imageResId = menuItem.getImage();
            // 0 means no icon; the image view is cleared because row views are recycled.
            if (imageResId != 0) {
                imageView.setImageResource(imageResId);
            } else {
                imageView.setImageDrawable(null);
            }

            // 0 means no subtitle: the second text line is hidden instead of keeping a recycled
            // row's text.
            int subtitleResId = menuItem.getSubtitle();
            if (subtitleResId != 0) {
                textView.setText(subtitleResId);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * One menu entry: a title, an optional subtitle and an icon as resource ids, with 0 meaning
     * none, plus the fragment class to open.
     */
    public static class MenuItem {
        @StringRes
        private int mTitleResId;
        @StringRes
        private int mSubtitleResId;
        private Class<? extends Fragment> mFragmentClass;
        @DrawableRes
        private int mImageResId;

        /**
         * Short form with no subtitle, which is stored as 0.
         */
        public MenuItem(int titleResId, Class<? extends Fragment> fragmentClass, int imageResId) {
            this(titleResId, 0, fragmentClass, imageResId);
        }

        public MenuItem(int titleResId, int subtitleResId, Class<? extends Fragment> fragmentClass, int imageResId) {
            mTitleResId = titleResId;
            mSubtitleResId = subtitleResId;
            mFragmentClass = fragmentClass;
            mImageResId = imageResId;
        }

        public void setTitle(int titleResId) {
            mTitleResId = titleResId;
        }

        @StringRes
        public int getTitle() {
            return mTitleResId;
        }

        public void setSubtitle(int subtitleResId) {
            mSubtitleResId = subtitleResId;
        }

        @StringRes
        public int getSubtitle() {
            return mSubtitleResId;
        }

        public Class<? extends Fragment> getFragmentClass() {
            return mFragmentClass;
        }

        @DrawableRes
        public int getImage() {
            return mImageResId;
        }

        public void setImage(int imageResId) {
            mImageResId = imageResId;
        }
    }
}
