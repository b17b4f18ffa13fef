/*
 * Wraps one configured DefaultHttpClient and forwards every HttpClient method to it unchanged.
 * newInstance builds that delegate from four settings: a scheme registry with plain HTTP on port
 * 80, a pooling connection manager capped at MAX_CONNECTIONS both in total and per route, a route
 * planner that takes proxies from the default ProxySelector, and the given user agent. getDelegate
 * exposes the underlying client for methods that exist only on DefaultHttpClient.
 */
package com.calvetra.api.client;

import android.content.Context;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * The one HTTP client of the app. It keeps the session cookies in memory, pools connections so
 * several threads can use it, and follows the JVM's proxy settings (http.proxyHost/http.proxyPort).
 */
@SuppressWarnings("deprecation")
public final class CalvetraHttpClient implements HttpClient {

    /**
     * Used as both the total cap and the per-route cap, so with one server up to 20 requests run
     * at once and any further request waits for a pooled connection.
     */
    private static final int MAX_CONNECTIONS = 20;

    private final DefaultHttpClient mDelegate;

    /**
     * Private, so instances come only from newInstance with the pool, proxy and user agent already
     * set.
     */
    private CalvetraHttpClient(DefaultHttpClient delegate) {
        mDelegate = delegate;
    }

    /**
     * Only the http scheme is registered: the app names no https address, and the legacy
     * org.apache.http classes of the Android runtime lack httpclient's SSL socket factory.
     */
    public static CalvetraHttpClient newInstance(Context context, String userAgent) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

        // A pooling manager gives each concurrent thread its own connection from the registry's
        // schemes; a request for any scheme not registered here fails.
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager(registry);
        manager.setMaxTotal(MAX_CONNECTIONS);
        // Setting the per-route limit equal to the total lets a single host use the whole pool
        // instead of the manager's lower default.
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

        DefaultHttpClient client = new DefaultHttpClient(manager);
        // ProxySelectorRoutePlanner asks ProxySelector.getDefault() for each route, so it uses the
        // proxy settings in force at request time and connects directly when the selector returns
        // no proxy.
        client.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
        // Stored in the client's params, so every request sent through this client carries this
        // user agent unless the request overrides it.
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return new CalvetraHttpClient(client);
    }

    /**
     * Returns the same delegate that every forwarding method uses, so changes made on it apply to
     * all requests.
     */
    public DefaultHttpClient getDelegate() {
        return mDelegate;
    }

    @Override
    public HttpParams getParams() {
        return mDelegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return mDelegate.getConnectionManager();
    }

    /**
     * Each execute overload passes its arguments straight through, so results, exceptions and the
     * handler variants' handling of the response entity are exactly DefaultHttpClient's.
     */
    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mDelegate.execute(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return mDelegate.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return mDelegate.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        return mDelegate.execute(target, request, context);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(request, responseHandler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler,
                         HttpContext context) throws IOException, ClientProtocolException {
        return mDelegate.execute(request, responseHandler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        return mDelegate.execute(target, request, responseHandler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
                         HttpContext context) throws IOException, ClientProtocolException {
        return mDelegate.execute(target, request, responseHandler, context);
    }
}
