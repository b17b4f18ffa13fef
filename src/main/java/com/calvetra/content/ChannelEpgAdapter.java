/*
 * Binds program-guide entries to list rows. Each row shows the program title, its start time as
 * HH:mm and, when an alarm is stored for that program, the alarm time plus an icon. Alarms are
 * read on every bind from the private "alarm" SharedPreferences file, keyed by the guide id as a
 * string with a millisecond timestamp as the value. Rows are recycled through a tag-held
 * ViewHolder.
 */
package com.calvetra.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvetra.R;
import com.calvetra.api.Guide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChannelEpgAdapter extends BaseAdapter {

	private static final String ALARM_KEY = "alarm";

	private final List<Guide> mGuideList;
	private final SharedPreferences mSharedPreferences;
	private final DateFormat mDateFormat;

	public ChannelEpgAdapter(Context context, List<Guide> list) {
		mGuideList = list;
		// The pattern gives a 24-hour clock, and a fixed US locale keeps ASCII digits. The same
		// format is used for both the start time and the alarm time.
		mDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
		mSharedPreferences = context.getSharedPreferences(ALARM_KEY, Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		// A null list shows as zero rows, so getItem and getView are not reached for it.
		return mGuideList != null ? mGuideList.size() : 0;
	}

	@Override
	public Guide getItem(int position) {
		return mGuideList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A view is inflated and its holder built only when no recycled view is offered. Otherwise
		// the holder stored in the tag is reused.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_guide_program, parent, false);
			holder = new ViewHolder();
			holder.icon = convertView.findViewById(R.id.tv_program_alarm_icon);
			holder.title = (TextView) convertView.findViewById(R.id.tv_program_name);
			holder.start = (TextView) convertView.findViewById(R.id.tv_program_start);
			holder.alarm = (TextView) convertView.findViewById(R.id.tv_program_alarm);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Guide guide = getItem(position);
		String title = guide.getTitle();
		// Every field is set in both branches so that a recycled row never shows values left over
		// from an earlier program.
		if (!TextUtils.isEmpty(title)) {
			holder.title.setText(Html.fromHtml(title));
		} else {
			holder.title.setText(null);
		}

		Date startDate = guide.getStartTime();
		if (startDate != null) {
			holder.start.setText(mDateFormat.format(startDate));
		} else {
			holder.start.setText(null);
		}

		// The key is the id in decimal, for example "42". A missing key yields 0, which hides the
		// alarm row. A positive value is read as epoch milliseconds and formatted like the start
		// time.
		long alarm = mSharedPreferences.getLong(String.valueOf(guide.getId()), 0);

		if (alarm > 0) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.alarm.setText(mDateFormat.format(new Date(alarm)));
			holder.alarm.setVisibility(View.VISIBLE);
		} else {
			holder.icon.setVisibility(View.GONE);
			holder.alarm.setText(null);
			holder.alarm.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		public TextView start;
		public TextView title;
		public TextView alarm;
		public View icon;
	}
}
