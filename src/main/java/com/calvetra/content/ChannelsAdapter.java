/*
 * Presents channels in a sticky-header grid as up to three consecutive sections in a fixed order:
 * favorite, free, paid. getItem maps a flat position into those sections by their counts. The
 * three header methods skip empty sections, so a header index refers to the n-th non-empty
 * section, not to a fixed category. Logo and flag loading is posted to each view's message queue
 * through the shared ImageLoader instance, and clicks are forwarded to the Listener with the flat
 * position.
 */
package com.calvetra.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetra.R;
import com.calvetra.api.Channel;
import com.calvetra.utils.FlagLoadingListener;
import com.calvetra.utils.Headers;
import com.calvetra.utils.LogoLoadingListener;
import com.calvetra.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

public class ChannelsAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

	/**
	 * Options are shared by every cell. Images are cached in memory and on disk, the view is reset
	 * before loading so a recycled cell does not show its previous image, and decoding downsamples
	 * by powers of two.
	 */
	private static DisplayImageOptions sDisplayImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.resetViewBeforeLoading(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
	private ImageLoader mImageLoader;
	private Listener mListener;
	private Headers mHeaders;
	private ChannelsWrapper mChannels;

	public interface Listener {
		public void onItemClick(View view, int position);

		public boolean onItemLongClick(View view, int position);
	}

	public ChannelsAdapter(ChannelsWrapper channels, Headers headers, Listener listener) {
		mHeaders = headers;
		mChannels = channels;
		mListener = listener;
		mImageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return mChannels.getCount();
	}

	@Override
	public Channel getItem(int position) {
		Channel channel;
		int favoriteCount = mChannels.getFavoriteChannelsCount();
		int freeCount = mChannels.getFreeChannelsCount();
		// Positions run through favorites, then free, then paid. For example, with 2 favorites, 3
		// free and 4 paid, position 4 maps to free index 2 and position 6 maps to paid index 6 - 2
		// - 3 = 1.
		if (position < favoriteCount) {
			channel = mChannels.getFavoriteChannels().get(position);
		} else if (position < favoriteCount + freeCount) {
			channel = mChannels.getFreeChannels().get(position - favoriteCount);
		} else {
			channel = mChannels.getPaidChannels().get(position - favoriteCount - freeCount);
		}
		return channel;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ChannelViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel, parent, false);
			holder = new ChannelViewHolder();
			holder.name = (TextView) view.findViewById(R.id.channel_name);
			holder.logo = (ImageView) view.findViewById(R.id.channel_logo);
			holder.flag = (ImageView) view.findViewById(R.id.channel_flag);
			holder.progress = view.findViewById(R.id.channel_logo_progress);
			view.setTag(holder);
		} else {
			holder = (ChannelViewHolder) view.getTag();
		}

		final Channel c = getItem(position);
		CharSequence name = Utils.clearTasIx(c.getName());
		holder.name.setText(name);

		if (c.hasLogo()) {
			// Posting defers the load until the view's queue runs. Posts for the same view run in
			// order, so the cancel branch below is always applied after any load posted by an
			// earlier bind.
			holder.logo.post(() -> mImageLoader.displayImage(c.getLogoUrl(), holder.logo, sDisplayImageOptions, new LogoLoadingListener(holder.progress)));
		} else {
			// Runs after any load that an earlier bind of this view posted, and cancels it with
			// its progress.
			holder.logo.post(() -> {
				mImageLoader.cancelDisplayTask(holder.logo);
				holder.progress.setVisibility(View.GONE);
				holder.logo.setImageBitmap(null);
			});
		}

		if (c.hasFlag()) {
			// The flag is made visible again first, because a previous bind of this recycled view
			// may have set it to GONE.
			holder.flag.post(() -> {
				holder.flag.setVisibility(View.VISIBLE);
				mImageLoader.displayImage(c.getFlag(), holder.flag, sDisplayImageOptions, new FlagLoadingListener(holder.flag));
			});
		} else {
			holder.flag.post(() -> holder.flag.setVisibility(View.GONE));
		}
		// Listeners are replaced on every bind so that a recycled view reports the position it
		// currently shows and not the one it was created for.
		view.setOnClickListener(v -> mListener.onItemClick(v, position));
		view.setOnLongClickListener(v -> mListener.onItemLongClick(v, position));
		return view;
	}

	@Override
	public View getHeaderView(int position, View view, ViewGroup parent) {
		HeaderViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channels_header, parent, false);
			holder = new HeaderViewHolder();
			holder.text = (TextView) view.findViewById(android.R.id.text1);
			view.setTag(holder);
		} else {
			holder = (HeaderViewHolder) view.getTag();
		}

		CharSequence text = null;
		// Header text follows the same section skipping as getCountForHeader. For example, with no
		// favorites but both free and paid channels, header 0 is free and header 1 is paid. Any
		// other index leaves the text null.
		switch (position) {

			case 0:
				if (mChannels.haveFavoriteChannels()) {
					text = mHeaders.getFavoriteChannelsHeaderText();
				} else if (mChannels.haveFreeChannels()) {
					text = mHeaders.getFreeChannelsHeaderText();
				} else {
					text = mHeaders.getPaidChannelsHeaderText();
				}
				break;

			case 1:
				if (mChannels.haveFavoriteChannels() && mChannels.haveFreeChannels()) {
					text = mHeaders.getFreeChannelsHeaderText();
				} else {
					text = mHeaders.getPaidChannelsHeaderText();
				}
				break;

			case 2:
				text = mHeaders.getPaidChannelsHeaderText();
				break;
		}

		holder.text.setText(text);

		return view;
	}

	@Override
	public int getCountForHeader(int header) {
		int count;
		// These counts must match the texts chosen in getHeaderView, or items would appear under
		// the wrong header. With favorites and paid but no free channels, header 0 counts
		// favorites and header 1 counts paid. Indices beyond 2 count 0.
		switch (header) {

			case 0:
				if (mChannels.haveFavoriteChannels()) {
					count = mChannels.getFavoriteChannelsCount();
				} else if (mChannels.haveFreeChannels()) {
					count = mChannels.getFreeChannelsCount();
				} else {
					count = mChannels.getPaidChannelsCount();
				}
				break;

			case 1:
				if (mChannels.haveFavoriteChannels() && mChannels.haveFreeChannels()) {
					count = mChannels.getFreeChannelsCount();
				} else {
					count = mChannels.getPaidChannelsCount();
				}
				break;

			case 2:
				count = mChannels.getPaidChannelsCount();
				break;

			default:
				count = 0;
		}
		return count;
	}

	@Override
	public int getNumHeaders() {
		// One header is added for each non-empty section, so the result ranges from 0 to 3.
		int headerCount = 0;
		if (mChannels.havePaidChannels()) {
			headerCount++;
		}
		if (mChannels.haveFreeChannels()) {
			headerCount++;
		}
		if (mChannels.haveFavoriteChannels()) {
			headerCount++;
		}
		return headerCount;
	}

	static class ChannelViewHolder {
		public TextView name;
		public ImageView logo;
		public ImageView flag;
		public View progress;
	}

	private static class HeaderViewHolder {
		public TextView text;
	}
}
