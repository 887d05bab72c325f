/*
 * Asks the server for the widget's settings. execute posts writeKey, userId, traits and the device
 * description as JSON to the widget endpoint. It then parses the reply into a WidgetInfoResponse
 * and hands it to the optional listener. The body is built in the postData hook from the final
 * parameters captured at call time.
 */
package com.jalvizo.reqests;

import android.util.Log;

import com.jalvizo.reqests.base.PostMethod;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class WidgetInfoRequest {
    /**
     * Callback for the outcome of one execute call; a null argument means the reply could not be
     * parsed.
     */
    public interface WidgetInfoListener {
        void onWidgetInfoResult(WidgetInfoResponse info);
    }

    public void execute(final String writeKey,
                        final String userId,
                        final Map<String, Object> traits,
                        final WidgetInfoListener listener) {
        PostMethod postMethod = new PostMethod() {

            @Override
            public JSONObject postData() {
                WidgetInfoRequestModel widgetInfoRequestModel = new WidgetInfoRequestModel();
                widgetInfoRequestModel.setWriteKey(writeKey);
                widgetInfoRequestModel.setUserId(userId);
                widgetInfoRequestModel.setMethod("Mobile");
                widgetInfoRequestModel.setTraits(traits);

                return widgetInfoRequestModel.getJsonObject();
            }

            @Override
            public void postHeaders(HttpURLConnection urlConnection) {
                urlConnection.setRequestProperty("Content-Type",
                        "application/json");
            }
        };

        postMethod.setListener(new PostMethod.Listener() {
            @Override
            public void onResult(String json, int statusCode) {
                // The reply is judged by its body alone, and statusCode is not read. Any
                // exception, such as invalid JSON or a reply with no widget object, leaves this
                // null.
                WidgetInfoResponse widgetInfoResponse = null;
                try {
                    widgetInfoResponse = WidgetInfoResponse.parse(new JSONObject(json));
                } catch (Exception e) {
                    Log.e("JalviZo", "Unable to get JalviZo widget info", e);
                } finally {
                    // The listener is notified even on failure, with a null result
                    if (listener != null) {
                        listener.onWidgetInfoResult(widgetInfoResponse);
                    }
                }
            }
        });
        postMethod.execute(new String[]{"https://app.jalvizo.com/api/widget"});
    }
}
