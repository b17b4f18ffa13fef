/*
 * Shows one TV channel: a favorite toggle, up to five quality buttons and a program guide list.
 * Showing the dialog starts a ThreadsParser for the channel id. Its callback stores the stream
 * URLs and an ad URL, reveals the matching buttons, and starts a JsonGuideParser whose callback
 * fills the list. A button click logs analytics events and plays that quality on a connected cast
 * device, in the app's player, or through an external app chooser. Toggling favorite moves the
 * channel between the two shared lists and saves the ids in preferences. Dismissing cancels any
 * running parser and notifies the activity.
 */
package com.calvetra.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.calvetra.CalvetraActivity;
import com.calvetra.CalvetraApplication;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.content.JsonGuide;
import com.calvetra.parsers.JsonGuideParser;
import com.calvetra.parsers.ThreadsParser;
import com.calvetra.players.CalvetraStreamPlayer;
import com.calvetra.utils.StreamUtils;
import com.calvetra.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class ChannelDialogFragment extends CalvetraDialogFragment implements View.OnClickListener,
        JsonGuideParser.JsonGuideParserListener, ThreadsParser.ThreadsParserListener {
  public static final int PROGRAM_REQUEST_CODE = 1;

  private static final String PLAYER = "player";
  private static final String FREE_CHANNELS = "free_channels";
  private static final String FAVORITE_CHANNELS = "favorite_list";

  /**
   * Quality keys 1–5 mapped to analytics labels; the same keys index mButtons and the stream URLs
   * in mThreads.
   */
  private static final SparseArrayCompat<String> sLabels = new SparseArrayCompat<>(5);

  static {
    sLabels.append(1, "Low");
    sLabels.append(2, "Medium");
    sLabels.append(3, "High");
    sLabels.append(4, "SD");
    sLabels.append(5, "HD");
  }

  /**
   * Quality key to button view, filled in inflateView with keys 1 to 5 in ascending order, so
   * index order matches key order.
   */
  private final SparseArrayCompat<View> mButtons = new SparseArrayCompat<>(5);

  /**
   * Received from the threads parser and passed only to the internal player.
   */
  private String mVastUrl;
  private Channel mChannel;
  private TvGuideAdapter mAdapter;
  private JsonGuideParser mJsonGuideParser;
  private ThreadsParser mThreadsParser;

  private ArrayList<JsonGuide> mJsonGuides;
  private ArrayList<Channel> mFreeChannels;
  private ArrayList<Channel> mFavoriteChannels;
  /**
   * Quality key to stream URL. It starts empty in onCreateDialog and is replaced by a copy of the
   * parser result, so a lookup before that returns null.
   */
  private Hashtable<Integer, String> mThreads;

  private ListView mListView;
  private TextView mLoading;
  private View mEmptyView;
  private View mProgressView;
  private View mButtonBar;

  private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView
          .OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      JsonGuide program = (JsonGuide) parent.getAdapter().getItem(position);
      final ProgramDialogFragment dialog = ProgramDialogFragment.newInstance(program, mChannel);
      // The request code lets onActivityResult refresh the guide list when a result with this code
      // comes back to this fragment.
      dialog.setTargetFragment(ChannelDialogFragment.this, PROGRAM_REQUEST_CODE);
      dialog.show(getActivity());
    }
  };

  private CompoundButton.OnCheckedChangeListener mFavoriteButtonListener = new CompoundButton
          .OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // This preferences file stores favorite ids as one comma-separated string under
      // "favorite_channels".
      SharedPreferences sp = getActivity().getSharedPreferences("favorite_channels_tv", Context
              .MODE_PRIVATE);
      List<Integer> favoriteChannelsId = getFavoriteChannelsId(sp);
      // The branch follows mChannel.isFavorite() rather than isChecked, and moves the channel
      // between the two lists that the player intent later receives.
      if (mChannel.isFavorite()) {
        mFavoriteChannels.remove(mChannel);
        mChannel.setFavorite(false);
        mFreeChannels.add(mChannel);
        // Integer.valueOf makes this List.remove(Object), which removes the id value; an int would
        // be taken as an index.
        favoriteChannelsId.remove(Integer.valueOf(mChannel.getId()));
      } else {
        mFreeChannels.remove(mChannel);
        mChannel.setFavorite(true);
        mFavoriteChannels.add(mChannel);
        favoriteChannelsId.add(mChannel.getId());
      }

      // For example, ids [3, 12] are saved as "3,12".
      String s = TextUtils.join(",", favoriteChannelsId);
      sp.edit().putString("favorite_channels", s).apply();
    }
  };

  public static ChannelDialogFragment newInstance(Channel item, ArrayList<Channel>
          favoriteChannels, ArrayList<Channel> freeChannels) {
    ChannelDialogFragment channelDialogFragment = new ChannelDialogFragment();
    Bundle args = new Bundle(3);
    args.putParcelable("channel", item);
    args.putParcelableArrayList(FAVORITE_CHANNELS, favoriteChannels);
    args.putParcelableArrayList(FREE_CHANNELS, freeChannels);
    channelDialogFragment.setArguments(args);
    return channelDialogFragment;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    mChannel = args.getParcelable("channel");
    mFavoriteChannels = args.getParcelableArrayList(FAVORITE_CHANNELS);
    mFreeChannels = args.getParcelableArrayList(FREE_CHANNELS);
    mThreads = new Hashtable<>();

    return new MaterialDialog.Builder(getActivity())
            .customView(inflateView(), false)
            .showListener(new DialogInterface.OnShowListener() {
              @Override
              public void onShow(DialogInterface dialog) {
                parseThreads();
              }
            })
            .build();
  }

  private void parseThreads() {
    mThreadsParser = new ThreadsParser(getActivity(), this);
    mThreadsParser.execute(mChannel.getId());
  }

  private View inflateView() {
    Context context = getActivity();

    View v = getLayoutInflater().inflate(R.layout.channel_dialog, null);
    if (!TextUtils.isEmpty(mChannel.getName())) {
      ((TextView) v.findViewById(R.id.title)).setText(Utils.clearTasIx(mChannel.getName()));
    }
    CompoundButton favorite = (CompoundButton) v.findViewById(R.id.btn_favorite);
    // The checked state is set before the listener is attached, so this initial value does not
    // fire a favorite toggle.
    favorite.setChecked(mChannel.isFavorite());
    favorite.setOnCheckedChangeListener(mFavoriteButtonListener);

    mListView = (ListView) v.findViewById(R.id.channel_list);
    mListView.setOnItemClickListener(mOnItemClickListener);
    mProgressView = v.findViewById(R.id.channel_progress);
    mEmptyView = v.findViewById(R.id.tv_program_empty);
    mButtonBar = v.findViewById(R.id.button_bar);
    mLoading = (TextView) v.findViewById(android.R.id.text1);

    // Keys 1–5 match sLabels and the quality keys expected in mThreads.
    mButtons.append(1, v.findViewById(R.id.button1));
    mButtons.append(2, v.findViewById(R.id.button2));
    mButtons.append(3, v.findViewById(R.id.button3));
    mButtons.append(4, v.findViewById(R.id.button4));
    mButtons.append(5, v.findViewById(R.id.button5));

    Typeface typeface = TypefaceHelper.get(context, "Roboto-Medium");
    // Every button starts hidden and disabled until threadsParsingEnded reveals those that have a
    // stream. The typeface cast requires each button to be a ViewGroup whose first child is a
    // TextView.
    for (int i = 0; i < mButtons.size(); i++) {
      View button = mButtons.valueAt(i);
      button.setEnabled(false);
      button.setVisibility(View.GONE);
      button.setOnClickListener(this);
      ((TextView) ((ViewGroup) button).getChildAt(0)).setTypeface(typeface);
    }
    return v;
  }

  @Override
  public void onClick(View v) {
    Utils.stopRadioService(getActivity());

    // Reverse lookup from the clicked view to its index and then to its quality key.
    int quality = mButtons.keyAt(mButtons.indexOfValue(v));
    String label = sLabels.get(quality);

    CalvetraApplication application = (CalvetraApplication) getActivity().getApplication();
    Tracker tracker = application.getTracker();
    tracker.send(new HitBuilders.EventBuilder()
            .setCategory("Online-TV")
            .setAction(mChannel.getName())
            .setLabel(label)
            .build());

    // The internal player is forced while ads are shown
    boolean internal = PreferenceManager.getDefaultSharedPreferences(application)
            .getString(PLAYER, "1").equals("1");
    internal = (internal || application.isShowAds());

    String player = (internal) ? "Internal player" : "External player";

    tracker.send(new HitBuilders.EventBuilder()
            .setCategory("Online-TV")
            .setAction(player)
            .build());

    // Both analytics events are sent before playback starts.
    play(quality);
  }

  /**
   * One of three routes is chosen: a connected cast device, the internal player activity, or an
   * external app chooser.
   */
  private void play(int quality) {
    CalvetraActivity activity = (CalvetraActivity) getActivity();
    if (activity.isDeviceConnected()) {
      Log.d("CAST", "play on device");
      MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
      mediaMetadata.addImage(new WebImage(Uri.parse(mChannel.getLogoUrl())));
      mediaMetadata.addImage(new WebImage(Uri.parse(mChannel.getLogoUrl())));
      mediaMetadata.putString(MediaMetadata.KEY_TITLE, Utils.clearTasIx(mChannel.getName()));
      // The stream URL for the chosen quality is converted by StreamUtils.convertToHls, and any
      // "?1=1" is removed before it is cast as a live HLS stream.
      String thread = StreamUtils.convertToHls(mThreads.get(quality)).replace("?1=1", "");
      Log.d("CAST", "thread: " + thread);
      MediaInfo mediaInfo = new MediaInfo.Builder(thread)
              .setMetadata(mediaMetadata)
              .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
              .setContentType("application/x-mpegURL")
              .build();
      activity.play(mediaInfo);
      dismissAllowingStateLoss();
    } else {
      CalvetraApplication application = (CalvetraApplication) getActivity().getApplication();
      // The same player rule as in onClick is worked out again here: with ads enabled, the
      // internal player is used whatever the preference says.
      boolean internal = "1".equals(PreferenceManager.getDefaultSharedPreferences(activity)
              .getString(PLAYER, "1"));
      internal = (internal || application.isShowAds());

      if (internal) {
        // The interstitial is requested before the player activity starts.
        activity.displayInterstitial();
        Intent i = new Intent(activity, CalvetraStreamPlayer.class);
        i.putExtra("current-thread", quality);
        i.putExtra("channel", mChannel);
        i.putExtra("threads", mThreads);
        i.putExtra("vast-url", mVastUrl);

        // Favorites come first, then free channels, giving the player the whole channel list.
        int size = mFreeChannels.size() + mFavoriteChannels.size();
        ArrayList<Channel> list = new ArrayList<>(size);
        list.addAll(mFavoriteChannels);
        list.addAll(mFreeChannels);

        i.putParcelableArrayListExtra("list", list);
        startActivity(i);
      } else {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(mThreads.get(quality)), "video/*");

        // The chooser opens only when at least one app can handle the video URL; otherwise a toast
        // is shown.
        if (activity.getPackageManager().queryIntentActivities(i, 0).size() > 0) {
          startActivity(Intent.createChooser(i, getString(R.string.choose)));
        } else {
          String message = getString(R.string.not_found);
          Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // mAdapter stays null until the guide has loaded, so an earlier result is ignored.
    if (requestCode == PROGRAM_REQUEST_CODE && mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void epgParsingEnded(List<JsonGuide> result) {
    // Results that arrive after the dialog has closed are dropped.
    if (isShowing()) {
      mProgressView.setVisibility(View.GONE);

      // A null result and an empty result both show the empty view.
      if (result != null && result.size() > 0) {
        mJsonGuides = new ArrayList<>(result);
        mListView.setVisibility(View.VISIBLE);
        mAdapter = new TvGuideAdapter();
        mListView.setAdapter(mAdapter);
      } else {
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void threadsParsingEnded(String vastUrl, Hashtable<Integer, String> result) {
    if (isShowing()) {
      mVastUrl = vastUrl;
      mLoading.setText(getString(R.string.tv_loading));
      // The guide is requested even when no streams came back, so the program list can still fill.
      mJsonGuideParser = new JsonGuideParser(getActivity(), this);
      mJsonGuideParser.execute(mChannel.getId());

      if (result != null && result.size() > 0) {
        mThreads = new Hashtable<>(result);
        mButtonBar.setVisibility(View.VISIBLE);
        mButtonBar.requestFocus();

        // Keys with no button (outside 1–5) are skipped.
        for (int i : mThreads.keySet()) {
          View button = mButtons.get(i);
          if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setEnabled(true);
          }
        }

        // Focus goes to the first visible, enabled button in key order; for example, streams {2,
        // 5} give button2 focus.
        for (int i = 0; i < mButtons.size(); i++) {
          View button = mButtons.valueAt(i);
          if (isVisibleAndEnabled(button)) {
            button.requestFocus();
            return;
          }
        }
      }
    }
  }

  /**
   * Splits the saved string on commas and skips tokens that aren't integers, so "3,x,12" gives [3,
   * 12] and an empty string gives an empty list.
   */
  private List<Integer> getFavoriteChannelsId(SharedPreferences sharedPreferences) {
    String favorites = sharedPreferences.getString("favorite_channels", "");
    StringTokenizer st = new StringTokenizer(favorites, ",");
    int id;
    List<Integer> favoriteChannelsId = new ArrayList<Integer>();

    while (st.hasMoreTokens()) {
      try {
        id = Integer.parseInt(st.nextToken());
        favoriteChannelsId.add(id);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }

    return favoriteChannelsId;
  }

  private boolean isVisibleAndEnabled(View view) {
    return (view != null && view.getVisibility() == View.VISIBLE && view.isEnabled());
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    CalvetraActivity activity = (CalvetraActivity) getActivity();
    if (activity != null) {
      activity.notifyTvOnlineFragment();
    }
    // Only tasks in the RUNNING state are cancelled; pending or finished tasks are left as they
    // are.
    cancel(mThreadsParser, true);
    cancel(mJsonGuideParser, true);
    super.onDismiss(dialog);
  }

  private void cancel(AsyncTask asyncTask, boolean mayInterruptIfRunning) {
    if (isRunning(asyncTask)) {
      asyncTask.cancel(mayInterruptIfRunning);
    }
  }

  private boolean isRunning(AsyncTask asyncTask) {
    return (asyncTask != null && asyncTask.getStatus() == AsyncTask.Status.RUNNING);
  }

  private static class Holder {
    View icon;
    TextView name;
    TextView start;
    TextView alarm;
  }

  @Deprecated
  private class TvGuideAdapter extends BaseAdapter {
    /**
     * Formats start and alarm times as hour:minute in 24-hour form.
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat("HH:mm", Locale.US);

    @Override
    public int getCount() {
      // mJsonGuides is set in epgParsingEnded before this adapter is created.
      return mJsonGuides.size();
    }

    @Override
    public JsonGuide getItem(int position) {
      return mJsonGuides.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Holder holder;
      View v;

      // Recycled rows reuse the Holder stored in the view's tag instead of calling findViewById
      // again.
      if (convertView == null) {
        v = getLayoutInflater().inflate(R.layout.tv_guide_program, parent, false);

        holder = new Holder();
        holder.icon = v.findViewById(R.id.tv_program_alarm_icon);
        holder.name = (TextView) v.findViewById(R.id.tv_program_name);
        holder.start = (TextView) v.findViewById(R.id.tv_program_start);
        holder.alarm = (TextView) v.findViewById(R.id.tv_program_alarm);
        v.setTag(holder);
      } else {
        holder = (Holder) convertView.getTag();
        v = convertView;
      }

      JsonGuide program = getItem(position);
      //noinspection deprecation
      holder.name.setText(Html.fromHtml(program.getName()));
      holder.start.setText(mFormatter.format(program.getStartTime()));

      // An alarm time above zero means an alarm is set. The else branch clears the text and hides
      // the views, because a recycled row may still show a previous alarm.
      if (program.getAlarmTime() > 0) {
        Date alarmDate = new Date(program.getAlarmTime());
        holder.alarm.setText(mFormatter.format(alarmDate));
        holder.alarm.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.VISIBLE);
      } else {
        holder.alarm.setText(null);
        holder.alarm.setVisibility(View.GONE);
        holder.icon.setVisibility(View.GONE);
      }
      return v;
    }
  }
}
