/*
 * Lists radio channels and plays the one picked, either through RadioService or by handing its
 * link to an external app. The choice depends on the "playerRadio" preference. The field
 * mCurrentChannel is shared by item clicks, the prev/next buttons, play, stop and saved state, so
 * each of them reads or replaces the same channel. Play and stop set the control bar's text and
 * icon at once. Later radio states arrive through stateChanged, which redraws the bar only while
 * it is visible. Prev and next cycle through favourite channels first, then free channels.
 */
package com.calvetra.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvetra.CalvetraActivity;
import com.calvetra.CalvetraApplication;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.radio.RadioService;
import com.calvetra.utils.StreamUtils;
import com.calvetra.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class AudioChannelsFragment extends ChannelsFragment {

  /**
   * Preference key for the player choice; when it is unset the default "1" selects the internal
   * player.
   */
  private static final String PLAYER = "playerRadio";
  private static final String CURRENT_CHANNEL = "current-channel";

  private TextView mRadioText;
  private ImageButton mPlayPauseButton;

  /**
   * Channel last chosen for the internal player; null until something is played or restored, and
   * replaced by play() and the prev/next buttons.
   */
  private Channel mCurrentChannel;
  private View mRadioPlayer;

  private static final String FAVORITE_CHANNELS_KEY = "favorite_channels_radio";

  @Override
  protected CharSequence getTitle() {
    return getString(R.string.radio);
  }

  @Override
  protected int getIcon() {
    return R.drawable.ic_action_radio;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mRadioPlayer = view.findViewById(R.id.radio_player);
    mPlayPauseButton = (ImageButton) view.findViewById(R.id.toggle);
    mPlayPauseButton.setOnClickListener(mPlayPauseListener);
    view.findViewById(R.id.prev).setOnClickListener(mChangeChannelListener);
    view.findViewById(R.id.next).setOnClickListener(mChangeChannelListener);
    view.findViewById(R.id.radio_player_inner).setOnClickListener(mPlayPauseListener);
    mRadioText = (TextView) view.findViewById(R.id.radio_text);
  }

  @Override
  protected void onItemClick(int position) {
    // The host activity must be a CalvetraActivity, because this cast fails otherwise.
    final CalvetraActivity activity = (CalvetraActivity) getActivity();
    if (!Utils.isNetworkAvailable(activity)) {
      Utils.noInternetConnection(activity);
      return;
    }

    final Channel channel = mAdapter.getItem(position);

    // Paid channels are refused with one of two messages, chosen by whether the user is logged in;
    // nothing is played.
    if (!channel.isFree()) {
      final boolean logged = activity.isLogged();
      final String message;
      if (logged) {
        message = getString(R.string.error_radio_2);
      } else {
        message = getString(R.string.error_radio_1);
      }
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
      return;
    }

    if (!channel.hasLink()) {
      Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
      return;
    }

    final CalvetraApplication application = (CalvetraApplication) activity.getApplication();
    final Tracker tracker = application.getTracker();

    // Two analytics events are sent: the channel name, then which player was used.
    tracker.send(new HitBuilders.EventBuilder()
        .setCategory("Radio")
        .setAction(channel.getName())
        .build());

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
    final String player = sp.getString(PLAYER, "1");
    final boolean internal = "1".equals(player);

    tracker.send(new HitBuilders.EventBuilder()
        .setCategory("Radio")
        .setAction(internal ? "Internal player" : "External player")
        .build());

    if (internal) {
      mCurrentChannel = channel;
      play();
    } else {
      // External path: a VIEW intent is built for the adjusted stream link. The chooser opens only
      // when at least one activity can handle it. The toast is built first so that both failure
      // branches show the same not-found message.
      final String path = StreamUtils.checkRadioNetworkProtocol(activity, channel.getLink());
      final Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(path));

      String notFoundText = getString(R.string.not_found);
      final Toast toast = Toast.makeText(activity, notFoundText, Toast.LENGTH_SHORT);
      PackageManager pm = activity.getPackageManager();
      if (pm != null) {
        final List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
        final int size = list.size();
        if (size > 0) {
          final String title = getString(R.string.choose);
          startActivity(Intent.createChooser(i, title));
        } else {
          toast.show();
        }
      } else {
        toast.show();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    final String player = sp.getString(PLAYER, "1");
    final boolean internal = "1".equals(player);

    // In internal mode the controls always show; in external mode they show only while the radio
    // service is still running.
    if (internal) {
      showControls();
    } else {
      if (Utils.isRadioServiceRunning(getActivity())) {
        showControls();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saving the channel lets onViewStateRestored show the controls again after recreation.
    outState.putParcelable(CURRENT_CHANNEL, mCurrentChannel);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      mCurrentChannel = savedInstanceState.getParcelable(CURRENT_CHANNEL);
      if (mCurrentChannel != null) {
        showControls();
      }
    }
  }

  private void showControls() {
    mRadioPlayer.setVisibility(View.VISIBLE);
    final CalvetraActivity activity = (CalvetraActivity) getActivity();
    final int state = activity.getRadioState();
    updateControls(state);
  }

  private void updateControls(int state) {
    // State changes are ignored while the player bar is hidden, so showControls() must make it
    // visible before any update is drawn.
    if (mRadioPlayer.getVisibility() == View.VISIBLE) {
      String action;
      switch (state) {
        // radio is playing or preparing
        case RadioService.STATE_PREPARING:
        case RadioService.STATE_PLAYING:
          mPlayPauseButton.setImageResource(R.drawable.ic_action_pause);
          action = getString(R.string.radio_text_stop);
          break;
        default:
          mPlayPauseButton.setImageResource(R.drawable.ic_action_play);
          action = getString(R.string.radio_text_play);
          break;
      }

      final StringBuilder sb = new StringBuilder();

      if (mCurrentChannel != null) {
        sb.append(Utils.clearTasIx(mCurrentChannel.getName())).append(" – ");
      }

      sb.append(action);

      // The text is set only when it differs, so repeated state callbacks do not reset the label.
      if (!sb.toString().equals(mRadioText.getText().toString())) {
        mRadioText.setText(sb.toString());
        mRadioText.setSelected(true);
      }
    }
  }

  private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      toggle();
    }
  };

  private View.OnClickListener mChangeChannelListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mCurrentChannel != null) {
        // The cycle list is favourites followed by free channels. If a channel appears in both,
        // indexOf finds its favourite slot first. Example with three entries: prev at index 0
        // wraps to 2, and next at index 2 goes to 3 and wraps to 0.
        final int size = mChannels.getFavoriteChannelsCount() + mChannels.getFreeChannelsCount();
        final List<Channel> tempList = new ArrayList<Channel>(size);
        tempList.addAll(mChannels.getFavoriteChannels());
        tempList.addAll(mChannels.getFreeChannels());
        if (!tempList.isEmpty()) {
          int index = tempList.indexOf(mCurrentChannel);
          // If the current channel is no longer in either list, playback jumps to the first entry.
          if (index < 0) {
            mCurrentChannel = tempList.get(0);
            play();
          } else {
            switch (v.getId()) {
              case R.id.prev:
                if (index == 0) {
                  index = tempList.size() - 1;
                } else {
                  index--;
                }
                break;
              case R.id.next:
                index++;
                if (index == tempList.size()) {
                  index = 0;
                }
                break;
              default:
                // Clicks from any other view change nothing.
                return;
            }
            mCurrentChannel = tempList.get(index);
            play();
          }
        }
      }
    }
  };

  @Override
  protected Channel.Type getType() {
    return Channel.Type.AUDIO;
  }

  @Override
  protected int getViewId() {
    return R.layout.channels_radio;
  }

  @Override
  protected String getKey() {
    return FAVORITE_CHANNELS_KEY;
  }

  @Override
  protected String getLink() {
    return "channels/listRadio";
  }

  @Override
  protected void channelsLoaded() {
    // do nothing
  }

  public void toggle() {
    final CalvetraActivity activity = (CalvetraActivity) getActivity();
    // Error, idle and paused start playback; playing or preparing stop it; any other state is
    // ignored.
    switch (activity.getRadioState()) {
      case RadioService.STATE_ERROR:
      case RadioService.STATE_IDLE:
      case RadioService.STATE_PAUSED:
        play();
        break;
      case RadioService.STATE_PREPARING:
      case RadioService.STATE_PLAYING:
        stop();
    }
  }

  public void play() {
    // With no current channel, the first favourite is used, else the first free channel; with
    // neither, nothing happens.
    if (mCurrentChannel == null) {
      if (mChannels.haveFavoriteChannels()) {
        mCurrentChannel = mChannels.getFavoriteChannels().get(0);
      } else if (mChannels.haveFreeChannels()) {
        mCurrentChannel = mChannels.getFreeChannels().get(0);
      } else {
        return; // no channels
      }
    }

    if (!mCurrentChannel.hasLink()) {
      return; // no channel link
    }

    // The bar is switched to the playing look before the service reports any state; later
    // stateChanged calls correct it.
    String text = Utils.clearTasIx(mCurrentChannel.getName()) + " – ";
    text += getString(R.string.radio_text_stop);
    mRadioText.setText(text);
    mRadioText.setSelected(true);
    mPlayPauseButton.setImageResource(R.drawable.ic_action_pause);

    final CalvetraActivity activity = (CalvetraActivity) getActivity();
    Intent intent = new Intent(activity, RadioService.class);
    // The service receives the play action with the channel as an extra. The activity is then
    // asked to bind, which lets it report radio states back.
    intent.setAction(RadioService.ACTION_PLAY);
    intent.putExtra(RadioService.RADIO_KEY, mCurrentChannel);
    activity.startService(intent);
    activity.bindRadioService();
  }

  public void stop() {
    final StringBuilder sb = new StringBuilder();
    if (mCurrentChannel != null) {
      sb.append(Utils.clearTasIx(mCurrentChannel.getName())).append(" – ");
    }
    sb.append(getString(R.string.radio_text_play));
    mRadioText.setText(sb.toString());
    mRadioText.setSelected(true);
    mPlayPauseButton.setImageResource(R.drawable.ic_action_play);

    final Context context = getActivity();
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction(RadioService.ACTION_STOP);
    context.startService(intent);

    // Only the value "2" hides the bar after stopping. With the default "1" the bar stays visible
    // so playback can resume.
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    final String player = sp.getString(PLAYER, "1");
    final boolean external = "2".equals(player);

    if (external) {
      mRadioPlayer.setVisibility(View.GONE);
    }
  }

  /**
   * Entry point for radio state updates; it only redraws the controls and never starts or stops
   * playback.
   */
  public void stateChanged(int state) {
    updateControls(state);
  }
}
