/*
 * Sends a Request either with no callback or with a Callback that gets call for any reply,
 * including a 404, and onFail for an exception such as an unparseable body.
 */
package com.jalvizo.reqests.base;

import org.json.JSONObject;

public interface RequestExecutor {

    <T> void executeRequest(Request request);

    void executeRequest(Request request, Callback callback);

    interface Callback {

        /**
         * result is null for a non-200 or empty reply; statusCode is 0 when no reply came.
         */
        void call(JSONObject result, int statusCode);

        void onFail(Exception e);
    }
}
