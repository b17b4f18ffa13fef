/*
 * Wraps an IjkMediaPlayer together with a centred RenderView surface. setVideoURI and setVideoPath
 * store the address, clear any pending seek and call openVideo, which releases the old player and
 * prepares a new one asynchronously. resume runs openVideo again for the stored address; suspend
 * and detaching from the window release the player. Until onPrepared, start, pause and seekTo only
 * record mStartWhenPrepared and mSeekWhenPrepared; the internal prepared listener replays them
 * after passing the event on. The surface callbacks attach or detach the display whenever a
 * surface and a player both exist, whichever comes first.
 */
package com.calvetra.players;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view over an ijk IMediaPlayer. The player is opened as soon as a path is set and shows on
 * the render view's surface once it exists. Start, pause and seek calls made before the player is
 * prepared are applied when it is.
 */
public class IjkVideoView extends FrameLayout implements SurfaceHolder.Callback {

    private final RenderView mRenderView;
    /**
     * Null until the surface is created and again after it is destroyed; openVideo hands it to a
     * new player if it already exists.
     */
    private SurfaceHolder mSurfaceHolder;
    private IMediaPlayer mMediaPlayer;
    private Uri mUri;
    /**
     * True only from onPrepared until the next release; each call that needs a ready player checks
     * it first.
     */
    private boolean mPrepared;
    /**
     * start sets this flag, and pause, completion and errors clear it. release leaves it alone, so
     * after suspend and resume, playback restarts if it was wanted before.
     */
    private boolean mStartWhenPrepared;
    /**
     * Pending seek in ms, where 0 means none; a seekTo(0) before preparation therefore cancels an
     * earlier queued seek.
     */
    private int mSeekWhenPrepared;
    /**
     * Last percentage from the buffering listener; release sets it back to 0.
     */
    private int mBufferPercentage;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context) {
        super(context);
        mRenderView = new RenderView(context);
        // Surface lifecycle events come back to this view, which passes the surface to the player.
        mRenderView.getHolder().addCallback(this);
        // WRAP_CONTENT lets RenderView's own measured size set the box, and CENTER gravity keeps
        // the box in the middle.
        addView(mRenderView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public RenderView getRenderView() {
        return mRenderView;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        // A new address drops any seek that was queued for the previous one.
        mSeekWhenPrepared = 0;
        openVideo();
    }

    /**
     * Drops any current player and prepares a new one for mUri.
     */
    private void openVideo() {
        // Without an address there is nothing to open, so resume before setVideoURI does nothing.
        if (mUri == null) {
            return;
        }
        // Only one player exists at a time: the old one is reset and released before its
        // replacement is created.
        release();
        mMediaPlayer = new IjkMediaPlayer();
        // Player events first reach the inner listeners, which update this view's state before
        // forwarding to the listeners set from outside.
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        // If the surface does not exist yet, surfaceCreated attaches it later.
        if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }
        try {
            mMediaPlayer.setDataSource(mUri.toString());
            // Preparation runs asynchronously, and mPrepared turns true only in onPrepared.
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A failure in setting the source or preparing goes down the same path as a player
            // error, with MEDIA_ERROR_UNKNOWN and extra 0, which also clears the queued start.
            mErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // With mPrepared false, the getters return their not-ready values: duration -1 and
        // position 0.
        mPrepared = false;
        mBufferPercentage = 0;
    }

    public void start() {
        if (mPrepared) {
            mMediaPlayer.start();
        }
        // The flag is set even when the player starts at once, so a later suspend and resume
        // starts playback again.
        mStartWhenPrepared = true;
    }

    public void pause() {
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        // Also cancels a start that was queued before preparation.
        mStartWhenPrepared = false;
    }

    /**
     * Releases the player; resume opens the same video again.
     */
    public void suspend() {
        release();
    }

    public void resume() {
        openVideo();
    }

    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public int getDuration() {
        // -1 marks an unknown duration before preparation, and MediaController's setProgress
        // leaves the bar alone for any duration not above 0.
        return mPrepared ? (int) mMediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return mPrepared ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * When prepared, the seek runs at once and clears any queued one. Otherwise it replaces the
     * queued value, so only the last seek made before preparation is applied.
     */
    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public int getBufferPercentage() {
        // Reads the value cached by the buffering listener, not the player itself.
        return mMediaPlayer != null ? mBufferPercentage : 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window frees the player; nothing reopens it on re-attach until resume or
        // setVideoURI is called.
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // The player may exist before its surface; it is attached here once the surface is ready.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            // The player stops drawing to the destroyed surface but is not released here.
            mMediaPlayer.setDisplay(null);
        }
    }

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // mPrepared is set first, so the outer listener's calls and the replayed seekTo reach
            // the player directly instead of being queued again.
            mPrepared = true;
            mRenderView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mSeekWhenPrepared != 0) {
                // Goes through seekTo, which, now that the player is prepared, seeks and clears
                // the queued value.
                seekTo(mSeekWhenPrepared);
            }
            // Starts only if start was called after the last pause; the isPlaying check skips this
            // when the outer listener has already started playback.
            if (mStartWhenPrepared && !mp.isPlaying()) {
                mp.start();
            }
        }
    };

    private IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Reaching the end clears the queued start, so a suspend and resume after completion
            // does not play again on its own.
            mStartWhenPrepared = false;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            mStartWhenPrepared = false;
            // Reports the error as handled only when an outer listener exists and returns true.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            mBufferPercentage = percent;
        }
    };

    private IMediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            // Each size report resizes the surface buffer and triggers a new measure.
            mRenderView.setVideoSize(width, height);
        }
    };

    /**
     * Surface that sizes itself to the video by the aspect ratio mode, centred in IjkVideoView.
     */
    public static class RenderView extends SurfaceView {

        /**
         * Whole video inside the parent, aspect kept.
         */
        public static final int AR_ASPECT_FIT_PARENT = 0;
        /**
         * Parent filled, aspect kept, the overflow cropped.
         */
        public static final int AR_ASPECT_FILL_PARENT = 1;
        /**
         * The video's own size, scaled down only if it does not fit.
         */
        public static final int AR_ASPECT_WRAP_CONTENT = 2;

        /**
         * Fit is the default until setAspectRatio is called; onMeasure treats any other unknown
         * mode as fit.
         */
        private int mAspectRatio = AR_ASPECT_FIT_PARENT;
        private int mVideoWidth;
        private int mVideoHeight;

        public RenderView(Context context) {
            super(context);
        }

        /**
         * requestLayout makes onMeasure run again under the new mode.
         */
        public void setAspectRatio(int aspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }

        void setVideoSize(int width, int height) {
            // Unchanged sizes are skipped to avoid a needless relayout. setFixedSize makes the
            // surface buffer match the video's pixel size, while the view's on-screen size comes
            // from onMeasure.
            if (width != mVideoWidth || height != mVideoHeight) {
                mVideoWidth = width;
                mVideoHeight = height;
                getHolder().setFixedSize(width, height);
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Until the video size is known, or when a spec gives no size, the view takes whatever
            // space it is offered.
            if (mVideoWidth <= 0 || mVideoHeight <= 0 || width <= 0 || height <= 0) {
                setMeasuredDimension(width, height);
                return;
            }
            // Example: a 1280x720 video offered 1080x1920 gives scaleX 0.84375 and scaleY about
            // 2.667. Fit picks 0.84375, giving 1080x608; fill picks 2.667, giving 3413x1920, with
            // the overflow cropped by the parent.
            float scaleX = (float) width / mVideoWidth;
            float scaleY = (float) height / mVideoHeight;
            float scale;
            switch (mAspectRatio) {
                case AR_ASPECT_FILL_PARENT:
                    scale = Math.max(scaleX, scaleY);
                    break;
                case AR_ASPECT_WRAP_CONTENT:
                    // Wrap never scales up: a 640x360 video in 1080x1920 has scaleX 1.6875 and
                    // scaleY about 5.33, so min(1, 1.6875) is 1 and it stays 640x360.
                    scale = Math.min(1f, Math.min(scaleX, scaleY));
                    break;
                default:
                    scale = Math.min(scaleX, scaleY);
                    break;
            }
            setMeasuredDimension(Math.round(mVideoWidth * scale), Math.round(mVideoHeight * scale));
        }
    }
}
