/*
 * Handles the alarm broadcast in one pass. It reads the program and channel extras and builds a
 * notification showing the program name, alarm time and channel name. It then removes the
 * program's entry from the "alarm" preferences and posts the notification keyed by the program id.
 * Tapping the notification relaunches CalvetraActivity with ACTION_ALARM and the same two extras,
 * so the activity reads the same keys the broadcast carried.
 */
package com.calvetra.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.calvetra.CalvetraActivity;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.content.JsonGuide;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Receives a broadcast carrying a program and a channel, and posts a reminder notification that
 * opens CalvetraActivity.
 */
public class TimeNotification extends BroadcastReceiver {

    /**
     * Extra keys used both to read the incoming broadcast and to fill the intent passed on to the
     * activity.
     */
    public static final String CHANNEL = "channel";
    public static final String PROGRAM = "program";

    public static final String ACTION_ALARM = "com.calvetra.action.ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        JsonGuide guide = intent.getParcelableExtra(PROGRAM);
        Channel channel = intent.getParcelableExtra(CHANNEL);

        // Both extras are required; a broadcast missing either one posts nothing and leaves the
        // preferences untouched.
        if (guide == null || channel == null) return;

        String programName = guide.getName();
        // The " - TAS-IX" suffix is stripped from the channel name, and a null or empty name
        // becomes "".
        String channelName = Utils.clearTasIx(channel.getName());
        // 24-hour HH:mm in the US locale, so a 9:05 PM alarm shows "21:05" and the ticker reads
        // "<program> - 21:05 <channel>".
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        String time = timeFormat.format(guide.getAlarmTime());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_alarms)
                .setContentTitle(programName)
                .setContentText(time + " " + channelName)
                .setTicker(programName + " - " + time + " " + channelName)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);

        SharedPreferences prefs = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        String key = String.valueOf(guide.getId());
        // The program's entry, keyed by its id as a string, is removed once its alarm fires; the
        // contains check avoids an edit when no entry exists.
        if (prefs.contains(key)) {
            prefs.edit().remove(key).apply();
        }

        Intent resultIntent = new Intent(context, CalvetraActivity.class);
        resultIntent.setAction(ACTION_ALARM);
        resultIntent.putExtra(PROGRAM, guide);
        resultIntent.putExtra(CHANNEL, channel);
        // The program id as the request code gives each program's notification its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of a repeat for the same program.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        guide.getId(),
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the program id as the notification id means a later alarm for the same program
        // replaces the earlier notification instead of adding a second one.
        notificationManager.notify(guide.getId(), builder.build());
    }
}
