/*
 * Plays one live TV channel full screen and can put a VAST video ad before it. onCreate restores
 * the current channel, a map from thread number (1 to MAX_THREADS) to stream URL, the chosen
 * thread and the channel list, taken from saved state or intent extras. It then calls
 * loadVastIfNeeded, which either downloads an ad (DownloadVastTask, then onVastLoaded, then
 * playMediaFile) or goes straight to playThread. A channel switch runs ThreadsParser; its callback
 * threadsParsingEnded refills the thread map, picks a usable thread and calls loadVastIfNeeded
 * again. While an ad plays, mVast is set and MessageHandler polls its progress once a second to
 * update the skip button and send quartile trackers, until playThread clears mVast and wires the
 * player back to the live stream.
 */
package com.calvetra.players;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvetra.CalvetraApplication;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.api.Calvetra;
import com.calvetra.controllers.StreamController;
import com.calvetra.parsers.ThreadsParser;
import com.calvetra.system.SystemUiHider;
import com.calvetra.utils.StreamUtils;
import com.calvetra.utils.Utils;
import com.calvetra.utils.Vast;
import com.calvetra.widget.VideoPlayerView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class CalvetraStreamPlayer extends Activity implements StreamController.MediaPlayerControl,
        AdapterView.OnItemSelectedListener, View.OnTouchListener, ThreadsParser.ThreadsParserListener {
    private static final String TAG = CalvetraStreamPlayer.class.getSimpleName();

    /**
     * Analytics event category sent by playThread with the channel name as action and the quality
     * as label.
     */
    public static final String ONLINE_TV = "Online-TV";
    public static final String QUALITY_LOW = "Low";
    public static final String QUALITY_MEDIUM = "Medium";
    public static final String QUALITY_HIGH = "High";
    public static final String QUALITY_SD = "SD";
    public static final String QUALITY_HD = "HD";
    public static final String QUALITY_UNKNOWN = "unknown";
    /**
     * Indexed by thread number minus one in playThread, so thread 1 reports "Low" and thread 5
     * reports "HD".
     */
    public static final String[] QUALITY = new String[]{QUALITY_LOW, QUALITY_MEDIUM, QUALITY_HIGH, QUALITY_SD, QUALITY_HD};

    /**
     * Thread numbers are 1-based and only 1 to MAX_THREADS are scanned by updateThreads and
     * threadsParsingEnded; keys outside this range in mThreads are ignored there.
     */
    private static final int MAX_THREADS = 5;
    /**
     * loadVastIfNeeded skips the ad download only when the current channel id equals mVastChannel,
     * so with this default the ad is fetched unless a channel has id -1.
     */
    private static final int INVALID_CHANNEL_ID = -1;

    /**
     * Tag of the WIFI_MODE_FULL lock made in onCreate, acquired in onResume and released in
     * onPause.
     */
    public static final String WIFI_LOCK = "calvetra-stream-wifi-lock";
    /**
     * These keys are read by onCreate from either the intent or the saved bundle.
     * onSaveInstanceState writes all of them except VAST_URL, which is only read.
     */
    public static final String THREADS = "threads";
    public static final String CURRENT_THREAD = "current-thread";
    public static final String CHANNEL = "channel";
    public static final String CHANNELS = "list";
    public static final String VAST_URL = "vast-url";
    private static final String KEY_VAST_CHANNEL = "VAST_CHANNEL";

    /**
     * Message 1 starts and keeps up the once-a-second ad progress loop; playThread sends 0. The
     * handler reaches the activity through a weak reference.
     */
    private final Handler mHandler = new MessageHandler(this);
    private ArrayAdapter<String> mThreadsAdapter;
    private Spinner mThreadsSpinner;
    private StreamController mController;
    private AudioManager mAudioManager;
    private VideoPlayerView mPlayerView;
    private WifiManager.WifiLock mWifiLock;
    private View mProgressView;
    private GestureDetectorCompat mGestureDetector;
    private ArrayList<Channel> mChannels;
    /**
     * Spinner labels, rebuilt in place by updateThreads from mThreads; the adapter holds this same
     * list.
     */
    private List<String> mThreadsList;
    /**
     * A thread number (1-based key of mThreads), not a spinner position.
     */
    private int mCurrentThread;
    /**
     * Thread number to stream URL; threadsParsingEnded clears and refills this same map, and it is
     * saved whole in onSaveInstanceState.
     */
    private HashMap<Integer, String> mThreads;
    private Channel mCurrentChannel;
    private ThreadsParser mThreadsParser;
    private SystemUiHider mSystemUiHider;
    private TextView mVastLinkText;
    private TextView mMediaFileTimer;
    private TextView mSkipButton;
    private AdView mAdView;
    private View mClickableArea;
    private Handler mAdViewHandler;
    private int mVastChannel = INVALID_CHANNEL_ID;
    /**
     * Non-null only while an ad is loading or playing; start, pause and setMute send ad trackers
     * only then, and the progress loop in MessageHandler stops once it is null.
     */
    private Vast mVast;

    private static final int HIDER_FLAGS = SystemUiHider.FLAG_HIDE_NAVIGATION;

    /**
     * When the system bars come back, the media controller is shown with them unless it is already
     * up.
     */
    private SystemUiHider.OnVisibilityChangeListener mVisibilityChangeListener = new SystemUiHider.OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
            if (visible && mController != null) {
                if (!mController.isShowing())
                    mController.show();
            }
        }
    };

    private ChannelSelector mChannelSelector;

    /**
     * ChannelSelector passes a 1-based channel number; typing 3 gives index 2, and numbers outside
     * the list, such as 0, are ignored.
     */
    private ChannelSelector.ChannelSelectorListener mChannelSelectorListener = new ChannelSelector.ChannelSelectorListener() {
        @Override
        public void channelSelected(int index) {
            index -= 1;
            if (index >= 0 && index < mChannels.size())
                setCurrentChannel(index);
        }
    };

    /**
     * Each run reveals the banner for five seconds, but only when the controller is hidden and the
     * banner invisible, and always reschedules itself one minute ahead, so it repeats until
     * onDestroy removes it.
     */
    private Runnable mShowAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mController.isShowing() && mAdView.getVisibility() == View.INVISIBLE) {
                mAdView.setVisibility(View.VISIBLE);
                mAdViewHandler.postDelayed(mHideAdRunnable, TimeUnit.SECONDS.toMillis(5));
            }
            mAdViewHandler.postDelayed(mShowAdRunnable, TimeUnit.MINUTES.toMillis(1));
        }
    };

    private Runnable mHideAdRunnable = new Runnable() {
        @Override
        public void run() {
            mAdView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * A live stream that ends is restarted on the same thread with autoplay.
     */
    private OnCompletionListenerCompat mCompletionListener = () -> playThread(true);

    /**
     * Live-stream prepared listener: removes the loading spinner and hides the controller so the
     * picture is unobstructed.
     */
    private OnPreparedListenerCompat mPreparedListener = () -> {
        mProgressView.setVisibility(View.GONE);
        if (mController.isShowing()) {
            mController.hide();
        }
    };

    /**
     * Player errors go to onError, whose true return marks the error as handled.
     */
    private OnErrorListenerCompat mOnErrorListener = (what, extra) -> onError();

    private OnStateChangedListener mOnStateChangedListener = new OnStateChangedListener() {
        @Override
        public void onStateChanged(boolean buffering) {
            Log.d(TAG, "State: " + buffering);
            if (buffering) {
                mProgressView.setVisibility(View.VISIBLE);
            } else {
                mProgressView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns early after finish() when there is nothing to play, so none of the views or fields
     * below are set up in that case.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is preferred so a recreated activity resumes the channel and thread it had
        // rather than those of the launching intent.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        if (extras == null || extras.isEmpty()) {
            finish();
            return;
        }

        mCurrentChannel = extras.getParcelable(CHANNEL);
        mThreads = (HashMap<Integer, String>) extras.getSerializable(THREADS);
        mCurrentThread = extras.getInt(CURRENT_THREAD);
        mChannels = extras.getParcelableArrayList(CHANNELS);
        mVastChannel = extras.getInt(KEY_VAST_CHANNEL, INVALID_CHANNEL_ID);
        final String vastUrl = extras.getString(VAST_URL);

        setContentView(R.layout.stream_player);

        // Single taps reach this detector through onTouchEvent and toggle the controller.
        mGestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleController();
                return true;
            }
        });

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK);

        mProgressView = findViewById(android.R.id.progress);

        ViewGroup anchor = (ViewGroup) findViewById(R.id.container);
        mPlayerView = (VideoPlayerView) findViewById(R.id.video_player_compat);

        // The controller gets the channel list and this activity as its MediaPlayerControl, so its
        // buttons call back into start, pause, nextChannel, setThreadSelector and the rest.
        mController = new StreamController(this, mChannels);
        mController.setMediaPlayer(this);
        mController.setAnchorView(anchor);

        mSystemUiHider = SystemUiHider.getInstance(this, anchor, HIDER_FLAGS);
        mSystemUiHider.setup();
        mSystemUiHider.setOnVisibilityChangeListener(mVisibilityChangeListener);

        TextView channelSelector = (TextView) findViewById(R.id.channel_selector);
        mChannelSelector = new ChannelSelector(channelSelector, mChannelSelectorListener);

        mVastLinkText = (TextView) findViewById(R.id.vast_link_text);
        mVastLinkText.setPaintFlags(mVastLinkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Sends the ad's "addClick" extension tracker, then openBrowser switches to the live
        // stream paused before launching the click-through page.
        mVastLinkText.setOnClickListener((v) -> {
            if (mVast != null) {
                makeRequest(mVast.getExtension("addClick"));
                openBrowser(mVast.getClickThroughUrl());
            }
        });

        mMediaFileTimer = (TextView) findViewById(R.id.media_file_timer);

        mClickableArea = findViewById(R.id.clickable_area);

        mSkipButton = (TextView) findViewById(R.id.skip_button);
        mSkipButton.setOnClickListener((v) -> {
            Vast vast = mVast;
            playThread(true);
            if (vast != null) {
                // Skip is reported through the skip time's extension when that value is in
                // [0, Long.MAX_VALUE). Otherwise the skip offset's tracking list is used. The stream
                // starts before the request is sent; the ad is kept here because playThread
                // clears mVast.
                if (0 <= vast.getSkipTime() && vast.getSkipTime() < Long.MAX_VALUE) {
                    makeRequest(vast.getExtension("skipAd"));
                } else if (0 <= vast.getSkipOffset() && vast.getSkipOffset() < Long.MAX_VALUE) {
                    makeRequest(vast.getTrackingList(13));
                }
            }
        });

        mAdView = (AdView) findViewById(R.id.playerAdView);
        mAdViewHandler = new Handler();
        // The banner is loaded only when the application's ad flag is on; its first reveal is one
        // minute after creation.
        if (isShowAds()) {
            mAdView.loadAd(new AdRequest.Builder().build());
            mAdViewHandler.postDelayed(mShowAdRunnable, TimeUnit.MINUTES.toMillis(1));
        }

        // Decides whether an ad plays first; every path ends in playThread or playMediaFile, which
        // is what starts playback.
        loadVastIfNeeded(vastUrl);
    }

    /**
     * Key handling favours media and channel keys; only the volume branch, which other non-digit
     * keys fall into, asks the superclass and may return false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                mController.doPauseResume();
                mController.show();
                break;

            case KeyEvent.KEYCODE_MENU:
                toggleController();
                break;

            default:
                Log.d("onKeyUp", event.toString());
                // getNumber maps number keys, keypad included, to a digit; non-digits give a
                // character that fails isDigit.
                char numberChar = event.getNumber();
                if (Character.isDigit(numberChar)) {
                    handleDigit(Character.getNumericValue(numberChar));
                    break;
                }
                // Other keys are handled like the volume keys
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mController.show();
                handled = super.onKeyUp(keyCode, event);
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                mController.toggleMute();
                mController.show();
                break;

            // Channel keys move through mChannels with wrap-around at both ends.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                nextChannel();
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                previousChannel();
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                start();
                mController.show();
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                pause();
                mController.show();
                break;
        }

        return handled;
    }

    private void handleDigit(int digit) {
        mChannelSelector.update(digit);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The VAST URL is not saved, so after recreation loadVastIfNeeded gets null;
        // DownloadVastTask then returns null and onVastLoaded starts the live stream.
        outState.putParcelableArrayList(CHANNELS, mChannels);
        outState.putParcelable(CHANNEL, mCurrentChannel);
        outState.putSerializable(THREADS, mThreads);
        outState.putInt(CURRENT_THREAD, mCurrentThread);
        outState.putInt(KEY_VAST_CHANNEL, mVastChannel);
        super.onSaveInstanceState(outState);
    }

    /**
     * Undoes what an ad sets up (disabled controller, visible spinner) and tells the user; returns
     * true to fit the player's error-listener contract.
     */
    private boolean onError() {
        mController.setEnabled(true);
        mProgressView.setVisibility(View.GONE);
        Toast.makeText(this, R.string.an_error_occurred, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * MediaPlayerControl hook: hides the system bars only when they are showing.
     */
    @Override
    public void hide() {
        if (mSystemUiHider.isVisible()) {
            mSystemUiHider.hide();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Trackball press toggles the controller like a tap; other trackball actions are left
     * unhandled.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            toggleController();
            return true;
        }

        return false;
    }

    private void toggleController() {
        if (mController != null) {
            mController.toggle();
        }
    }

    @Override
    protected void onPause() {
        // The music stream is unmuted on leaving so a mute set here does not stay in force; during
        // an ad this also sends the unmute tracker.
        mPlayerView.pause();
        setMute(false);
        super.onPause();
        mAdView.pause();
        // Taken again by onResume.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
        // Only the controller is shown here; playback is not restarted.
        mController.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both runnables are removed because mShowAdRunnable reschedules itself and would
        // otherwise keep running on this handler.
        mAdViewHandler.removeCallbacks(mShowAdRunnable);
        mAdViewHandler.removeCallbacks(mHideAdRunnable);
        mAdView.destroy();
    }

    /*
     * Media Controller
     */

    @Override
    public void start() {
        mPlayerView.start();
        // During an ad, resuming also sends tracking list 10 of that ad.
        if (mVast != null) {
            makeRequest(mVast.getTrackingList(10));
        }
    }

    /**
     * Comparing by indexOf makes reselecting the playing channel a no-op; otherwise the new
     * channel's threads are looked up through newChannel.
     */
    @Override
    public void setCurrentChannel(int index) {
        if (mChannels.indexOf(mCurrentChannel) != index) {
            mCurrentChannel = mChannels.get(index);
            newChannel(mCurrentChannel.getId());
        }
    }

    @Override
    public void pause() {
        mPlayerView.pause();
        // During an ad, pausing also sends tracking list 9 of that ad.
        if (mVast != null) {
            makeRequest(mVast.getTrackingList(9));
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayerView.isPlaying();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    /*
     * Player Settings
     */

    @Override
    public void setThreadSelector(Spinner threadSelector) {
        // The controller hands over its spinner; the adapter wraps mThreadsList so later
        // updateThreads calls can refill it in place.
        mThreadsList = new ArrayList<>();
        mThreadsAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item,
                android.R.id.text1, mThreadsList);

        mThreadsSpinner = threadSelector;
        mThreadsSpinner.setAdapter(mThreadsAdapter);

        updateThreads();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mThreadsSpinner.setPopupBackgroundResource(R.color.media_controller);
        mThreadsSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public int getVideoLayoutModeCount() {
        return mPlayerView.getVideoLayoutModeCount();
    }

    @Override
    public int getVideoLayoutMode() {
        return mPlayerView.getVideoLayoutMode();
    }

    @Override
    public void setVideoLayoutMode(int mode) {
        mPlayerView.setVideoLayoutMode(mode);
    }

    /**
     * Label i comes from R.array.threads at i - 1, so that array needs at least MAX_THREADS
     * entries. With threads 2 and 4 present and mCurrentThread 4 the list is [label2, label4] and
     * position 1 is selected; if the current thread is missing, position stays 0.
     */
    private void updateThreads() {
        final String[] threadsQualityArray = getResources().getStringArray(R.array.threads);
        int position = 0;
        mThreadsList.clear();
        for (int i = 1; i <= MAX_THREADS; i++) {
            if (mThreads.get(i) != null) {
                String label = threadsQualityArray[i - 1];
                mThreadsList.add(label);
                if (mCurrentThread == i) {
                    position = mThreadsList.indexOf(label);
                }
            }
        }
        mThreadsAdapter.notifyDataSetChanged();
        mThreadsSpinner.setSelection(position, false);
    }

    /**
     * A lookup still running for an earlier channel is cancelled before the new one starts; the
     * spinner stays up until threadsParsingEnded.
     */
    private void newChannel(int channel) {
        mProgressView.setVisibility(View.VISIBLE);
        if (mThreadsParser != null && mThreadsParser.getStatus() == AsyncTask.Status.RUNNING)
            mThreadsParser.cancel(true);
        mThreadsParser = new ThreadsParser(this, this);
        mThreadsParser.execute(channel);
    }

    /**
     * An empty result keeps the old map and reports an error. Otherwise the map is replaced and,
     * if the current thread has no URL, the nearest lower thread is tried first, then higher ones.
     * Example: current 3 with threads {1, 5} moves to 1; with only {5} the downward search finds
     * nothing and the upward one picks 5. The ad check then runs again for the new channel.
     */
    @Override
    public void threadsParsingEnded(String vastUrl, Hashtable<Integer, String> threads) {
        mProgressView.setVisibility(View.GONE);
        if (threads.isEmpty()) {
            onError();
        } else {
            mThreads.clear();
            mThreads.putAll(threads);

            if (!checkThread(mCurrentThread)) {
                boolean updated = false;

                for (int i = mCurrentThread; i > 0; i--) {
                    if (checkThread(i)) {
                        mCurrentThread = i;
                        updated = true;
                        break;
                    }
                }

                if (!updated) {
                    for (int i = mCurrentThread; i <= MAX_THREADS; i++) {
                        if (checkThread(i)) {
                            mCurrentThread = i;
                            updated = true;
                            break;
                        }
                    }

                    if (!updated) {
                        onError();
                        return;
                    }
                }
            }

            updateThreads();
            loadVastIfNeeded(vastUrl);
        }
    }

    /**
     * A missing key and an empty URL both count as unavailable.
     */
    private boolean checkThread(int thread) {
        return !TextUtils.isEmpty(mThreads.get(thread));
    }

    /**
     * Maps the chosen label back to its thread number by its position in R.array.threads; an
     * unmatched label leaves mCurrentThread as it was. Every selection restarts the stream, which
     * also ends any ad.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.thread_select:
                String[] threadsQualityArray = getResources().getStringArray(R.array.threads);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                String quality = textView.getText().toString();

                for (int i = 0; i < threadsQualityArray.length; i++) {
                    if (quality.equals(threadsQualityArray[i])) {
                        mCurrentThread = i + 1;
                        break;
                    }
                }

                playThread(true);

                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * A press shows the controller with a one-hour timeout and a release calls performClick; moves
     * and other actions are not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        final long showTime = TimeUnit.HOURS.toMillis(1);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mController.show((int) showTime);
                handled = true;
                break;

            case MotionEvent.ACTION_UP:
                v.performClick();
                handled = true;
                break;

            case MotionEvent.ACTION_MOVE:
            default:
                break;
        }

        return handled;
    }

    @Override
    public boolean isMuted() {
        // Muted is judged by the music stream volume being 0, not by the flag that setMute sets.
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setMute(boolean mute) {
        // Mutes or unmutes the music stream, and during an ad sends tracking list 7 on mute or 8
        // on unmute.
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);

        if (mVast != null) {
            if (mute) {
                makeRequest(mVast.getTrackingList(7));
            } else {
                makeRequest(mVast.getTrackingList(8));
            }
        }
    }

    /**
     * Tries equals first, then a match on channel id, then falls back to 0. Example: a restored
     * channel object that is not equal to any list entry but has the id of entry 4 gives 4; an
     * unknown id gives 0.
     */
    private int getChannelIndex(Channel channel) {
        int index = mChannels.indexOf(channel);
        if (index < 0) {
            int channelId = channel.getId();
            for (int i = 0; i < mChannels.size(); i++) {
                if (mChannels.get(i).getId() == channelId) {
                    index = i;
                    break;
                }
            }

            if (index < 0)
                index = 0;
        }
        return index;
    }

    @Override
    public void nextChannel() {
        // Wraps from the last channel to the first; with three channels, index 2 becomes 0.
        int index = getChannelIndex(mCurrentChannel);
        if (index >= mChannels.size() - 1) {
            index = 0;
        } else {
            index += 1;
        }
        setCurrentChannel(index);
    }

    @Override
    public void previousChannel() {
        // Wraps from the first channel to the last; with three channels, index 0 becomes 2.
        int index = getChannelIndex(mCurrentChannel);
        if (index <= 0) {
            index = mChannels.size() - 1;
        } else {
            index -= 1;
        }
        setCurrentChannel(index);
    }

    @Override
    public boolean isShowAds() {
        return ((CalvetraApplication) getApplication()).isShowAds();
    }

    /**
     * The banner is hidden whenever the controller appears; mShowAdRunnable in turn only reveals
     * it while the controller is hidden.
     */
    @Override
    public void stateChanged(boolean showing) {
        if (showing) {
            mAdView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public Channel getCurrentChannel() {
        return mCurrentChannel;
    }

    /**
     * The ad is fetched only when ads are enabled and the channel differs from mVastChannel;
     * otherwise the live stream starts at once.
     */
    private void loadVastIfNeeded(final String url) {
        if (isShowAds() && mCurrentChannel.getId() != mVastChannel) {
            new DownloadVastTask().execute(url);
        } else {
            playThread(true);
        }
    }

    /**
     * Sets up ad playback: the controller is disabled and tracking list 12 plus the impression
     * URLs are sent before the media loads. Once prepared, the ad's UI appears, lists 2 and 11 are
     * sent, the clickable area opens the click-through URL if the ad allows it, and the progress
     * loop starts. Completion sends list 6; completion, errors and a failing path all fall back to
     * the live stream.
     */
    private void playMediaFile(@NonNull Vast vast) {
        mClickableArea.setOnClickListener((v) -> toggleController());

        mVast = vast;

        mProgressView.setVisibility(View.VISIBLE);
        mController.setEnabled(false);
        makeRequest(vast.getTrackingList(12));
        makeRequest(vast.getImpressionTrackerUrls());
        mPlayerView.setOnPreparedListener(() -> {
            mProgressView.setVisibility(View.GONE);
            if (mController.isShowing()) {
                mController.hide();
            }
            showVastInfo(vast);
            makeRequest(vast.getTrackingList(2));
            makeRequest(vast.getTrackingList(11));
            final String url = vast.getClickThroughUrl();
            if (!TextUtils.isEmpty(url) && mVast.isClickable()) {
                mClickableArea.setOnClickListener((v) -> openBrowser(url));
            }
            // Message 1 starts the once-a-second loop in MessageHandler, which keeps going while
            // mVast is set.
            mHandler.sendEmptyMessage(1);
        });
        mPlayerView.setOnCompletionListener(() -> {
            Log.d(TAG, "Vast: 100%");
            makeRequest(vast.getTrackingList(6));
            playThread(true);
        });
        mPlayerView.setOnErrorListener((what, extra) -> {
            playThread(true);
            return true;
        });
        mPlayerView.setAutoplay(true);
        try {
            mPlayerView.setVideoPath(vast.getMediaFileUrl());
        } catch (Exception e) {
            Log.e(TAG, "playMediaFile", e);
            playThread(true);
        }
    }

    /**
     * The skip delay is the smaller of the two skip values; the button starts disabled with that
     * countdown, and getProgressAndUpdate enables it later.
     */
    private void showVastInfo(@NonNull Vast vast) {
        mVast = vast;

        mMediaFileTimer.setVisibility(View.VISIBLE);
        mMediaFileTimer.setText(vast.getDuration());

        // GONE here takes the banner out while the ad shows; hideVastInfo and mShowAdRunnable
        // later work with INVISIBLE.
        mAdView.setVisibility(View.GONE);

        final String linkText = vast.getExtension("linkTxt");
        if (TextUtils.isEmpty(linkText)) {
            mVastLinkText.setText(R.string.vast_link_text);
        } else {
            mVastLinkText.setText(Html.fromHtml(linkText.trim()));
        }

        if (!TextUtils.isEmpty(vast.getClickThroughUrl())) {
            mVastLinkText.setVisibility(View.VISIBLE);
        }

        long skipTime = Math.min(mVast.getSkipTime(), mVast.getSkipOffset());

        mSkipButton.setEnabled(false);
        mSkipButton.setText(Html.fromHtml(getString(R.string.skip_time, formatTime(skipTime))));
        mSkipButton.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the live-stream screen: taps toggle the controller again and all ad views are
     * hidden.
     */
    private void hideVastInfo() {
        mClickableArea.setOnClickListener((v) -> toggleController());

        mMediaFileTimer.setVisibility(View.GONE);
        mVast = null;
        mAdView.setVisibility(View.INVISIBLE);
        mVastLinkText.setVisibility(View.GONE);
        mSkipButton.setVisibility(View.GONE);
    }

    /**
     * Switches to the live stream for mCurrentThread. Message 0 and clearing mVast end the ad
     * progress loop, because a pending message 1 then finds no ad and does not reschedule. The
     * stream's own listeners replace any ad listeners before the path is set.
     */
    private void playThread(boolean resume) {
        mHandler.sendEmptyMessage(0);

        mController.setEnabled(true);
        mClickableArea.setOnClickListener((v) -> toggleController());

        mVast = null;
        hideVastInfo();
        String uri = mThreads.get(mCurrentThread);
        if (TextUtils.isEmpty(uri)) {
            onError();
            return;
        }

        mProgressView.setVisibility(View.VISIBLE);

        Tracker tracker = ((CalvetraApplication) getApplication()).getTracker();
        // Thread 2 reports "Medium"; a thread number outside 1 to MAX_THREADS reports "unknown".
        String quality = mCurrentThread > 0 && mCurrentThread <= MAX_THREADS ? QUALITY[mCurrentThread - 1] : QUALITY_UNKNOWN;
        String channel = mCurrentChannel.getName();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(ONLINE_TV)
                .setAction(channel)
                .setLabel(quality)
                .build());

        mPlayerView.setOnPreparedListener(mPreparedListener);
        mPlayerView.setOnCompletionListener(mCompletionListener);
        mPlayerView.setOnErrorListener(mOnErrorListener);
        mPlayerView.setOnStateChangedListener(mOnStateChangedListener);

        // openBrowser passes false so the stream loads without playing while the browser is in
        // front.
        mPlayerView.setAutoplay(resume);
        try {
            uri = StreamUtils.checkTvNetworkProtocol(this, uri);
            // The URL is first passed through StreamUtils.checkTvNetworkProtocol, then the literal
            // "?1=1" is removed wherever it appears.
            uri = uri.replace("?1=1", "");
            mPlayerView.setVideoPath(uri);
        } catch (Exception e) {
            Log.e(TAG, "playThread", e);
            onError();
        }
    }

    /**
     * An ad without a media file URL is treated like no ad, so the live stream starts instead.
     */
    private void onVastLoaded(@Nullable Vast vast) {
        if (vast == null || TextUtils.isEmpty(vast.getMediaFileUrl())) {
            playThread(true);
        } else {
            playMediaFile(vast);
        }
    }

    /**
     * Sends one tracking GET on a new background-priority thread and returns at once; an empty URL
     * starts no thread. The status is only logged, the body is consumed so the connection is
     * freed, and only IOException is caught.
     */
    private static void makeRequest(final String trackerUri) {
        if (!TextUtils.isEmpty(trackerUri)) {
            new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    HttpClient httpclient = Calvetra.getHttpClient();
                    HttpResponse response = httpclient.execute(new HttpGet(trackerUri));

                    StatusLine statusLine = response.getStatusLine();
                    final int statusCode = statusLine.getStatusCode();
                    final String reasonPhrase = statusLine.getReasonPhrase();

                    Log.d(TAG, String.format(Locale.US, "[%d %s] %s", statusCode, reasonPhrase, trackerUri));

                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "MR: " + trackerUri, e);
                }
            }).start();
        }
    }

    /**
     * Sends every URL of the list in order on one new thread; an IOException on one URL is logged
     * and the rest are still sent. An empty or null list starts no thread.
     */
    private static void makeRequest(final List<String> trackers) {
        if (trackers != null && trackers.size() > 0) {
            new Thread(() -> {
                for (String t : trackers) {
                    try {
                        HttpClient httpclient = Calvetra.getHttpClient();
                        HttpResponse response = httpclient.execute(new HttpGet(t));

                        StatusLine statusLine = response.getStatusLine();
                        final int statusCode = statusLine.getStatusCode();
                        final String reasonPhrase = statusLine.getReasonPhrase();

                        Log.d(TAG, String.format(Locale.US, "[%d %s] %s", statusCode, reasonPhrase, t));

                        if (response.getEntity() != null) {
                            response.getEntity().consumeContent();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "MR: " + t, e);
                    }
                }
            }).start();
        }
    }

    /**
     * Read by MessageHandler; null means no ad is playing.
     */
    private Vast getVast() {
        return mVast;
    }

    /**
     * Returns the fraction of the ad played and refreshes the skip button and remaining-time
     * label. Example: skip delay 5000 ms at position 2000 ms shows a 00:03 countdown; at 5000 ms
     * the button is enabled. Position 5000 of 20000 ms gives 0.25.
     */
    private double getProgressAndUpdate() {
        long currentPosition = mPlayerView.getCurrentPositionCompat();

        if (mSkipButton.getVisibility() == View.VISIBLE && mVast != null) {
            long skipTime = Math.min(mVast.getSkipTime(), mVast.getSkipOffset());
            if (currentPosition >= skipTime) {
                mSkipButton.setEnabled(true);
                mSkipButton.setText(R.string.skip);
            } else {
                long timeToSkip = skipTime - currentPosition;
                mSkipButton.setEnabled(false);
                mSkipButton.setText(Html.fromHtml(getString(R.string.skip_time, formatTime(timeToSkip))));
            }
        }

        mMediaFileTimer.setText(formatTime(mPlayerView.getDurationCompat() - mPlayerView.getCurrentPositionCompat()));

        // A zero duration gives NaN or Infinity here; NaN fails every threshold comparison in
        // MessageHandler.
        return (double) currentPosition / (double) mPlayerView.getDurationCompat();
    }

    /**
     * 125000 ms gives "02:05"; minutes are not wrapped at an hour, so 3700000 ms gives "61:40".
     */
    private String formatTime(long timeMs) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs) - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The live stream is loaded paused first, which also ends the ad; the viewer is launched only
     * if Utils.isIntentSafe accepts the intent.
     */
    private void openBrowser(final String url) {
        playThread(false);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (Utils.isIntentSafe(intent))
            startActivity(intent);
    }

    /**
     * Fetches the ad document and follows wrapper URLs at most two levels deep, attaching each
     * fetched Vast to the one that referenced it. Returns null when the URL or the first response
     * is empty; an empty wrapper response just stops the chain.
     */
    private final class DownloadVastTask extends AsyncTask<String, Void, Vast> {
        @Override
        protected Vast doInBackground(String... params) {
            Vast vast = null;
            String url = params[0];
            if (!TextUtils.isEmpty(url)) {
                String response = getResponse(url);
                if (!TextUtils.isEmpty(response)) {
                    vast = new Vast(response);
                    if (vast.hasWrapperUrl()) {
                        response = getResponse(vast.getWrapperUrl());
                        if (!TextUtils.isEmpty(response)) {
                            Vast wrapper = new Vast(response);
                            vast.setWrapper(wrapper);

                            if (wrapper.hasWrapperUrl()) {
                                response = getResponse(wrapper.getWrapperUrl());
                                if (!TextUtils.isEmpty(response)) {
                                    Vast nextWrapper = new Vast(response);
                                    wrapper.setWrapper(nextWrapper);
                                }
                            }
                        }
                    }
                }
            }

            return vast;
        }

        /**
         * Returns the body as UTF-8 text whatever the status code, or null after an IOException.
         */
        private String getResponse(String url) {
            String response = null;
            try {
                HttpResponse r = Calvetra.getHttpClient().execute(new HttpGet(url));
                response = EntityUtils.toString(r.getEntity(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Runs on the main thread, so onVastLoaded may touch the views and the player.
         */
        @Override
        protected void onPostExecute(Vast vast) {
            onVastLoaded(vast);
        }
    }

    /**
     * The weak reference lets a queued message outlive the activity without holding it in memory.
     */
    private static final class MessageHandler extends Handler {
        private final WeakReference<CalvetraStreamPlayer> mVideoPlayer;

        MessageHandler(CalvetraStreamPlayer videoPlayer) {
            mVideoPlayer = new WeakReference<>(videoPlayer);
        }

        @Override
        public void handleMessage(Message msg) {
            final CalvetraStreamPlayer player = mVideoPlayer.get();

            // Stop without rescheduling on message 0, when the activity is gone or when no ad is
            // set; that is how the loop ends.
            if (player == null || msg.what == 0 || player.getVast() == null)
                return;

            Vast vast = player.getVast();
            double progress = player.getProgressAndUpdate();
            // Each quartile is sent at most once thanks to the flags kept on the Vast object;
            // thresholds are strict, so exactly 0.25 waits for the next tick.
            if (progress > 0.25 && !vast.isEventTracked(3)) {
                vast.setEventTracked(3);
                makeRequest(vast.getTrackingList(3));
                Log.d(TAG, "Vast: 25%");
            }
            if (progress > 0.5 && !vast.isEventTracked(4)) {
                vast.setEventTracked(4);
                makeRequest(vast.getTrackingList(4));
                Log.d(TAG, "Vast: 50%");
            }
            if (progress > 0.75 && !vast.isEventTracked(5)) {
                vast.setEventTracked(5);
                makeRequest(vast.getTrackingList(5));
                Log.d(TAG, "Vast: 75%");
            }

            // Polls again one second later; the same check at the top decides whether this
            // continues.
            sendEmptyMessageDelayed(1, TimeUnit.SECONDS.toMillis(1));
        }
    }
}
