/*
 * Fetches the XML description of one channel and extracts an ad URL plus a map from stream type to
 * stream address, delivering both to a listener on the UI thread. doInBackground reads the channel
 * id from the first execute argument, downloads the document and fills the vastUrl and threads
 * fields; onPostExecute then passes those fields on. When the document names a parameter, the ad
 * URL gets the device advertising ID appended under that name. Every value is read through the
 * text helper, which returns the trimmed text of the first match or null.
 */
package com.calvetra.parsers;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.calvetra.api.Calvetra;
import com.calvetra.utils.API;
import com.calvetra.utils.StreamUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ThreadsParser extends AsyncTask<Integer, Void, Void> {

    /**
     * A descendant selector: each channelThreads element inside a threads element is one stream
     * entry.
     */
    private final static String THREADS = "threads channelThreads";
    private final static String THREAD_TYPE = "threadType";
    private final static String THREAD_ADDRESS = "threadAddress";

    private String vastUrl;
    private Hashtable<Integer, String> threads = new Hashtable<Integer, String>();

    private ThreadsParserListener listener;
    private Context context;

    public ThreadsParser(Context context, ThreadsParserListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        if (params.length == 0) {
            return null;
        }
        int channelId = params[0];

        API api = API.getInstance();
        String url = api.makeLinkXml(String.format(Locale.US, "channels/show/%d", channelId));

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        HttpGet httpget = new HttpGet(url);
        HttpClient client = Calvetra.getHttpClient();
        HttpResponse response;
        String content = null;

        try {
            response = client.execute(httpget);
            HttpEntity entity = response.getEntity();
            content = EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A failed request only logs and leaves content null, so the task ends here; the
        // cancellation check also skips parsing once the task has been cancelled.
        if (isCancelled() || TextUtils.isEmpty(content)) {
            return null;
        }

        Document xml = Jsoup.parse(content);
        vastUrl = text(xml, "idfaUrl");
        String paramName = text(xml, "idfaParamName");
        // The advertising ID lookup must not run on the main thread, so it happens here in
        // doInBackground; it returns null on failure, which skips the append below.
        String adId = getAdId();
        if (!TextUtils.isEmpty(vastUrl)
                && !TextUtils.isEmpty(paramName)
                && !TextUtils.isEmpty(adId)) {
            // The separator depends on whether a query already exists: "vast?x=1" with parameter p
            // and ID abc becomes "vast?x=1&p=abc", while "vast" becomes "vast?p=abc".
            vastUrl += (vastUrl.contains("?") ? '&' : '?') + paramName + "=" + adId;
        }
        Log.d("ThreadsParser", "vastUrl: " + vastUrl);

        Elements elements = xml.select(THREADS);
        for (Element element : elements) {
            // Checked for each element so that a cancelled task stops early instead of finishing
            // the loop.
            if (isCancelled()) {
                return null;
            }

            String type = text(element, THREAD_TYPE);
            String address = text(element, THREAD_ADDRESS);
            // Entries missing either value are skipped; a type that is not an integer is logged
            // and dropped, and a repeated type replaces the earlier address.
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(address)) {
                address = StreamUtils.checkTvNetworkProtocol(context, address);
                try {
                    threads.put(Integer.parseInt(type), address);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static String text(Element root, String selector) {
        final Element selected = root.select(selector).first();
        return selected != null ? selected.text().trim() : null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (listener != null) {
            listener.threadsParsingEnded(vastUrl, threads);
        }
    }

    @Nullable
    @WorkerThread
    private String getAdId() {
        String id = null;
        try {
            id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public interface ThreadsParserListener {
        public void threadsParsingEnded(String vastUrl, Hashtable<Integer, String> threads);
    }
}
