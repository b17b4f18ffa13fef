/*
 * Fetches the channel list as JSON over HTTP on a background thread and hands the parsed channels
 * to a listener on the UI thread. onPreExecute creates the result list, doInBackground fills it
 * from the "channels" array nested inside the "channels" object of the response, and onPostExecute
 * passes that same list to the listener. A network or parse failure does not report an error; it
 * just leaves the list empty, so the listener gets an empty list in that case.
 */
package com.calvetra.parsers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.calvetra.api.Calvetra;
import com.calvetra.content.JsonChannel;
import com.calvetra.utils.API;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class JsonChannelsParser extends AsyncTask<Void, Void, Void> {

    private final Context mContext;

    private ArrayList<JsonChannel> mJsonChannels;

    private JsonChannelsParserListener mListener;

    public JsonChannelsParser(Context context, JsonChannelsParserListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here rather than in the constructor; onPreExecute runs before doInBackground, so
        // the list exists before the background work adds to it.
        this.mJsonChannels = new ArrayList<JsonChannel>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With no listener nobody would receive the result, so the request is skipped and the task
        // does nothing.
        if (mListener != null) {
            String link = API.getInstance().makeLinkJson("channels/channels");
            HttpGet httpget = new HttpGet(link);
            HttpClient client = Calvetra.getHttpClient();
            HttpResponse response;
            String content = null;
            try {
                response = client.execute(httpget);
                HttpEntity entity = response.getEntity();
                content = EntityUtils.toString(entity, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            if (!TextUtils.isEmpty(content)) {
                JsonParser parser = new JsonParser();
                JsonArray channelsList;
                try {
                    channelsList = parser.parse(content)
                            .getAsJsonObject().getAsJsonObject("channels")
                            .getAsJsonArray("channels");
                    // A missing "channels" object throws before this check and lands in the catch
                    // below; either way the task ends with an empty list.
                    if (channelsList == null) {
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                final Gson gson = new Gson();
                // Each array element becomes one JsonChannel through Gson's field matching, added
                // in response order.
                for (JsonElement elem : channelsList) {
                    JsonChannel channel = gson.fromJson(elem, JsonChannel.class);
                    mJsonChannels.add(channel);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mListener != null) {
            mListener.parsingEnded(mJsonChannels);
        }
    }

    public interface JsonChannelsParserListener {
        public void parsingEnded(ArrayList<JsonChannel> channelsList);
    }
}
