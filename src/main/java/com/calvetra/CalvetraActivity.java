/*
 * Hosts the app's screens: a menu pane slides over a content frame, and the fragment in that frame
 * is swapped on request and tracked in mContent. Content is committed without a back-stack entry
 * only on first display or while offline, and later switches are committed with one. While the
 * radio service is already running, the activity binds to it and forwards its state changes to a
 * visible audio fragment. Each resume with network starts a background login check. That check
 * updates the menu, the ad setting and the content fragment, and commits the pending content if
 * the frame is still empty. The activity also wires a cast mini controller and cast callbacks, and
 * may show an interstitial ad when it finishes.
 */
package com.calvetra;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.balysv.materialmenu.extras.toolbar.MaterialMenuIconToolbar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.BaseCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.widgets.MiniController;
import com.calvetra.api.Channel;
import com.calvetra.api.Calvetra;
import com.calvetra.api.User;
import com.calvetra.content.JsonGuide;
import com.calvetra.dialogs.AlarmDialogFragment;
import com.calvetra.fragments.AudioChannelsFragment;
import com.calvetra.fragments.MenuFragment;
import com.calvetra.fragments.RadioFragment;
import com.calvetra.fragments.TvOnlineFragment;
import com.calvetra.radio.RadioService;
import com.calvetra.radio.RadioStateChangeListener;
import com.calvetra.utils.API;
import com.calvetra.utils.AllowBackPress;
import com.calvetra.utils.OnLoginChangeListener;
import com.calvetra.utils.TimeNotification;
import com.calvetra.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CalvetraActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Bundle key for the fragment in the content frame, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String KEY_CONTENT = "content";

    /**
     * Name of the private preferences file holding the stored username and password hash;
     * auto-login reads it and logout clears it.
     */
    private static final String KEY_STORAGE = "storage";

    /**
     * Bundle key for mLogged, so that detecting a login change still works after the activity is
     * recreated.
     */
    private static final String USER_LOGGED = "logged";

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; it guards
     * bindRadioService, getRadioState and onStop.
     */
    private boolean mBound;

    private RadioService mRadioService;

    /**
     * Fragment treated as current; switchContent sets it, and every back-stack change resets it to
     * whatever now fills the content frame.
     */
    private Fragment mContent;

    private MenuFragment mMenuFragment;

    private MaterialMenuIconToolbar mMaterialMenu;

    private MiniController mMiniController;

    private Toolbar mToolbar;

    private SlidingPaneLayout mSlidingLayout;

    private MenuItem mSearchItem;

    private View mEmptyView;

    private InterstitialAd mInterstitialAd;

    /**
     * Last known login result; loginSuccessful and loginFailed compare against it so the content
     * fragment is told only on a change unless forced.
     */
    private boolean mLogged;

    /**
     * Last started login task, kept so checkLogin does not start a second one while this one is
     * running.
     */
    private CheckLogin mCheckLogin;

    private VideoCastManager mVideoCastManager;
    private VideoCastConsumer mVideoCastConsumer;

    /**
     * Set only when the activity is opened with the alarm action; channelsLoaded forwards channel
     * lists to it while it is showing.
     */
    private AlarmDialogFragment mAlarmDialog;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
            binder.setStateChangeListener(mStateChangeListener);
            mRadioService = binder.getService();
            mBound = true;
            mStateChangeListener.onStateChanged(mRadioService.getCurrentState());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mRadioService keeps its old reference, which getRadioState
            // ignores because it checks mBound first.
            mBound = false;
        }
    };

    private RadioStateChangeListener mStateChangeListener = new RadioStateChangeListener() {
        @Override
        public void onStateChanged(int state) {
            // Only a visible AudioChannelsFragment receives radio states; with any other content
            // the state is dropped.
            if (mContent instanceof AudioChannelsFragment && mContent.isVisible()) {
                ((AudioChannelsFragment) mContent).stateChanged(state);
            }
        }
    };

    private static final double VOLUME_INCREMENT = 0.05d;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(this);

        // The saved login flag and content fragment are restored before the intent is checked, so
        // an intent action can still replace the restored content.
        if (null != bundle) {
            mLogged = bundle.getBoolean(USER_LOGGED);
            mContent = fm.getFragment(bundle, KEY_CONTENT);
        }

        setContentView(R.layout.main);

        mMenuFragment = (MenuFragment) fm.findFragmentById(R.id.menu_frame);
        // Must be looked up before checkIntent, because switchContent dereferences mEmptyView. At
        // that point mSlidingLayout is still null, and the null check in isSlideableAndOpen covers
        // that.
        mEmptyView = findViewById(android.R.id.empty);

        checkIntent(getIntent());

        // Default content when neither the bundle nor the intent supplied one. It is not committed
        // here: onResume commits it when offline, and CheckLogin.onPostExecute commits it if the
        // frame is still empty.
        if (null == mContent) {
            mContent = new TvOnlineFragment();
        }

        BaseCastManager.checkGooglePlayServices(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        int parallaxDistance = getResources().getDimensionPixelSize(R.dimen.parallax_distance);

        mSlidingLayout = (SlidingPaneLayout) findViewById(R.id.pane_layout);
        mSlidingLayout.setShadowResourceLeft(R.drawable.sliding_pane_shadow);
        mSlidingLayout.setPanelSlideListener(new SliderListener());
        mSlidingLayout.setSliderFadeColor(Color.TRANSPARENT);
        mSlidingLayout.setParallaxDistance(parallaxDistance);

        // Whether the pane is slideable is only known after layout, so the menu icon is synced on
        // the first layout pass and the listener then removes itself so it runs once.
        mSlidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener exists only from Jelly Bean; older releases
                        // need the deprecated removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mSlidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(
                                    this);
                        } else {
                            mSlidingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        syncMaterialMenu();
                    }
                });
        // The activity starts with the menu pane open; the open request is posted, so it runs
        // after the current layout work.
        openPane();

        mMiniController = (MiniController) findViewById(R.id.mini_controller);
        mVideoCastManager = CalvetraApplication.getCastManager();
        mVideoCastManager.addMiniController(mMiniController);
        mVideoCastConsumer = new VideoCastConsumer();
        mVideoCastManager.addVideoCastConsumer(mVideoCastConsumer);
        mVideoCastManager.reconnectSessionIfPossible();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(AD_UNIT_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Handles the two launch actions, from both onCreate and onNewIntent. The audio action shows
     * RadioFragment. The alarm action builds a dialog from the program and channel extras. A null
     * intent or any other action changes nothing.
     */
    private void checkIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();

            if (RadioService.ACTION_AUDIO.equals(action)) {
                switchContent(new RadioFragment());
            } else if (TimeNotification.ACTION_ALARM.equals(action)) {
                JsonGuide program = intent.getParcelableExtra(TimeNotification.PROGRAM);
                Channel channel = intent.getParcelableExtra(TimeNotification.CHANNEL);
                mAlarmDialog = AlarmDialogFragment.newInstance(program, channel);
                mAlarmDialog.show(this);
            }
        }
    }

    public boolean isDeviceConnected() {
        return mVideoCastManager.isConnected();
    }

    @Override
    public void onBackStackChanged() {
        // Keeps mContent equal to the fragment actually in the frame after a pop, so back
        // navigation and later class checks see the right one.
        mContent = getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public void bindRadioService() {
        if (!mBound) {
            Intent intent = new Intent(CalvetraActivity.this, RadioService.class);
            // With flags 0 the bind does not create the service; it only connects if the service
            // already exists.
            bindService(intent, mServiceConnection, 0);
        }
    }

    /**
     * Returns STATE_IDLE whenever the service is not bound.
     */
    public int getRadioState() {
        if (mBound && null != mRadioService) {
            return mRadioService.getCurrentState();
        }

        return RadioService.STATE_IDLE;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds on each start only when the service is already running, mirroring the unbind in
        // onStop.
        if (Utils.isRadioServiceRunning(this)) {
            Intent intent = new Intent(CalvetraActivity.this, RadioService.class);
            bindService(intent, mServiceConnection, 0);
        }
    }

    @Override
    protected void onStop() {
        if (mBound) {
            unbindService(mServiceConnection);
            // The flag is reset by hand because unbinding does not trigger onServiceDisconnected.
            mBound = false;
        }

        super.onStop();
    }

    /**
     * Throws on null. It always hides the empty view and, when the pane is slideable and open,
     * closes it. A transaction happens only for a fragment of a different class: passing a new
     * TvOnlineFragment while one is shown leaves the frame untouched, but still closes the pane.
     */
    public void switchContent(Fragment content) {
        if (null == content) {
            throw new NullPointerException();
        }

        if (mEmptyView.getVisibility() == View.VISIBLE) {
            mEmptyView.setVisibility(View.GONE);
        }

        if (needToSwitchContent(content)) {
            // The search action view is collapsed before the swap so an expanded search does not
            // carry over to the new content.
            collapseSearchViewIfNeeded();
            mContent = content;
            switchContentForce(true);
        }

        if (isSlideableAndOpen()) {
            closePane();
        }
    }

    /**
     * Replaces the frame with mContent. A back-stack entry is added only when the frame already
     * holds a fragment, so the first content never becomes an entry whose pop would leave the
     * frame empty.
     */
    private void switchContentForce(boolean addToBackstack) {
        if (null != mContent) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, mContent);
                if (addToBackstack && fm.findFragmentById(R.id.content_frame) != null) {
                    ft.addToBackStack(mContent.getClass().getName());
                }
                // commitAllowingStateLoss lets the commit go through even after state was saved,
                // for example from the login task's callback; any IllegalStateException is only
                // logged.
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean needToSwitchContent(Fragment content) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Compares classes rather than instances, so a fresh fragment of the class already shown
        // counts as no change.
        return (null == f || !content.getClass().equals(f.getClass()));
    }

    private void collapseSearchViewIfNeeded() {
        if (mSearchItem != null) {
            if (MenuItemCompat.isActionViewExpanded(mSearchItem)) {
                MenuItemCompat.collapseActionView(mSearchItem);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Kept so collapseSearchViewIfNeeded can close the search view when content changes.
        mSearchItem = menu.findItem(R.id.search);
        mVideoCastManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("CYCLE", "onResume");

        syncMaterialMenu();

        // With network, the login task decides and commits the content once it finishes. Without
        // it, the content is committed here directly and gets no back-stack entry.
        if (Utils.isNetworkAvailable(this)) {
            checkLogin(false);
        } else if (null != mContent) {
            switchContentForce(false);
        }

        // Paired with decrementUiCounter in onPause, so the cast manager counts this activity as
        // visible only between resume and pause.
        mVideoCastManager.incrementUiCounter();
    }

    @Override
    protected void onPause() {
        Log.d("CYCLE", "onPause");
        mVideoCastManager.decrementUiCounter();
        // The interstitial is tried only when the activity is leaving for good, not on ordinary
        // pauses; displayInterstitial still checks the ad setting and whether the ad loaded.
        if (isFinishing()) {
            displayInterstitial();
        }
        super.onPause();
    }

    private void syncMaterialMenu() {
        // A navigation icon exists only when the pane can slide over the content. Otherwise the
        // icon and reference are cleared, so SliderListener skips its animation updates.
        if (mSlidingLayout.isSlideable()) {
            if (null == mMaterialMenu) {
                initMaterialMenu();
            }
        } else {
            mMaterialMenu = null;
            mToolbar.setNavigationIcon(null);
        }
    }

    private void initMaterialMenu() {
        mMaterialMenu = new MaterialMenuIconToolbar(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN) {
            @Override
            public int getToolbarViewId() {
                return R.id.toolbar;
            }
        };

        // Starting state follows the pane: an open pane gives ARROW and a closed one gives BURGER.
        if (mSlidingLayout.isOpen()) {
            mMaterialMenu.setState(MaterialMenuDrawable.IconState.ARROW);
        } else {
            mMaterialMenu.setState(MaterialMenuDrawable.IconState.BURGER);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mVideoCastManager) {
            // Undoes the mini controller and consumer registrations made in onCreate.
            mMiniController.removeOnMiniControllerChangedListener(mVideoCastManager);
            mVideoCastManager.removeMiniController(mMiniController);
            mVideoCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Icon state is restored from the bundle only if the icon has already been created by this
        // point.
        if (null != mMaterialMenu) {
            mMaterialMenu.syncState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (null != mMaterialMenu) {
            mMaterialMenu.onSaveInstanceState(outState);
        }

        outState.putBoolean(USER_LOGGED, mLogged);

        FragmentManager fm = getSupportFragmentManager();
        // Saves the fragment really present in the frame rather than mContent, which may not have
        // been committed yet.
        Fragment content = fm.findFragmentById(R.id.content_frame);
        if (null != content) {
            fm.putFragment(outState, KEY_CONTENT, content);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The toolbar's home button opens or closes the menu pane, like the hardware menu key in
        // onKeyUp.
        if (item.getItemId() == android.R.id.home) {
            togglePane();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            togglePane();
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    /**
     * Channel lists reach the alarm dialog only while it is showing; otherwise they are ignored
     * here.
     */
    public void channelsLoaded(ArrayList<Channel> all, ArrayList<Channel> fav) {
        if (null != mAlarmDialog && mAlarmDialog.isShowing()) {
            mAlarmDialog.channelsLoaded(all, fav);
        }
    }

    public boolean isSlideableAndOpen() {
        // The null check allows a call before onCreate has found the layout, as happens when
        // checkIntent switches content.
        return (null != mSlidingLayout && mSlidingLayout.isSlideable() && mSlidingLayout.isOpen());
    }

    public boolean isSlideableAndClosed() {
        return (null != mSlidingLayout && mSlidingLayout.isSlideable() && !mSlidingLayout.isOpen());
    }

    public void openPane() {
        // Posted to the layout's queue, so the pane moves after pending layout work rather than
        // during the current call.
        mSlidingLayout.post(new Runnable() {

            @Override
            public void run() {
                mSlidingLayout.openPane();
            }
        });
    }

    public void closePane() {
        mSlidingLayout.post(new Runnable() {

            @Override
            public void run() {
                mSlidingLayout.closePane();
            }
        });
    }

    public void togglePane() {
        // Does nothing when the pane is not slideable, so both panes stay as laid out.
        if (mSlidingLayout.isSlideable()) {
            if (mSlidingLayout.isOpen()) {
                closePane();
            } else {
                openPane();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A content fragment implementing AllowBackPress can veto the back press entirely.
        if (mContent instanceof AllowBackPress) {
            if (!((AllowBackPress) mContent).isBackPressAllowed()) {
                return;
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // With no back-stack entries and the pane closed, back opens the menu instead of leaving.
        // A second back press, with the pane now open, reaches super and finishes the activity.
        if (fm.getBackStackEntryCount() == 0 && isSlideableAndClosed()) {
            openPane();
        } else {
            super.onBackPressed();
        }
    }

    public void checkLogin(boolean force) {
        // While a task is running, further calls are dropped, including their force flag; a
        // finished or never-started task is replaced by a new one.
        if (null == mCheckLogin || mCheckLogin.getStatus() != AsyncTask.Status.RUNNING) {
            mCheckLogin = new CheckLogin(force);
            mCheckLogin.execute();
        }
    }

    public void logout() {
        SharedPreferences sp = getSharedPreferences(KEY_STORAGE, MODE_PRIVATE);
        // Clearing the stored credentials leaves auto-login nothing to post on the next check.
        // loginFailed(false) then notifies the content only if the user was logged in.
        sp.edit().clear().apply();

        Calvetra.logout();

        loginFailed(false);
    }

    public void loginSuccessful(User user, boolean force) {
        CalvetraApplication application = (CalvetraApplication) getApplication();
        application.setShowAds(user.isShowAds());

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // The content fragment is told when forced or when moving from logged out to logged in.
        // For example, with mLogged already true and force false, no notification is sent.
        if ((force || !mLogged) && f instanceof OnLoginChangeListener) {
            ((OnLoginChangeListener) f).onLoginChange();
        }

        mLogged = true;

        mMenuFragment.setUser(user);
    }

    public void loginFailed(boolean force) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // Mirror of loginSuccessful: the content is told when forced or when a logged-in user
        // becomes logged out, and ads are turned back on.
        if ((force || mLogged) && f instanceof OnLoginChangeListener) {
            ((OnLoginChangeListener) f).onLoginChange();
        }

        mLogged = false;

        mMenuFragment.setUser(null);

        ((CalvetraApplication) getApplication()).setShowAds(true);
    }

    public boolean isLogged() {
        return mLogged;
    }

    private class SliderListener extends SlidingPaneLayout.SimplePanelSlideListener {
        @Override
        public void onPanelOpened(View panel) {
            syncMaterialMenu();
        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            if (null != mMaterialMenu) {
                // While the pane is opening (isOpen false) the offset passes through unchanged, so
                // 0.5 stays 0.5. While closing from open (isOpen true) it is mirrored, so 0.5
                // becomes 1.5.
                mMaterialMenu.setTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW,
                        mSlidingLayout.isOpen() ? 2 - slideOffset : slideOffset);
            }

        }

        @Override
        public void onPanelClosed(View panel) {
            syncMaterialMenu();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    private class CheckLogin extends AsyncTask<Void, Void, User> {

        private boolean mForce;

        CheckLogin(boolean force) {
            mForce = force;
        }

        @Override
        protected User doInBackground(Void... params) {
            Activity context = CalvetraActivity.this;

            User user = null;

            HttpClient httpClient = Calvetra.getHttpClient();

            String url = API.getInstance().makeLinkXml("users/login");
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            HttpGet get = new HttpGet(url);

            HttpEntity responseEntity = null;
            String inputString = null;

            try {
                HttpResponse httpResponse = httpClient.execute(get);
                responseEntity = httpResponse.getEntity();
                inputString = EntityUtils.toString(responseEntity, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(inputString)) {
                return null;
            }

            user = successful(inputString);
            if (null == user) {
                boolean autoLogin = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("login_auto", false);
                if (autoLogin) {
                    SharedPreferences sp = getSharedPreferences(KEY_STORAGE, MODE_PRIVATE);
                    String username = sp.getString("username", null);
                    String passwordHash = sp.getString("password_hash", null);

                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(passwordHash)) {
                        HttpPost post = new HttpPost(url);
                        List<NameValuePair> postData = new ArrayList<>();
                        postData.add(new BasicNameValuePair("username", username));
                        postData.add(new BasicNameValuePair("password", passwordHash));
                        try {
                            post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            HttpResponse httpResponse = httpClient.execute(post);
                            responseEntity = httpResponse.getEntity();
                            inputString = EntityUtils.toString(responseEntity, "UTF-8");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (!TextUtils.isEmpty(inputString)) {
                            user = successful(inputString);
                        }
                    }
                }
            }

            return user;
        }

        /**
         * Counts as a login only when the first message element's text is exactly "ok". It then
         * reads balance, id and username, and makes one more network call, to hasVouchers, on this
         * background thread to decide whether ads are shown. A non-numeric id leaves the id unset.
         */
        private User successful(String response) {
            User user = null;
            Document doc = Jsoup.parse(response);

            boolean successful = "ok".equals(getText(doc, "message"));
            if (successful) {
                String credit = getText(doc, "balance");
                String userId = getText(doc, "id");
                String username = getText(doc, "username");

                boolean showAds = true;
                if (hasVouchers()) {
                    showAds = false;
                }

                user = new User();
                user.setBalance(credit);

                try {
                    user.setId(Integer.valueOf(userId));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                user.setName(username);
                user.setShowAds(showAds);
            }

            return user;
        }

        /**
         * Returns the trimmed text of the first element matching the selector, or null when
         * nothing matches.
         */
        private String getText(Element element, String query) {
            Element e = element.select(query).first();

            String ret = null;
            if (null != e) {
                ret = e.text().trim();
            }

            return ret;
        }

        /**
         * Any element matching the voucher selector means ads are turned off. An empty URL, an IO
         * error or an empty body all give false, so ads stay on.
         */
        private boolean hasVouchers() {
            HttpClient httpClient = Calvetra.getHttpClient();

            boolean found = false;

            String url = API.getInstance().makeLinkXml("vouchers/paid");
            HttpGet get = new HttpGet(url);

            if (TextUtils.isEmpty(url)) {
                return found;
            }

            HttpEntity responseEntity;
            String inputString = null;

            try {
                HttpResponse httpResponse = httpClient.execute(get);
                responseEntity = httpResponse.getEntity();
                inputString = EntityUtils.toString(responseEntity);
            } catch (IOException e) {
                e.printStackTrace();
                return found;
            }

            if (TextUtils.isEmpty(inputString)) {
                return found;
            }

            Document doc = Jsoup.parse(inputString);
            Elements elements = doc.select("userVouchers uservouchers userVoucher");

            if (null != elements && !elements.isEmpty()) {
                found = true;
            }

            return found;
        }

        @Override
        protected void onPostExecute(User result) {
            super.onPostExecute(result);
            // Runs on the UI thread; a null user goes to loginFailed, and any other user goes to
            // loginSuccessful with the same force flag.
            if (null == result) {
                loginFailed(mForce);
            } else {
                loginSuccessful(result, mForce);
            }

            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // Commits the pending content with no back-stack entry when the frame is still empty,
            // which is how the first content appears after a login check.
            if (null == f && null != mContent) {
                switchContentForce(false);
            }
        }
    }

    /**
     * Refreshes the TV fragment's data only when it is the current content.
     */
    public void notifyTvOnlineFragment() {
        if (mContent instanceof TvOnlineFragment) {
            ((TvOnlineFragment) mContent).notifyDataSetChanged();
        }
    }

    public void displayInterstitial() {
        CalvetraApplication application = (CalvetraApplication) getApplication();

        // Nothing is shown when the application says ads are off or the ad has not finished
        // loading.
        if (!application.isShowAds() || !mInterstitialAd.isLoaded()) {
            return;
        }

        mInterstitialAd.show();
    }

    private class VideoCastConsumer extends VideoCastConsumerImpl {

        @Override
        public void onConnectionSuspended(int cause) {
            // Cast connection loss and recovery are only reported to the user as short toasts.
            Toast.makeText(CalvetraActivity.this, R.string.connection_temp_lost, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConnectivityRecovered() {
            Toast.makeText(CalvetraActivity.this, R.string.connection_recovered, Toast.LENGTH_SHORT).show();
        }
    }

    public void play(MediaInfo mediaInfo) {
        // Loads the media on the cast device only while connected, starting playback at once from
        // position 0. When not connected nothing happens, and load exceptions are only logged.
        if (mVideoCastManager.isConnected()) {
            try {
                mVideoCastManager.loadMedia(mediaInfo, true, 0);
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
    }
}
