/*
 * Shows one program's name and start time and lets the user set or clear a reminder for it. The
 * positive button toggles: with no alarm it opens a time picker preset ten minutes before the
 * start, and with an alarm it calls cancelAlarm(). The picker callback moves the chosen time to
 * the day nearest the start and stores it on the guide entry. It schedules a wake-up broadcast to
 * TimeNotification and records the time in the "alarm" preferences under the program id. Setting
 * and clearing both notify the target fragment through onActivityResult.
 */
package com.calvetra.dialogs;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.content.JsonGuide;
import com.calvetra.utils.TimeNotification;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProgramDialogFragment extends CalvetraDialogFragment {

  /**
   * Name of the shared preferences file mapping a program id, as a string, to its alarm time in
   * milliseconds.
   */
  public static final String ALARM = "alarm";
  private static final String PROGRAM_KEY = "program";
  private static final String CHANNEL_KEY = "channel";
  /**
   * The picker returns only hour and minute, so the date is taken from the program start.
   */
  private TimePickerDialog.OnTimeSetListener mCallback = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      String minutes = String.valueOf(minute);
      // Pads single-digit minutes, so 7 becomes "07" and the label reads 20:07.
      if (minutes.length() < 2) {
        minutes = "0" + minutes;
      }
      String text = "<b>" + getString(R.string.remind) + ":</b> " + hourOfDay + ":" + minutes;
      mAlarm.setText(Html.fromHtml(text));
      mAlarm.setVisibility(View.VISIBLE);

      // The alarm time is about to become non-zero, so the next positive press goes to
      // cancelAlarm().
      mDialog.setActionButton(DialogAction.POSITIVE, R.string.not_remind);

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(mJsonGuide.getStartTime());
      calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
      calendar.set(Calendar.MINUTE, minute);

      // Keep the alarm within twelve hours of the program start
      int twelveHours = 12 * 60 * 60 * 1000;
      // Example: a start of 00:30 on day D with 23:50 picked gives D 23:50, 23h20m after the
      // start, so a day is subtracted to give D-1 23:50, forty minutes before. Picking 00:05
      // against a 23:50 start moves forward to 00:05 the next day.
      if (calendar.getTimeInMillis() > mJsonGuide.getStartTime() + twelveHours) {
        calendar.add(Calendar.DAY_OF_YEAR, -1);
      } else if (calendar.getTimeInMillis() < mJsonGuide.getStartTime() - twelveHours) {
        calendar.add(Calendar.DAY_OF_YEAR, 1);
      }
      mJsonGuide.setAlarmTime(calendar.getTimeInMillis());
      setAlarm(calendar.getTimeInMillis());
      // The target must be a ChannelDialogFragment or null, or this cast throws. It is told of the
      // change with PROGRAM_REQUEST_CODE and result code 0.
      ChannelDialogFragment fragment = (ChannelDialogFragment) getTargetFragment();
      if (fragment != null) {
        fragment.onActivityResult(ChannelDialogFragment.PROGRAM_REQUEST_CODE, 0, null);
      }
    }
  };

  private TextView mAlarm;
  private Channel mChannel;
  private JsonGuide mJsonGuide;
  private MaterialDialog mDialog;

  /**
   * onCreateDialog reads both parcelables back and throws if the arguments are missing.
   */
  public static ProgramDialogFragment newInstance(JsonGuide program, Channel channel) {
    ProgramDialogFragment dialog = new ProgramDialogFragment();
    Bundle bundle = new Bundle(2);
    bundle.putParcelable(PROGRAM_KEY, program);
    bundle.putParcelable(CHANNEL_KEY, channel);
    dialog.setArguments(bundle);
    return dialog;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle args = getArguments();
    if (args == null || args.isEmpty()) {
      throw new NullPointerException("You can create dialog only with ProgramDialogFragment.newInstance()");
    }

    mChannel = args.getParcelable(CHANNEL_KEY);
    mJsonGuide = args.getParcelable(PROGRAM_KEY);

    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);

    View view = getLayoutInflater().inflate(R.layout.program_dialog, null);
    final String name = mJsonGuide.getName();
    if (!TextUtils.isEmpty(name)) {
      ((TextView) view.findViewById(R.id.tv_program_name)).setText(Html.fromHtml(name));
    }

    String time = "<b>" + getString(R.string.program_start_time) + ":</b> " + dateFormat.format(mJsonGuide.getStartTime());
    ((TextView) view.findViewById(R.id.tv_program_start)).setText(Html.fromHtml(time));

    mAlarm = (TextView) view.findViewById(R.id.tv_program_alarm);
    // Tapping the reminder line reopens the picker at the stored alarm time so it can be changed.
    mAlarm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mJsonGuide.getAlarmTime());
        showTimePicker(calendar);
      }
    });

    int textResId;
    // An alarm time above zero means a reminder exists; cancelAlarm() resets it to 0, which
    // onClick() treats as none.
    if (mJsonGuide.getAlarmTime() > 0) {
      Date date = new Date(mJsonGuide.getAlarmTime());
      String text = "<b>" + getString(R.string.remind) + ":</b> " + dateFormat.format(date);
      mAlarm.setVisibility(View.VISIBLE);
      mAlarm.setText(Html.fromHtml(text));
      textResId = R.string.not_remind;
    } else {
      textResId = R.string.remind;
    }

    // autoDismiss(false) keeps the dialog open after the positive button so the label and reminder
    // line update in place; only the negative button closes it.
    mDialog = new MaterialDialog.Builder(getActivity())
        .negativeText(R.string.cancel)
        .positiveText(textResId)
        .customView(view, false)
        .autoDismiss(false)
        .callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {
            onClick();
          }

          @Override
          public void onNegative(MaterialDialog dialog) {
            dismiss();
          }
        }).build();
    return mDialog;
  }

  private void onClick() {
    if (mJsonGuide.getAlarmTime() == 0) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(mJsonGuide.getStartTime());
      // A 20:00 program opens the picker at 19:50.
      calendar.add(Calendar.MINUTE, -10);
      showTimePicker(calendar);
    } else {
      cancelAlarm();
    }
  }

  private void showTimePicker(Calendar calendar) {
    int hours = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);
    new TimePickerDialog(getActivity(), mCallback, hours, minutes, true).show();
  }

  /**
   * The program id is the request code, and extras do not count when PendingIntents are matched.
   * So the same id yields the same PendingIntent for setting and cancelling, and
   * FLAG_UPDATE_CURRENT refreshes its extras.
   */
  private PendingIntent makeIntent() {
    int id = mJsonGuide.getId();
    Context context = getActivity();
    Intent intent = new Intent(context, TimeNotification.class);
    intent.putExtra(CHANNEL_KEY, mChannel);
    intent.putExtra(PROGRAM_KEY, mJsonGuide);
    return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void setAlarm(long timeInMillis) {
    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP fires at wall-clock time even while the device sleeps; setting the same
    // PendingIntent again replaces the earlier alarm.
    am.set(AlarmManager.RTC_WAKEUP, timeInMillis, makeIntent());

    SharedPreferences sp =
        getSharedPreferences(ALARM, Context.MODE_PRIVATE);
    String id = String.valueOf(mJsonGuide.getId());

    SharedPreferences.Editor editor = sp.edit();
    if (sp.contains(id)) {
      editor.remove(id);
    }

    editor.putLong(id, timeInMillis).apply();
  }

  /**
   * Reverses setAlarm() and the UI changes made in the time callback, in the same order of steps.
   */
  private void cancelAlarm() {
    mAlarm.setText(null);
    mAlarm.setVisibility(View.GONE);
    mJsonGuide.setAlarmTime(0);
    mDialog.setActionButton(DialogAction.POSITIVE, R.string.remind);

    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    am.cancel(makeIntent());

    SharedPreferences sp = getSharedPreferences(ALARM, Context.MODE_PRIVATE);
    String id = String.valueOf(mJsonGuide.getId());

    if (sp.contains(id)) {
      sp.edit().remove(id).apply();
    }
    // Same notification as after setting, so the caller can refresh after either change.
    ChannelDialogFragment fragment = (ChannelDialogFragment) getTargetFragment();
    if (fragment != null) {
      fragment.onActivityResult(ChannelDialogFragment.PROGRAM_REQUEST_CODE, 0, null);
    }
  }
}
