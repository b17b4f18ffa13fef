/*
 * ListView adapter that turns News items into rows with a title, a date line, a description line
 * and a rounded thumbnail loaded through Universal Image Loader. Rows are recycled through a
 * ViewHolder stored in the row's tag, so every bind sets or clears each field. The image loader is
 * a process-wide singleton that the constructor initialises with the default configuration only if
 * it has not been set up yet. Dates arrive as strings in one fixed pattern and are re-formatted
 * for the device locale.
 */
package com.calvetra.content;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetra.R;
import com.calvetra.utils.LogoLoadingListener;
import com.calvetra.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * List adapter for news.
 */
public class NewsAdapter extends BaseAdapter {

    /**
     * Child views of one row, found once at inflation and reused through the row's tag.
     */
    private static class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView date;
        TextView desc;
        View progress;
    }

    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mOptions;

    private final DateFormat mDateParser;
    private final DateFormat mDateFormat;

    private final LayoutInflater mInflater;
    private final List<News> mNews;
    private final Context mContext;

    public NewsAdapter(Context context, List<News> news) {
        this.mNews = news;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        // Parses incoming timestamps of the form year-month-day hours:minutes:seconds with 24-hour
        // hours, in the default time zone; Locale.US keeps parsing independent of the device
        // language.
        this.mDateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        this.mDateFormat = DateFormat.getDateTimeInstance();
        this.mImageLoader = ImageLoader.getInstance();
        // Skipping init when the singleton is already set up keeps whatever configuration it
        // already has.
        if (!mImageLoader.isInited()) {
            mImageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
        // Images are cached in memory and on disk, cleared from the view before each load so a
        // recycled row shows no stale picture, downsampled by powers of two, and drawn with
        // corners rounded by 2 dp converted to pixels.
        this.mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new RoundedBitmapDisplayer(
                                Math.round(Utils.dipToPixels(2))))
                .build();
    }

    @Override
    public int getCount() {
        return mNews.size();
    }

    @Override
    public News getItem(int position) {
        return mNews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        final ViewHolder holder;

        if (row == null) {
            row = mInflater.inflate(R.layout.news_item, parent, false);
            if (row == null) {
                return null;
            }

            holder = new ViewHolder();

            holder.title = (TextView) row.findViewById(android.R.id.text1);
            holder.date = (TextView) row.findViewById(android.R.id.text2);
            holder.desc = (TextView) row.findViewById(R.id.description);
            holder.thumbnail = (ImageView) row.findViewById(R.id.list_item_image);

            holder.progress = row.findViewById(android.R.id.progress);

            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }

        final News news = getItem(position);

        // Html.fromHtml followed by toString strips tags and decodes entities, leaving plain text.
        holder.title.setText(
                Html.fromHtml(news.getTitle()).toString()
        );

        final String thumbnail = news.getThumbnail();
        if (!TextUtils.isEmpty(thumbnail)) {
            final LogoLoadingListener imageLoadingListener = new LogoLoadingListener(holder.progress);
            // Posting the load to the view's queue, as the clearing branch also does, keeps both
            // kinds of request in bind order; a fresh listener per bind drives this row's progress
            // view.
            holder.thumbnail.post(new Runnable() {
                @Override
                public void run() {
                    mImageLoader.displayImage(thumbnail, holder.thumbnail, mOptions, imageLoadingListener);
                }
            });
        } else {
            // This clears an image left over from a recycled row. It is posted after any load that
            // an earlier bind of this row posted, and cancels it with its progress.
            holder.thumbnail.post(new Runnable() {
                @Override
                public void run() {
                    mImageLoader.cancelDisplayTask(holder.thumbnail);
                    holder.progress.setVisibility(View.GONE);
                    holder.thumbnail.setImageBitmap(null);
                }
            });
        }

        Date date = null;
        try {
            // A string that does not match the pattern logs a ParseException and leaves date null,
            // so the date text is cleared below instead of keeping a recycled row's value.
            date = mDateParser.parse(news.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            final String text = mContext.getString(R.string.date) + ": " + mDateFormat.format(date);
            holder.date.setText(text);
        } else {
            holder.date.setText(null);
        }

        final String excerpt = news.getExcerpt();
        if (!TextUtils.isEmpty(excerpt)) {
            // The excerpt is turned from HTML into plain text and appended after the description
            // label and a colon; TextUtils.isEmpty also sends a null excerpt to the clearing
            // branch.
            final String text = mContext.getString(R.string.description) + ": " + Html.fromHtml(excerpt).toString();
            holder.desc.setText(text);
        } else {
            holder.desc.setText(null);
        }

        return row;
    }

}
