/*
 * Sets up the application when the process starts. It builds the API client with a user agent that
 * carries the app version, then creates the analytics tracker, the image loader and the cast
 * manager. It then picks a UI language from the stored preference and the supported list and
 * forces that locale onto the resources. The context and the cast manager are kept in static
 * fields for the life of the process, so getCastManager throws until onCreate has run.
 * onConfigurationChanged applies the stored language again because a system configuration change
 * brings the system locale back.
 */
package com.calvetra;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.calvetra.api.Calvetra;
import com.calvetra.api.User;
import com.calvetra.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit.RestAdapter;

public class CalvetraApplication extends Application {
    private static final String RECEIVER_APPLICATION_ID = "YOUR_CAST_RECEIVER_APP_ID";
    /**
     * The %s is filled with the app version, for example "Streamer Android Client [Unknown]" when
     * no version can be read.
     */
    private static final String USER_AGENT = "Streamer Android Client [%s]";

    private static final String KEY_LANGUAGE = "language";
    private static final String DEFAULT_LANGUAGE = "en";

    private User mUser;
    private Tracker mTracker;

    /**
     * Set at the start of onCreate, so getContext returns null before the application has been
     * created.
     */
    private static volatile Context context;
    private static VideoCastManager sVideoCastManager = null;
    @Deprecated
    private boolean mShowAds = false;

    /**
     * the Application class (once created) owns the VideoCastingManager instance for the lifetime of the application
     */
    public static VideoCastManager getCastManager() {
        if (null == sVideoCastManager) {
            throw new IllegalStateException("Application has not been started");
        }
        return sVideoCastManager;
    }

    /**
     * Synchronized so that callers on several threads share one lazily created tracker instead of
     * each creating its own.
     */
    synchronized public Tracker getTracker() {

        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.tracker_config);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        String version = Utils.getVersion(this);
        if (TextUtils.isEmpty(version)) {
            version = "Unknown";
        }

        Calvetra.setLogLevel(RestAdapter.LogLevel.BASIC);
        // init must run before initService, because initService wraps the HTTP client that init
        // creates.
        Calvetra.init(this, String.format(USER_AGENT, version));
        Calvetra.initService();

        getTracker();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        initializeCastManager();

        Resources resources = getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // An empty default means a first run fails the contains check below and falls into the
        // fallback branch.
        String language = sp.getString(KEY_LANGUAGE, "");
        Configuration config = resources.getConfiguration();
        Locale locale = config.locale;
        String currentLanguage = locale != null ? locale.getLanguage() : "";
        String[] values = resources.getStringArray(R.array.languages_values);
        List<String> list = Arrays.asList(values);

        // A stored language that is supported is applied only when it differs from the current
        // one. Otherwise the system language is used if supported, else "en", and the choice is
        // saved. Example: nothing stored and system "fr" not in the list gives "en", which is
        // persisted and applied.
        if (list.contains(language)) {
            if (!currentLanguage.equals(language)) {
                setDefaultLocale(language, config, resources);
            }
        } else {
            language = list.contains(currentLanguage) ? currentLanguage : DEFAULT_LANGUAGE;
            sp.edit().putString(KEY_LANGUAGE, language).apply();
            setDefaultLocale(language, config, resources);
        }
    }

    private void setDefaultLocale(String language, Configuration config, Resources resources) {
        Locale locale = new Locale(language);
        // Works on a copy so the configuration object passed in is not changed.
        Configuration configuration = new Configuration(config);
        configuration.locale = locale;
        Locale.setDefault(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The check ignores a null or empty value, so nothing is forced until onCreate has stored
        // a language.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_LANGUAGE, null);
        if (!TextUtils.isEmpty(language)) {
            setDefaultLocale(language, newConfig, getResources());
        }
    }

    public void initializeCastManager() {
        sVideoCastManager = VideoCastManager.initialize(getApplicationContext(), RECEIVER_APPLICATION_ID,
                CalvetraActivity.class, null);

        sVideoCastManager.enableFeatures(15);

        sVideoCastManager.setStopOnDisconnect(true);
    }

    public User getCurrentUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    @Deprecated
    public boolean isShowAds() {
        return mShowAds;
    }

    @Deprecated
    public void setShowAds(boolean showAds) {
        mShowAds = showAds;
    }

    public static Context getContext() {
        return context;
    }
}
