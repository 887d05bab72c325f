/*
 * Holds one feedback submission and turns it into the JSON body that FeedbackRequest posts.
 * Setters fill the fields, then getJsonObject reads them all at once and adds the shared
 * DeviceModel description, so every field must be set before it is called.
 */
package com.jalvizo.reqests;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequestModel {

    private int rating;
    private String feedback;
    private FeedbackRequest.State state;
    private String writeKey;
    private String userId;
    private String method;
    private Map<String, Object> traits;

    public JSONObject getJsonObject() {

        JSONObject jsonObject = new JSONObject();

        try {
            // A negative rating means none was given, and the key is left out. A rating that was
            // never set stays 0 and is sent as 0.
            if (rating >= 0) {
                jsonObject.put("rating", rating);
            }
            jsonObject.put("feedback", feedback);
            jsonObject.put("writeKey", writeKey);
            jsonObject.put("userId", userId);
            jsonObject.put("method", method);
            jsonObject.put("device", DeviceModel.INSTANCE.toJson());
            jsonObject.put("traits", new JSONObject(traits));
            // Example: rating -1 with DISSMISSED gives no rating key and dismissed true. Rating 7
            // with DISSMISSED gives rating 7 and no dismissed key.
            if (state == FeedbackRequest.State.DISSMISSED && rating < 0) {
                jsonObject.put("dismissed", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getWriteKey() {
        return writeKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getTraits() {
        return traits;
    }

    public void setWriteKey(String writeKey) {
        this.writeKey = writeKey;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setTraits(Map<String, Object> traits) {
        this.traits = traits;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public int getRating() {
        return rating;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setState(FeedbackRequest.State state) {
        this.state = state;
    }
}
