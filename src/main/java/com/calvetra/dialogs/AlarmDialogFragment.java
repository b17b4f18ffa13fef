/*
 * Shows a placeholder dialog with a program name and its channel name while a progress view is
 * shown, then waits for channelsLoaded to deliver the channel lists. It looks up the stored
 * channel's id in those lists, favorites first. On a match it opens a ChannelDialogFragment for
 * the matched channel and closes itself; otherwise it hides the progress view and shows a
 * not-found message.
 */
package com.calvetra.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.content.JsonGuide;
import com.calvetra.utils.Utils;

import java.util.ArrayList;

public class AlarmDialogFragment extends CalvetraDialogFragment {

  /**
   * Bundle keys written in newInstance and read back in onCreateDialog.
   */
  private static final String PROGRAM = "program";
  private static final String CHANNEL = "channel";

  private View mProgressView;
  private TextView mTextProgress;

  private Channel mChannel;
  /**
   * Both lists are kept only to be passed on to the ChannelDialogFragment that this dialog opens.
   */
  private ArrayList<Channel> mFreeChannels;
  private ArrayList<Channel> mFavoriteChannels;

  public static AlarmDialogFragment newInstance(JsonGuide program, Channel channel) {
    AlarmDialogFragment fragment = new AlarmDialogFragment();
    Bundle args = new Bundle(2);
    args.putParcelable(PROGRAM, program);
    args.putParcelable(CHANNEL, channel);
    fragment.setArguments(args);
    return fragment;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Context context = getActivity();

    Bundle args = getArguments();
    mChannel = args.getParcelable(CHANNEL);
    JsonGuide program = args.getParcelable(PROGRAM);

    View v = getLayoutInflater().inflate(R.layout.alarm_dialog, null);
    ((TextView) v.findViewById(R.id.title)).setText(program.getName());
    String channelName = Utils.clearTasIx(mChannel.getName());
    ((TextView) v.findViewById(android.R.id.text1)).setText(channelName);
    mProgressView = v.findViewById(android.R.id.progress);
    mTextProgress = (TextView) v.findViewById(android.R.id.text2);

    return new MaterialDialog.Builder(context).customView(v, false).build();
  }

  /**
   * Must run after onCreateDialog, because mChannel and mTextProgress are set there. Favorites are
   * searched before free channels, so an id present in both opens the favorite entry. For example,
   * an id of 7 found in favorites opens the channel dialog and dismisses this one; an id found in
   * neither list hides the progress view and shows channel_not_found.
   */
  public void channelsLoaded(
          ArrayList<Channel> freeChannels, ArrayList<Channel> favoriteChannels) {
    mTextProgress.setText(getString(R.string.channel_search));

    int id = mChannel.getId();
    mFreeChannels = freeChannels;
    mFavoriteChannels = favoriteChannels;

    for (Channel channel : mFavoriteChannels) {
      if (id == channel.getId()) {
        showChannelDialogFragment(channel);
        return;
      }
    }

    for (Channel channel : mFreeChannels) {
      if (id == channel.getId()) {
        showChannelDialogFragment(channel);
        return;
      }
    }

    mProgressView.setVisibility(View.GONE);
    mTextProgress.setText(getString(R.string.channel_not_found));
  }

  private void showChannelDialogFragment(Channel channel) {
    final ChannelDialogFragment dialogFragment = ChannelDialogFragment.newInstance(channel,
            mFavoriteChannels, mFreeChannels);
    dialogFragment.show(getActivity());
    // dismissAllowingStateLoss lets this dialog close even if the activity's state has already
    // been saved.
    dismissAllowingStateLoss();
  }
}
