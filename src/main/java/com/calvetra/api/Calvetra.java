/*
 * A static facade that builds the XML REST service and finds the base URL it sends requests to.
 * init orders the two API servers by country and creates the HTTP client, and initService builds
 * the service on the shared CalvetraEndpoint. The endpoint URL is found lazily: while it is empty,
 * communicate asks each server's /communicate.xml in order and stores the first non-empty
 * serverUrl. All state is static and shared by every caller, and the lock keeps only one discovery
 * running at a time.
 */
package com.calvetra.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calvetra.api.client.CalvetraHttpClient;
import com.calvetra.utils.Utils;

import java.util.Date;

import org.apache.http.client.CookieStore;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.ApacheClient;
import retrofit.converter.SimpleXMLConverter;

public class Calvetra {
    public static final String DEFAULT_USER_AGENT = "Streamer Android Core";
    public static final String CALVETRA_TV = "http://api-tv.example/";
    public static final String CALVETRA_UZ = "http://api-uz.example/";
    private static final String LOG_TAG = "Streamer Core";

    private static RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;

    /**
     * Empty until init or setServers runs. With no servers, communicate clears the endpoint
     * instead of probing.
     */
    private static String[] apiServers = new String[0];

    private static CalvetraHttpClient httpClient;
    /**
     * Volatile so that a service built on one thread is seen by others. getService builds it on
     * first use if initService has not run.
     */
    private static volatile CalvetraService service;
    private static final CalvetraEndpoint endpoint = new CalvetraEndpoint();
    private static final Object lock = new Object();

    public static CalvetraService getService() {
        if (service == null) {
            initService();
        }
        return service;
    }

    /**
     * Date fields are parsed through DateFormatTransform, which is registered on the matcher. The
     * client wraps the httpClient set by init, so init must come first.
     */
    public static void initService() {
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(Date.class, DateFormatTransform.class);
        Serializer serializer = new Persister(matcher);
        // The false argument makes parsing non-strict, so unknown XML elements are ignored.
        SimpleXMLConverter converter = new SimpleXMLConverter(serializer, false);

        ApacheClient client = new ApacheClient(httpClient);
        RestAdapter adapter = new RestAdapter.Builder()
                .setConverter(converter)
                .setEndpoint(endpoint)
                .setClient(client)
                .setLogLevel(logLevel)
                .build();
        service = adapter.create(CalvetraService.class);
    }

    private Calvetra() {

    }

    public static CalvetraEndpoint getEndpoint() {
        return endpoint;
    }

    public static void init(Context context) {
        init(context, DEFAULT_USER_AGENT);
    }

    public static void init(Context context, String userAgent) {
        String country = Utils.getUserCountry(context);
        init(context, userAgent, country);
    }

    public static void init(Context context, String userAgent, String country) {
        if (logLevel.log()) {
            Log.d(LOG_TAG, "init (countryCode: " + country + ")");
        }

        // The match ignores case and looks for "uz" anywhere in the string. "UZ" orders the
        // servers as [UZ, TV], while null or "de" gives [TV, UZ].
        if (country != null && country.toLowerCase().contains("uz")) {
            apiServers = new String[]{CALVETRA_UZ, CALVETRA_TV};
        } else {
            apiServers = new String[]{CALVETRA_TV, CALVETRA_UZ};
        }

        httpClient = CalvetraHttpClient.newInstance(context, userAgent);
    }

    public static void setServers(String[] servers) {
        apiServers = servers == null ? new String[0] : servers;
    }

    public static String[] getServers() {
        return apiServers;
    }

    public static void communicate() {
        if (logLevel.log()) {
            Log.d(LOG_TAG, "communicate");
        }

        communicate(false);
    }

    /**
     * A second caller waiting on the lock finds the endpoint already filled and skips the probe
     * unless force is set. Errors are printed, not thrown.
     */
    public static void communicate(boolean force) {
        synchronized (lock) {
            if (logLevel.log()) {
                Log.d(LOG_TAG, "communicate (synchronized)");
            }

            if (endpoint.isEmpty() || force) {
                try {
                    communicate(apiServers);
                } catch (RetrofitError error) {
                    error.printStackTrace();
                }
            }
        }
    }

    private static void communicate(String[] servers) throws RetrofitError {
        if (logLevel.log()) {
            Log.d(LOG_TAG, "communicate (servers)");
        }

        if (servers != null && servers.length != 0) {
            // The probe uses its own endpoint and adapter. Using the shared endpoint would make
            // its getUrl call back into communicate while the URL is still empty.
            CustomEndpoint customEndpoint = new CustomEndpoint();

            RestAdapter adapter = new RestAdapter.Builder()
                    .setConverter(new SimpleXMLConverter(false))
                    .setEndpoint(customEndpoint)
                    .setLogLevel(logLevel)
                    .build();
            CalvetraService calvetraService = adapter.create(CalvetraService.class);

            for (String server : servers) {
                // Pointing the same service at each server in turn avoids building one adapter per
                // server.
                customEndpoint.setUrl(server);
                Communicate communicate;
                try {
                    communicate = calvetraService.communicate();
                } catch (RetrofitError error) {
                    if (logLevel.log()) {
                        error.printStackTrace();
                    }
                    // A server that fails is skipped and the next one is tried.
                    continue;
                }

                // A reply with an empty serverUrl also falls through to the next server.
                if (communicate != null && !TextUtils.isEmpty(communicate.getServerUrl())) {
                    endpoint.setUrl(communicate.getServerUrl());
                    return;
                }
            }

            // No usable reply clears the endpoint, so the next getUrl starts discovery again.
            endpoint.setUrl(null);
        } else {
            endpoint.setUrl(null);
        }
    }

    public static void setLogLevel(RestAdapter.LogLevel logLevel) {
        Calvetra.logLevel = logLevel;
    }

    public static CalvetraHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Clears the cookies stored by the HTTP client. It does nothing if init has never run.
     */
    public static void logout() {
        if (httpClient != null) {
            CookieStore cookieStore = httpClient.getDelegate().getCookieStore();
            if (cookieStore != null) {
                cookieStore.clear();
            }
        }
    }
}
