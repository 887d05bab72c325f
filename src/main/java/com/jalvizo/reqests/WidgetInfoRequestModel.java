/*
 * Builds the JSON body for the widget request. The caller sets the write key, user id, method and
 * traits, then getJsonObject copies them next to the shared DeviceModel description.
 */
package com.jalvizo.reqests;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetInfoRequestModel {
    private String writeKey;
    private String userId;
    private String method;
    private Map<String, Object> traits;

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("writeKey", writeKey);
            jsonObject.put("userId", userId);
            jsonObject.put("method", method);
            // The same singleton device object is sent with every request.
            jsonObject.put("device", DeviceModel.INSTANCE.toJson());
            jsonObject.put("traits", new JSONObject(traits));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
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
}
