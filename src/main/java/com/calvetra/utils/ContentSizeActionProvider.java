/*
 * Supplies an action-bar view that, when clicked, toggles a popup holding a seek bar and a
 * percentage label. Moving the seek bar sets the column width of the GridView given to the
 * constructor. The popup, label and seek bar that both listeners use are created in
 * onCreateActionView, which is also where the listeners are attached. getColumnWidth reads the
 * grid's current column width, falling back to reflection on platforms older than Jelly Bean.
 */
package com.calvetra.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvetra.R;

import java.lang.reflect.Field;

public class ContentSizeActionProvider extends ActionProvider {

	private final Context mContext;

	private View mView;
	private TextView mPercents;
	private SeekBar mSeekBar;
	private PopupWindow mPopupWindow;

	private final GridView mGridView;

	/**
	 * Creates a new instance.
	 *
	 * @param context
	 *            Context for accessing resources.
	 * @param gridView
	 *            GridView which this provider controls
	 */
	public ContentSizeActionProvider(Context context, GridView gridView) {
		super(context);
		mContext = context;
		mGridView = gridView;
	}

	@Override
	public View onCreateActionView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Both layouts are inflated with no parent view; the first becomes the action view
		// returned to the framework, the second the popup's content.
		mView = inflater.inflate(R.layout.content_size_item, null);
		View popupView = inflater.inflate(R.layout.content_size_dropdown, null);
		mPercents = (TextView) popupView.findViewById(R.id.percents);
		mSeekBar = (SeekBar) popupView.findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mPopupWindow = new PopupWindow(mContext);
		Drawable popupBackgroundDrawable = mContext.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult);
		mPopupWindow.setBackgroundDrawable(popupBackgroundDrawable);
		mPopupWindow.setContentView(popupView);
		mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The background drawable gives the popup window its frame, and focusable lets the seek
		// bar take focus once the popup opens.
		mPopupWindow.setFocusable(true);
		mView.setOnClickListener(mOnClickListener);
		return mView;
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the action view toggles the popup, so a second click while it is showing
            // closes it.
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            } else {
				// The label is reset every time the popup opens and shows a real percentage only
				// after the seek bar reports a change.
				mPercents.setText("Unknown");
                // The popup is shown below the action view, shifted 10 pixels left and 10 pixels
                // up.
                mPopupWindow.showAsDropDown(mView, -10, -10);
	            mSeekBar.requestFocus();
            }
        }
    };

    /**
     * Returns the column width in pixels; before Jelly Bean GridView has no public getter, so the
     * private field is read by reflection, and 0 is returned if that fails.
     */
    public int getColumnWidth() {
		int width = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			width = mGridView.getColumnWidth();
		} else {
			try {
				Field field = GridView.class.getDeclaredField("mColumnWidth");
				field.setAccessible(true);
				width = (Integer) field.get(mGridView);
				field.setAccessible(false);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	    return width;
    }

	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Progress is offset by 50 and the result is used directly as a dip value, e.g.
			// progress 70 shows "120%" and sets a column width of 120dp converted to pixels.
			final int percent = progress + 50;
			mPercents.setText(percent + "%");
			int width = (int) Utils.dipToPixels(percent);
			mGridView.setColumnWidth(width);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};
}
