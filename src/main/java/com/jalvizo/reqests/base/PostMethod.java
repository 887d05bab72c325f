/*
 * Base class for POST requests that a subclass describes through its header setup on a connection
 * and its postData body. execute stores the first route and hands this object to a new
 * HttpRequestExecutor, which reads the route and headers through the Request methods. Both
 * executor callbacks go through answer, whose answered flag lets the listener hear at most once.
 * getRoute swaps the origin for the jalvizo.api system property whenever that property is set.
 * postHeaders() collects the subclass's headers by running them against a connection that only
 * records them.
 */
package com.jalvizo.reqests.base;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Request that a subclass describes by its body and the headers it sets on a connection, run by
 * HttpRequestExecutor. The listener hears exactly once per execute: the reply's JSON, or null.
 */
public abstract class PostMethod implements Request {

    /**
     * The system property that, when set (e.g. http://127.0.0.1:8080), replaces the origin of
     * every route.
     */
    public static final String API_PROPERTY = "jalvizo.api";

    /**
     * execute sets this, and getRoute reads it, so getRoute called before execute works on null.
     */
    private String route;
    private Listener listener;
    /**
     * This is set before the listener runs, so an onFail that follows an exception thrown by the
     * listener finds it already true.
     */
    private boolean answered;

    public interface Listener {
        /**
         * json is null when the reply was empty, not 200, unparseable or never came.
         */
        void onResult(String json, int statusCode);
    }

    public abstract void postHeaders(HttpURLConnection urlConnection);

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void execute(String[] routes) {
        // Only the first entry is used. An empty array throws ArrayIndexOutOfBoundsException
        // before any request starts.
        route = routes[0];
        new HttpRequestExecutor().executeRequest(this, new RequestExecutor.Callback() {
            @Override
            public void call(JSONObject result, int statusCode) {
                // A parsed reply reaches the listener as its JSON string. A null result, for
                // example on a 404, stays null and keeps its status code.
                answer(result == null ? null : result.toString(), statusCode);
            }

            @Override
            public void onFail(Exception e) {
                // Any failure, such as an unparseable body or no connection, reaches the listener
                // as null with status 0.
                answer(null, 0);
            }
        });
    }

    private void answer(String json, int statusCode) {
        // onFail also follows a listener that threw; the listener has then heard already.
        if (!answered && listener != null) {
            answered = true;
            listener.onResult(json, statusCode);
        }
    }

    @Override
    public String getRoute() {
        String api = System.getProperty(API_PROPERTY);
        return api == null ? route : route.replaceFirst("^https?://[^/]+", api);
    }

    /**
     * The headers that the subclass sets on a connection, which only records them.
     */
    @Override
    public Map<String, String> postHeaders() {
        // The LinkedHashMap keeps the order in which the subclass set the headers. A key that is
        // set twice keeps its last value.
        final Map<String, String> headers = new LinkedHashMap<>();
        // This connection has a null URL and records only setRequestProperty. connect and
        // disconnect do nothing, so collecting the headers opens no network connection.
        postHeaders(new HttpURLConnection(null) {
            @Override
            public void setRequestProperty(String key, String value) {
                headers.put(key, value);
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        });
        return headers;
    }
}
