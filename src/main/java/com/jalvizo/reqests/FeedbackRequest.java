/*
 * Sends one feedback response as a JSON POST. execute wraps its arguments in an anonymous
 * PostMethod. Its postData hook fills a FeedbackRequestModel, its postHeaders hook marks both the
 * body and the expected reply as JSON, and the request is then started against the responses
 * endpoint. The model is built inside postData, so its fields come from the final parameters
 * captured when execute was called.
 */
package com.jalvizo.reqests;

import com.jalvizo.reqests.base.PostMethod;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackRequest {

    public void execute(final int rating,
                        final String feedback,
                        final String writeKey,
                        final String userId,
                        final Map<String, Object> traits,
                        final State state) {

        PostMethod postMethod = new PostMethod() {

            @Override
            public JSONObject postData() {
                FeedbackRequestModel feedbackRequestModel = new FeedbackRequestModel();
                feedbackRequestModel.setRating(rating);
                feedbackRequestModel.setFeedback(feedback);
                feedbackRequestModel.setWriteKey(writeKey);
                feedbackRequestModel.setUserId(userId);
                // Always "Mobile"; the caller cannot choose the method tag.
                feedbackRequestModel.setMethod("Mobile");
                feedbackRequestModel.setTraits(traits);
                feedbackRequestModel.setState(state);
                return feedbackRequestModel.getJsonObject();
            }

            @Override
            public void postHeaders(HttpURLConnection urlConnection) {
                urlConnection.setRequestProperty("Content-Type",
                        "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
            }
        };


        postMethod.setListener(new PostMethod.Listener() {
            @Override
            public void onResult(String json, int postStatus) {

            }
        });

        postMethod.execute(new String[]{"https://app.jalvizo.com/api/responses"});
    }

    /**
     * Outcome passed as state. In the body only DISSMISSED has an effect, and only together with a
     * negative rating (see FeedbackRequestModel).
     */
    public enum State {
        SUCCESS, DISSMISSED, ERROR
    }

}
