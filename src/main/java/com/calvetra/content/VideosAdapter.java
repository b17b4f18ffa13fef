/*
 * RecyclerView adapter that shows Video items as rows with a title, an optional description, size
 * and date, and a rounded preview image. Each optional field is cleared and set to GONE when the
 * video lacks it, so a recycled holder keeps nothing from an earlier item. Click, long-click and
 * focus events on a whole row go to a Listener by position, and a null listener is replaced by a
 * shared no-op one so the holders never check for null. Images load through the Universal Image
 * Loader singleton with display options shared by all instances.
 */
package com.calvetra.content;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetra.R;
import com.calvetra.api.Video;
import com.calvetra.utils.LogoLoadingListener;
import com.calvetra.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DateFormat;
import java.util.List;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {

    /**
     * Shared by every adapter: memory cache only, view cleared before each load, power-of-two
     * downsampling, and corners of 2 dp cast down to whole pixels. It is built when the class is
     * initialised, so Utils.dipToPixels runs at that point.
     */
    private static DisplayImageOptions sDisplayImageOptions = new DisplayImageOptions
            .Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .displayer(new RoundedBitmapDisplayer(
                            (int) Utils.dipToPixels(2))
            )
            .build();

    public interface Listener {
        /**
         * Listener for click events on video element on a list.
         *
         * @param position The position of the item within the adapter's data set of the item whose view was clicked.
         */
        void onClick(int position);

        /**
         * Listener for long click events on video element on a list.
         *
         * @param position The position of the item within the adapter's data set of the item whose view was clicked.
         */
        boolean onLongClick(int position);

        /**
         * Listener for focus change events on video element on a list.
         *
         * @param position The position of the item within the adapter's data set of the item whose focus was changed.
         */
        void onFocusChange(int position, boolean hasFocus);
    }

    /**
     * Dummy listener.
     */
    public static class SimpleListener implements Listener {

        @Override
        public void onClick(int position) {
            // Do nothing.
        }

        /**
         * Returning false tells the view that the long click was not handled.
         */
        @Override
        public boolean onLongClick(int position) {
            // Do nothing.
            return false;
        }

        @Override
        public void onFocusChange(int position, boolean hasFocus) {
            // Do nothing.
        }
    }

    /**
     * Static dummy listener instance.
     */
    public static Listener sDummyListener = new SimpleListener();

    /**
     * {@link Video} items list which need to show.
     */
    private List<Video> mVideoList;

    private Listener mListener;

    /**
     * Device-locale date without time of day, used for the date line.
     */
    private DateFormat mDateFormat;

    // Image loader instance.
    private ImageLoader mImageLoader;

    /**
     * The list is kept by reference, so changes the caller makes to it show only after the adapter
     * is notified.
     */
    public VideosAdapter(List<Video> videoList, Listener listener) {
        super();
        this.mVideoList = videoList;
        this.mImageLoader = ImageLoader.getInstance();
        // A null listener falls back to the shared no-op instance.
        this.mListener = listener == null ? sDummyListener : listener;
        this.mDateFormat = DateFormat.getDateInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.video, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        final Video video = mVideoList.get(position);

        // A missing title is cleared but stays visible, unlike description, size and date, which
        // are hidden.
        if (video.hasTitle()) {
            holder.title.setText(video.getTitle());
        } else {
            holder.title.setText(null);
        }

        if (video.hasDescription()) {
            holder.description.setText(video.getDescription());
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setText(null);
            holder.description.setVisibility(View.GONE);
        }

        final long size = video.getSize();
        // Only positive sizes are shown, as the size label, a colon and Formatter's short rounded
        // size string; zero or negative sizes hide the line.
        if (size > 0) {
            final String formattedSize = Formatter.formatShortFileSize(context, size);
            final String str = context.getString(R.string.size) + ": " + formattedSize;
            holder.size.setText(str);
            holder.size.setVisibility(View.VISIBLE);
        } else {
            holder.size.setText(null);
            holder.size.setVisibility(View.GONE);
        }

        if (video.hasDate()) {
            final String formattedDate = mDateFormat.format(video.getDate());
            final String str = context.getString(R.string.date) + ": " + formattedDate;
            holder.date.setText(str);
            holder.date.setVisibility(View.VISIBLE);
        } else {
            holder.date.setText(null);
            holder.date.setVisibility(View.GONE);
        }

        if (video.hasPicture()) {
            final String url = video.getPicture();
            final LogoLoadingListener imageLoadingListener = new LogoLoadingListener(holder.progress);
            // The load is posted to the image view's queue so it keeps bind order with the
            // clearing runnable below; url is final so the runnable can capture it.
            holder.image.post(new Runnable() {

                @Override
                public void run() {
                    mImageLoader.displayImage(url, holder.image,
                            sDisplayImageOptions, imageLoadingListener);
                }
            });
        } else {
            // Posted after any load that an earlier bind of this holder posted, and cancels it with
            // its progress.
            holder.image.post(new Runnable() {

                @Override
                public void run() {
                    mImageLoader.cancelDisplayTask(holder.image);
                    holder.progress.setVisibility(View.GONE);
                    holder.image.setImageBitmap(null);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mVideoList != null ? mVideoList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        View progress;
        TextView title;
        TextView date;
        TextView size;
        ImageView image;
        TextView description;

        public ViewHolder(View itemView, final Listener listener) {
            super(itemView);

            progress = itemView.findViewById(R.id.video_progress);
            title = (TextView) itemView.findViewById(R.id.video_title);
            date = (TextView) itemView.findViewById(R.id.video_date);
            size = (TextView) itemView.findViewById(R.id.video_size);
            image = (ImageView) itemView.findViewById(R.id.video_image);
            description = (TextView) itemView.findViewById(R.id.video_description);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition is read when the event fires, so the listener gets the holder's
                    // current position.
                    listener.onClick(getPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onLongClick(getPosition());
                }
            });

            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Called both when the row gains and when it loses focus, with hasFocus
                    // telling which.
                    listener.onFocusChange(getPosition(), hasFocus);
                }
            });
        }
    }
}
