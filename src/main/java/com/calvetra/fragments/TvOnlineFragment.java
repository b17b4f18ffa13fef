/*
 * Shows the TV channel list on top of ChannelsFragment and supplies its channel type, layout,
 * link, favorites key, title, icon and section headers. A click on a free channel opens
 * ChannelDialogFragment with the free and favorite lists. A click on a paid channel shows a toast
 * whose text depends on login state. Once channels load, both lists are passed to
 * CalvetraActivity.
 */
package com.calvetra.fragments;

import android.widget.Toast;

import com.calvetra.CalvetraActivity;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.dialogs.ChannelDialogFragment;
import com.calvetra.dialogs.CalvetraDialogFragment;

public class TvOnlineFragment extends ChannelsFragment {
    /**
     * Returned by getKey as this screen's favorites key.
     */
    public static final String FAVORITE_CHANNELS_KEY = "favorite_channels_tv";

    /**
     * Holds the last dialog that was opened, so repeated clicks while it is showing do not stack
     * more dialogs.
     */
    private CalvetraDialogFragment mDialog;

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.tv_online);
    }

    @Override
    protected int getIcon() {
        return R.drawable.ic_action_tv;
    }

    @Override
    protected void onItemClick(int position) {
        Channel channel = mAdapter.getItem(position);
        CalvetraActivity calvetraActivity = (CalvetraActivity) getActivity();

        if (channel.isFree()) {
            // A new dialog is created only when none exists yet or the previous one is no longer
            // showing.
            if (mDialog == null || !mDialog.isShowing()) {
                mDialog = ChannelDialogFragment.newInstance(channel,
                        mChannels.getFavoriteChannels(), mChannels.getFreeChannels());
                mDialog.show(calvetraActivity);
            }
        } else {
            String errorMessage;
            boolean logged = calvetraActivity.isLogged();
            // Logged-in users get error_2 and everyone else gets error_1.
            if (logged) {
                errorMessage = getString(R.string.error_2);
            } else {
                errorMessage = getString(R.string.error_1);
            }
            Toast.makeText(calvetraActivity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing until mAdapter is set. An exception from the adapter refresh is printed and not
     * passed on to the caller.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            try {
                mAdapter.notifyDataSetChanged();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Channel.Type getType() {
        return Channel.Type.VIDEO;
    }

    @Override
    protected int getViewId() {
        return R.layout.channels_online_tv;
    }

    @Override
    protected String getKey() {
        return FAVORITE_CHANNELS_KEY;
    }

    @Override
    protected String getLink() {
        return "channels/channels";
    }

    @Override
    protected void channelsLoaded() {
        // The activity must be a CalvetraActivity, or this cast throws.
        CalvetraActivity calvetraActivity = (CalvetraActivity) getActivity();
        calvetraActivity.channelsLoaded(mChannels.getFreeChannels(),
                mChannels.getFavoriteChannels());
    }

    @Override
    public String getFreeChannelsHeaderText() {
        return getString(R.string.tv_channels);
    }

    @Override
    public String getPaidChannelsHeaderText() {
        return getString(R.string.pay);
    }

    @Override
    public String getFavoriteChannelsHeaderText() {
        return getString(R.string.favorites);
    }
}
