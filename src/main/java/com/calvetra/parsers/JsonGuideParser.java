/*
 * Downloads the program guide for one channel as JSON and attaches any locally stored alarm time
 * to each entry before handing the list to a listener on the UI thread. The channel id comes from
 * the first execute argument and goes into the request path; doInBackground builds the URL,
 * fetches and parses it and fills mList, which onPostExecute passes on. Alarm times come from the
 * private "alarm" preferences, keyed by each entry's id as a string. A failure at any step ends
 * the task with whatever the list holds, normally nothing.
 */
package com.calvetra.parsers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.calvetra.api.Calvetra;
import com.calvetra.content.JsonGuide;
import com.calvetra.utils.API;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class JsonGuideParser extends AsyncTask<Integer, Void, Void> {

    private final Context mContext;

    private final SharedPreferences mSharedPreferences;

    private JsonGuideParserListener mListener;

    private List<JsonGuide> mList;

    public JsonGuideParser(Context context, JsonGuideParserListener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mList = new ArrayList<JsonGuide>();
        // The preferences are looked up once here, so the background loop only reads values from
        // them.
        mSharedPreferences = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Integer... params) {
        if (params.length == 0) {
            return null;
        }
        int channelId = params[0];
        API api = API.getInstance();
        // Locale.US keeps the id in ASCII digits whatever the device locale; channel 7 yields the
        // path "channels/guide/7".
        String url = api.makeLinkJson(String.format(Locale.US, "channels/guide/%d", channelId));
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // The builder places the flag correctly either way: a URL ending in "guide/7" becomes
        // "guide/7?clean=true", and one that already has a query gets "&clean=true" added.
        builder.appendQueryParameter("clean", "true");
        HttpGet httpget = new HttpGet(builder.toString());

        HttpClient httpClient = Calvetra.getHttpClient();
        HttpResponse response = null;
        String content;

        try {
            response = httpClient.execute(httpget);
            final HttpEntity entity = response.getEntity();
            content = EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            return null;
        }

        if (!TextUtils.isEmpty(content)) {
            final JsonParser parser = new JsonParser();
            final JsonArray guide;
            try {
                guide = parser.parse(content).getAsJsonObject()
                        .getAsJsonObject("channelguides").getAsJsonArray("guidelist");
                if (guide == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            final Gson gson = new Gson();
            for (final JsonElement elem : guide) {
                final JsonGuide entry = gson.fromJson(elem, JsonGuide.class);
                // An entry with no saved alarm gets the default 0.
                final long alarmTime = mSharedPreferences.getLong(String.valueOf(entry.getId()), 0);
                entry.setAlarmTime(alarmTime);
                mList.add(entry);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mListener != null) {
            mListener.epgParsingEnded(mList);
        }
    }

    public interface JsonGuideParserListener {
        public void epgParsingEnded(List<JsonGuide> list);
    }
}
