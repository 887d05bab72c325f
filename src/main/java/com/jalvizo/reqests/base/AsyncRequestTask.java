/*
 * Sends a request as an HTTP POST on a background thread and hands the parsed JSON reply to a
 * callback on the main thread. doInBackground builds the connection from the request's route,
 * headers and body, stores the status code in statusPost and returns the body text. onPostExecute
 * then parses that text and reports it together with the status.
 */
package com.jalvizo.reqests.base;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

class AsyncRequestTask extends AsyncTask<Void, Void, String> {

    /**
     * Written on the background thread and read in onPostExecute; it stays 0 if the request fails
     * before a response code arrives, so the callback then gets a null reply with status 0.
     */
    private int statusPost;
    private Request request;
    private RequestExecutor.Callback callback;

    AsyncRequestTask(Request request, RequestExecutor.Callback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return executeRequest();
    }

    @Override
    protected void onPostExecute(String result) {
        onRequestCompleted(result);
    }

    private void onRequestCompleted(String result) {
        try {
            JSONObject res = null;
            // An empty result from a failed or non-200 request becomes a null JSONObject instead
            // of a parse error, so the callback still runs.
            if (result != null && !result.isEmpty()) {
                res = new JSONObject(result);
            }
            if (callback != null) {
                callback.call(res, statusPost);
            }
        } catch (Exception e) {
            // Reached both for a body that is not valid JSON and for an exception thrown inside
            // callback.call.
            Log.e("JalviZo", "RequestCompleted", e);
            if (callback != null) {
                callback.onFail(e);
            }
        }
    }

    private String executeRequest() {
        String result = "";
        try {
            URL url = new URL(request.getRoute());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            Map<String, String> headers = request.postHeaders();

            for (String s : headers.keySet()) {
                urlConnection.setRequestProperty(s, headers.get(s));
                Log.i("JalviZo", "Header: " + s + " : " + headers.get(s));
            }

            // Zero selects the default chunk length, so the body streams without a known
            // Content-Length.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            urlConnection.setRequestMethod("POST");
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(request.postData().toString().getBytes());
            wr.flush();
            wr.close();

            urlConnection.connect();
            statusPost = urlConnection.getResponseCode();

            // Non-200 responses yield an empty body; the status code is still reported to the callback
            if (statusPost != 200) {
                return result;
            }

            result = readStream(urlConnection.getInputStream());
        } catch (Exception e) {
            // Any failure leaves result as the empty string, which onRequestCompleted turns into a
            // null reply.
            Log.e("JalviZo", "Request execution failed", e);
        }
        return result;
    }

    private String readStream(InputStream in) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            br = new BufferedReader(new InputStreamReader(in));
            // readLine drops line terminators, so the joined body has no newlines; JSON whitespace
            // between tokens is optional.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
