/*
 * Collects single digits typed by the user into a channel number of up to three digits, shows it
 * in a TextView, and reports it to a listener once input pauses. Each digit passed to update
 * restarts a 1500 ms timer on the Handler. When the timer fires, mHideRunnable parses the
 * collected digits, notifies the listener and calls clear, which resets the number and hides the
 * view.
 */
package com.calvetra.players;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class ChannelSelector {

    private static final String EMPTY_CHAR = "-";

    private static final String EMPTY_TEXT = EMPTY_CHAR + EMPTY_CHAR + EMPTY_CHAR;

    private static final int DEFAULT_TIMEOUT = 1500;

    private TextView mTextView;

    private String mChannelNumber;

    private ChannelSelectorListener mListener;

    private Handler mHandler = new Handler();

    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                try {
                    // If clear ran before the timer fired, the empty number fails to parse and no
                    // channel is reported.
                    mListener.channelSelected(Integer.parseInt(mChannelNumber));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            clear();
        }
    };

    public ChannelSelector(TextView textView, ChannelSelectorListener listener) {
        this.mTextView = textView;
        this.mListener = listener;
        clear();
    }

    public void update(int number) {
        // Only 0 to 9 pass; a negative digit carries a sign, so its string is longer than one
        // character.
        if (String.valueOf(number).length() <= 1) {
            // Typing 1, 2, 3 gives "123"; a fourth digit, say 5, starts over with "5".
            if (mChannelNumber.length() == 3) { // start a new number
                mChannelNumber = String.valueOf(number);
            } else {
                mChannelNumber = mChannelNumber + number;
            }
            String forTextView = mChannelNumber;
            // Pads with dashes to three characters, so "4" shows as "4--".
            while(forTextView.length() < 3) {
                forTextView = forTextView + EMPTY_CHAR;
            }
            mTextView.setText(forTextView);
            mHandler.removeCallbacks(mHideRunnable);
            mHandler.postDelayed(mHideRunnable, DEFAULT_TIMEOUT);
            show();
        }
    }

    public void show() {
        if (mTextView.getVisibility() != View.VISIBLE) {
            mTextView.setVisibility(View.VISIBLE);
        }
        mTextView.bringToFront();
    }

    public void clear() {
        mChannelNumber = "";
        mTextView.setText(EMPTY_TEXT);
        if (mTextView.getVisibility() != View.GONE) {
            mTextView.setVisibility(View.GONE);
        }
    }

    public interface ChannelSelectorListener {
        public void channelSelected(int channel);
    }
}
