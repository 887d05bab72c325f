/*
 * Starts each request on a new AsyncRequestTask; the one-argument form runs it with no callback.
 */
package com.jalvizo.reqests.base;

import android.support.annotation.Nullable;

public class HttpRequestExecutor implements RequestExecutor {

    @Override
    public <T> void executeRequest(Request request) {
        executeRequest(request, null);
    }

    @Override
    public void executeRequest(Request request, @Nullable Callback callback) {
        new AsyncRequestTask(request, callback).execute();
    }
}
