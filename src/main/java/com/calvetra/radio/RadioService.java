/*
 * Runs radio playback as a service driven by intents, music command broadcasts, audio focus
 * changes and a bound LocalBinder. onStartCommand sends actions to play, pause, toggle, release
 * and reset, which move mCurrentState among the STATE constants, inform the
 * RadioStateChangeListener and redraw one ongoing notification. play prepares a player, holds a
 * Wi-Fi lock and starts async preparation; the player's callbacks then set the state to PLAYING,
 * back to PREPARING while buffering, or to ERROR. mNotificationBuilder is created only by a PLAY
 * action, and play, pause and error all use it.
 */
package com.calvetra.radio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.calvetra.CalvetraActivity;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.utils.StreamUtils;
import com.calvetra.utils.Utils;

import java.io.IOException;
import java.util.Locale;

public class RadioService extends Service implements RadioPlayer.OnPreparedListener,
        RadioPlayer.OnBufferingListener, RadioPlayer.OnCompletionListener, RadioPlayer.OnErrorListener {

    /**
     * Values of mCurrentState sent to the state listener. toggle treats PLAYING and PREPARING as
     * active and every other value as stopped.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    /**
     * Extras key under which ACTION_PLAY carries a Parcelable Channel.
     */
    public static final String RADIO_KEY = "radio";
    public static final String ACTION_PAUSE = "com.calvetra.action.PAUSE";
    public static final String ACTION_RESET = "com.calvetra.action.RESET";
    public static final String ACTION_STOP = "com.calvetra.action.STOP";
    public static final String ACTION_TOGGLE = "com.calvetra.action.TOGGLE";
    public static final String ACTION_PLAY = "com.calvetra.action.PLAY";
    public static final String ACTION_AUDIO = "com.calvetra.action.AUDIO";
    /**
     * VETO is sent by the notification's close button and, like STOP, ends the service.
     */
    public static final String ACTION_VETO = "com.calvetra.action.VETO";
    /**
     * One ID is used for both notify and startForeground, so every update replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 32722;
    private static final String WIFI_LOCK = "calvetra-radio-service-wifi-lock";
    private final IBinder mBinder = new LocalBinder();
    private static final String TAG = "AUDIO";
    /**
     * No-op default, so the service can call mStateChangeListener without null checks.
     */
    private static RadioStateChangeListener sDummyListener = currentState -> {

    };
    private int mCurrentState = STATE_IDLE;
    private RadioStateChangeListener mStateChangeListener = sDummyListener;
    private RadioPlayer mRadioPlayer;
    private String mCurrentPath;
    private String mCurrentName;
    private WifiManager.WifiLock mWifiLock;
    private AudioManager mAudioManager;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Set only when a transient focus loss paused an active stream. It lets focus gain resume that
     * pause and no other.
     */
    private boolean mPausedByFocusLoss;

    /**
     * Requests audio focus once for the life of the service, and registers the media-button
     * receiver only if focus is granted. The Wi-Fi lock is created here, but only play acquires
     * it. The command receiver gets the music-service broadcast actions listed below.
     */
    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Включаем аудио фокус
        int focusResult = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            ComponentName mbr = new ComponentName(this, RemoteControlReceiver.class);
            mAudioManager.registerMediaButtonEventReceiver(mbr);
        }
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL asks for Wi-Fi to stay fully active while the lock is held, which the
        // network stream needs.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK);
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("command");
        commandFilter.addAction("com.android.music.musicservicecommand.togglepause");
        commandFilter.addAction("com.android.music.musicservicecommand.pause");
        commandFilter.addAction("com.android.music.musicservicecommand.next");
        commandFilter.addAction("com.android.music.musicservicecommand.previous");
        registerReceiver(mIntentReceiver, commandFilter);
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * Every path returns START_NOT_STICKY. An intent with no action is ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_TOGGLE:
                toggle();
                break;
            case ACTION_STOP:
            case ACTION_VETO:
                release();
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_PLAY:
                // A PLAY with no Channel extra keeps the earlier name and path, so it replays the
                // last station.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Channel radio = extras.getParcelable(RADIO_KEY);
                    if (radio != null) {
                        mCurrentName = Utils.clearTasIx(radio.getName());
                        mCurrentPath = radio.getLink();
                    }
                }
                // The notification must exist before play, because play updates it straight away.
                createNotificationIfNeeded();
                // The path goes through StreamUtils.checkRadioNetworkProtocol, and the result
                // replaces mCurrentPath before playing.
                mCurrentPath = StreamUtils.checkRadioNetworkProtocol(this, mCurrentPath);
                play();
                break;
            // Throws the player away so the next play builds a new one through
            // RadioPlayer.getInstance, which reads the decoder preference again. Playback restarts
            // only if it was PLAYING or PREPARING.
            case ACTION_RESET:
                releaseRadioPlayer();
                mCurrentPath = StreamUtils.checkRadioNetworkProtocol(this, mCurrentPath);
                if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PREPARING) {
                    play();
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * An existing player is reset, which returns it to the idle state that setDataSource requires.
     * Otherwise a new one is built.
     */
    private void createRadioPlayerIfNeeded() {
        if (mRadioPlayer == null) {
            createRadioPlayer();
        } else {
            mRadioPlayer.reset();
        }
    }

    /**
     * Only the buffering and prepared listeners are set here. play attaches the completion and
     * error listeners each time, because pause removes them.
     */
    private void createRadioPlayer() {
        mCurrentState = STATE_IDLE;
        mRadioPlayer = RadioPlayer.getInstance(this);
        mRadioPlayer.setOnBufferingListener(this);
        mRadioPlayer.setOnPreparedListener(this);
    }

    private void play() {
        // Before the first PLAY there is no stream and no notification to show it in.
        if (mCurrentPath == null) {
            return;
        }
        createRadioPlayerIfNeeded();
        // WifiLock is reference-counted by default. The isHeld check stops repeated plays from
        // stacking acquisitions that one release would not undo.
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
        // The listener hears PREPARING here, and PLAYING from onPrepared.
        mCurrentState = STATE_PREPARING;
        mStateChangeListener.onStateChanged(mCurrentState);
        if (isHoneycombOrGreater()) {
            RemoteViews views = mNotificationBuilder.build().contentView;
            if (views != null) {
                views.setImageViewResource(R.id.toggle, R.drawable.btn_playback_pause);
            }
        }

        // Shows the progress indicator and buffering text before the notification is posted.
        updateBufferingState(true);
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        try {
            mRadioPlayer.setDataSource(mCurrentPath.replace("?1=1", ""));
            mRadioPlayer.setOnCompletionListener(this);
            mRadioPlayer.setOnErrorListener(this);
            // prepareAsync returns at once, and onPrepared starts playback later. startForeground
            // runs next, so the service is in the foreground while preparing.
            mRadioPlayer.prepareAsync();
            startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
        } catch (IOException e) {
            // A failed setDataSource goes through the same path as a player error.
            error();
        }
    }

    /**
     * Resets the player instead of pausing it, so the next play sets the data source and prepares
     * again. Completion and error listeners are removed first, so error() cannot run from this
     * player's callbacks until play attaches them again.
     */
    private void pause() {
        if (mCurrentPath == null) {
            return;
        }
        mCurrentState = STATE_PAUSED;
        mStateChangeListener.onStateChanged(mCurrentState);
        if (mRadioPlayer != null) {
            mRadioPlayer.setOnCompletionListener(null);
            mRadioPlayer.setOnErrorListener(null);
            mRadioPlayer.reset();
        }
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        if (isHoneycombOrGreater()) {
            RemoteViews views = mNotificationBuilder.build().contentView;
            if (views != null) {
                views.setImageViewResource(R.id.toggle, R.drawable.btn_playback_play);
            }
        }
        updateBufferingState(false);
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        // stopForeground(false) drops foreground status but keeps the notification, so its play
        // button stays visible.
        stopForeground(false);
    }

    private void toggle() {
        if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PREPARING) {
            pause();
        } else {
            play();
        }
    }

    /**
     * Reports IDLE, releases the Wi-Fi lock, removes the notification together with foreground
     * status, and calls stopSelf. The player itself is freed in onDestroy.
     */
    private void release() {
        mCurrentState = STATE_IDLE;
        mStateChangeListener.onStateChanged(mCurrentState);
        if ((mWifiLock != null) && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        stopForeground(true);
        stopSelf();
    }

    private boolean isHoneycombOrGreater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Builds the notification only once; later calls only refresh the ticker with the current
     * name. On API 11 and up it uses the custom radio_statusbar layout with toggle and close
     * buttons; below that it uses a plain title and text.
     */
    private void createNotificationIfNeeded() {
        if (mNotificationBuilder == null) {
            Intent resultIntent = new Intent(this, CalvetraActivity.class);
            resultIntent.setAction(ACTION_AUDIO);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationBuilder = new NotificationCompat.Builder(this)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.ic_stat_radio)
                    .setContentIntent(pIntent);

            if (isHoneycombOrGreater()) {
                String name = getPackageName();
                RemoteViews views = new RemoteViews(name, R.layout.radio_statusbar);
                setUpNotificationLocked(views, mCurrentName);
                mNotificationBuilder.setContent(views);
            } else {
                mNotificationBuilder.setShowWhen(false)
                        .setContentTitle(getString(R.string.radio))
                        .setContentText(getBufferingText());
            }
        }
        mNotificationBuilder.setTicker(getBufferingText());
    }

    /**
     * With the name "Jazz" and the buffering string "Buffering", this returns "Jazz - Buffering…".
     * Locale.US fixes the formatting whatever the device locale is.
     */
    private String getBufferingText() {
        String buffering = getString(R.string.buffering);
        return String.format(Locale.US, "%s - %s\u2026", mCurrentName, buffering);
    }

    /**
     * Both PendingIntents use request code 0 but have different actions, so they stay separate and
     * each button sends its own action to onStartCommand.
     */
    private void setUpNotificationLocked(RemoteViews views, CharSequence songName) {
        Intent stopIntent = new Intent(ACTION_VETO).setClass(this, RadioService.class);
        Intent toggleIntent = new Intent(ACTION_TOGGLE).setClass(this, RadioService.class);
        views.setOnClickPendingIntent(R.id.veto, PendingIntent.getService(this, 0, stopIntent, 0));
        views.setOnClickPendingIntent(R.id.toggle, PendingIntent.getService(this, 0, toggleIntent, 0));
        String title = getString(R.string.radio);
        views.setTextViewText(R.id.content_title, title);
        views.setTextViewText(R.id.content_text, songName);
        views.setImageViewResource(R.id.icon, R.drawable.ic_stat_radio);
    }

    /**
     * Listeners are pointed back at the service before reset and release. The field is set to null
     * so the next play builds a new player through the factory.
     */
    private void releaseRadioPlayer() {
        if (mRadioPlayer != null) {
            mRadioPlayer.setOnCompletionListener(this);
            mRadioPlayer.setOnErrorListener(this);
            mRadioPlayer.reset();
            mRadioPlayer.release();
            mRadioPlayer = null;
        }
    }

    /**
     * Unregistering the receiver and media-button receiver is wrapped in a catch-all, so a failure
     * there does not skip the lock release and player cleanup below.
     */
    @Override
    public void onDestroy() {
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        try {
            unregisterReceiver(mIntentReceiver);
            ComponentName mbr = new ComponentName(this, RemoteControlReceiver.class);
            mAudioManager.unregisterMediaButtonEventReceiver(mbr);
        } catch (Exception e) {
            // ignore
        }
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        releaseRadioPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Runs after prepareAsync. It reports PLAYING and clears the buffering display before calling
     * start.
     */
    @Override
    public void onPrepared(RadioPlayer radioPlayer) {
        mCurrentState = STATE_PLAYING;
        mStateChangeListener.onStateChanged(mCurrentState);
        updateBufferingState(false);
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        radioPlayer.start();
    }

    /**
     * Buffering start sets PREPARING. Buffering end sets PLAYING if the player is playing, and
     * ERROR otherwise. Only the ERROR case tells the state listener; the other two change
     * mCurrentState without a callback.
     */
    @Override
    public void onStateChanged(RadioPlayer mp, boolean buffering) {
        if (buffering) {
            mCurrentState = STATE_PREPARING;
        } else if (mp.isPlaying()) {
            mCurrentState = STATE_PLAYING;
        } else {
            mCurrentState = STATE_ERROR;
            mStateChangeListener.onStateChanged(mCurrentState);
        }
        updateBufferingState(buffering);
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    /**
     * Completion is handled as an error: the state becomes ERROR and the player is freed.
     */
    @Override
    public void onComplete(RadioPlayer mp) {
        error();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
     * and error() runs once.
     */
    @Override
    public boolean onError(final RadioPlayer mp, int errorState) {
        error();
        return true;
    }

    /**
     * Leaves the notification showing the play button. A toggle tap then calls play, which builds
     * a new player because this one is set to null.
     */
    private void error() {
        mCurrentState = STATE_ERROR;
        mStateChangeListener.onStateChanged(mCurrentState);
        releaseRadioPlayer();
        updateBufferingState(false);
        if (isHoneycombOrGreater()) {
            RemoteViews views = mNotificationBuilder.build().contentView;
            if (views != null) {
                views.setImageViewResource(R.id.toggle, R.drawable.btn_playback_play);
            }
        }
        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * With the custom layout, shows the progress view and the buffering text while buffering, and
     * otherwise hides the view and shows only the name. The older layout changes only the content
     * text. Callers post the change with notify.
     */
    private void updateBufferingState(boolean buffering) {
        String text = buffering ? getBufferingText() : mCurrentName;
        if (isHoneycombOrGreater()) {
            RemoteViews views = mNotificationBuilder.build().contentView;
            if (views != null) {
                int visibility = buffering ? View.VISIBLE : View.GONE;
                views.setViewVisibility(android.R.id.progress, visibility);
                views.setTextViewText(R.id.content_text, text);
            }
        } else {
            mNotificationBuilder.setContentText(text);
        }
    }

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // pause() keeps the player, so focus regained after a transient loss
                            // resumes playback. A stream that plays on (a duck request) or that
                            // the user paused is left alone, and after error() the player is null
                            // and nothing restarts.
                            if (mPausedByFocusLoss && mCurrentState == STATE_PAUSED && mRadioPlayer != null) {
                                play();
                            }
                            mPausedByFocusLoss = false;
                            break;
                        // A permanent focus loss ends the service.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            release();
                            break;
                        // A transient loss pauses only an active stream and marks that pause for
                        // resuming.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PREPARING) {
                                pause();
                                mPausedByFocusLoss = true;
                            }
                            break;
                    }
                }
            };

    /**
     * Reacts to either the music-service action names or a "command" extra. "stop" is recognised
     * only as an extra.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            String action = intent.getAction();
            if ("com.android.music.musicservicecommand.pause".equals(action) || "pause".equals(command)) {
                pause();
            } else if ("com.android.music.musicservicecommand.togglepause"
                    .equals(action) || "togglepause".equals(command)) {
                toggle();
            } else if ("stop".equals(command)) {
                release();
            }
        }
    };

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {

        /**
         * Gives bound clients the running service so they can read getCurrentState.
         */
        public RadioService getService() {
            return RadioService.this;
        }

        /**
         * Passing null restores the no-op listener, so the service never calls a null listener.
         */
        public void setStateChangeListener(final RadioStateChangeListener stateChangeListener) {
            mStateChangeListener = (stateChangeListener == null) ? sDummyListener : stateChangeListener;
        }
    }
}
