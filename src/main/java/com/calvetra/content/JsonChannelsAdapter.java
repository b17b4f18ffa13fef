/*
 * Binds a list of channels to RecyclerView rows, each showing a numbered channel name and, when
 * guide data exists for that channel, the program airing now with its time span and a progress
 * bar. Guide data comes from a SparseArray keyed by channel id, kept apart from the channel list
 * that the row position indexes. Clicks on a row's channel and guide buttons go to a Listener
 * along with the holder's position.
 */
package com.calvetra.content;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JsonChannelsAdapter extends RecyclerView.Adapter<JsonChannelsAdapter.ViewHolder> {

    public interface Listener {
        void onClick(View view, int position);

        void onEpgClick(View view, int position);
    }

    private final Listener mListener;
    /**
     * Guides per channel, looked up by Channel.getId(); a channel with no entry, or with an empty
     * or null guide list, shows the placeholder text.
     */
    private final SparseArray<JsonChannel> mJsonChannels;
    private final List<Channel> mChannelList;
    /**
     * Formats times as 24-hour hours and minutes in the default time zone; Locale.US keeps the
     * digits Western whatever the device language.
     */
    private final DateFormat mDateFormat;

    public JsonChannelsAdapter(List<Channel> channelList,
                               SparseArray<JsonChannel> jsonChannels,
                               Listener listener) {
        super();
        this.mChannelList = channelList;
        this.mJsonChannels = jsonChannels;
        this.mListener = listener;
        this.mDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.channel_item, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Channel channel = mChannelList.get(position);
        final String channelName = Utils.clearTasIx(
                channel.getName()
        );
        // The shown number is position plus one, so the first row reads "1. " followed by the
        // name.
        holder.channel.setText(
                String.format("%d. %s", (position + 1), channelName)
        );

        final JsonChannel jsonChannel = mJsonChannels.get(channel.getId());
        if (jsonChannel != null) {

            List<JsonGuide> guideList = jsonChannel.getChannelGuides();
            if (guideList != null && guideList.size() > 0) {

                long current = System.currentTimeMillis();

                JsonGuide currentProgram = null;
                long until = 0;
                // Scans adjacent pairs, and a program is current when now lies in the range from
                // its start up to the next program's start. The last entry has no successor, so it
                // never matches, and a single-entry guide always leaves the row empty. There is no
                // break, so if ranges overlap the last matching pair wins.
                for (int i = 0; i < guideList.size() - 1; i++) {
                    JsonGuide program = guideList.get(i);
                    JsonGuide nextProgram = guideList.get(i + 1);

                    if (current >= program.getStartTime() &&
                            current < nextProgram.getStartTime()) {
                        currentProgram = program;
                        until = nextProgram.getStartTime();
                    }
                }

                // Every branch without a current program calls empty, so a recycled row never
                // keeps the previous channel's program, time or progress.
                if (currentProgram != null && until > 0) {
                    set(holder, currentProgram, until);
                } else {
                    empty(holder);
                }

            } else {
                empty(holder);
            }
        } else {
            empty(holder);
        }
    }

    private void empty(ViewHolder holder) {
        Context context = holder.itemView.getContext();
        holder.program.setText(context.getString(R.string.empty));
        holder.time.setText(null);
        holder.progress.setVisibility(View.GONE);
    }

    private void set(ViewHolder holder, JsonGuide currentProgram, long until) {
        holder.program.setText(currentProgram.getName());
        holder.program.setSelected(true);

        long start = currentProgram.getStartTime();
        // start is a long, which DateFormat.format(Object) accepts as epoch milliseconds; until is
        // wrapped in a Date for the same result.
        String startAsString = mDateFormat.format(start);
        String untilAsString = mDateFormat.format(new Date(until));
        holder.time.setText(
                String.format("%s - %s", startAsString, untilAsString)
        );

        long now = System.currentTimeMillis();
        // Fraction of the program elapsed, times 1000: start 20:00, end 21:00 and now 20:15 give
        // 0.25 and progress 250. until is above start because the scan only matches when the start
        // is at or before now and the next start is later, so the divisor is not zero.
        float progress = (float) (now - start) / (until - start);
        holder.progress.setProgress(Math.round(progress * 1000));
        holder.progress.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mChannelList != null ? mChannelList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView time;
        private TextView channel;
        private TextView program;
        private ProgressBar progress;

        public ViewHolder(View itemView, final Listener listener) {
            super(itemView);

            final View guideButton = itemView.findViewById(R.id.button_guide);
            guideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getPosition is read when the click happens, so the listener gets the
                    // holder's current position rather than the one it had when created.
                    listener.onEpgClick(view, getPosition());
                }
            });

            final View channelButton = itemView.findViewById(R.id.button_channel);
            channelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v, getPosition());
                }
            });

            time = (TextView) itemView.findViewById(R.id.program_time);
            channel = (TextView) itemView.findViewById(R.id.channel_name);
            program = (TextView) itemView.findViewById(R.id.program_name);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
        }
    }
}
