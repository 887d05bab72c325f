/*
 * Maps the server's widget settings reply to a plain object. parse descends into the reply's
 * widget object, copies each display setting into public fields, and hands the nested translation
 * object to Translation.parse. Both classes are Serializable, so a parsed response can be
 * serialized as a whole.
 */
package com.jalvizo.reqests;

import java.io.Serializable;

import org.json.JSONObject;

public class WidgetInfoResponse implements Serializable {

    public boolean visible;
    public String language;
    public String color;
    public String primaryColor;
    public String backgroundColor;
    public String foregroundColor;
    public String colorCode;
    public String serviceName;
    public String position;
    public boolean showNumbers;
    public boolean showPoweredBy;
    public String surveyDelay;
    public String displayed;
    public Translation translation;

    public static class Translation implements Serializable {
        public String US;
        public String HOW_LIKELY_US;
        public String HOW_LIKELY;
        public String UNLIKELY;
        public String LIKELY;
        public String FOLLOWUP;
        public String DISMISS;
        public String SUBMIT;
        public String THANKS;
        public String FILLED;

        private static Translation parse(JSONObject translationObj) {
            Translation translation = new Translation();
            // optString yields an empty string for an absent key, so missing texts become ""
            // rather than null.
            translation.US = translationObj.optString("US");
            translation.HOW_LIKELY_US = translationObj.optString("HOW_LIKELY_US");
            translation.HOW_LIKELY = translationObj.optString("HOW_LIKELY");
            translation.UNLIKELY = translationObj.optString("UNLIKELY");
            translation.LIKELY = translationObj.optString("LIKELY");
            translation.FOLLOWUP = translationObj.optString("FOLLOWUP");
            translation.DISMISS = translationObj.optString("DISMISS");
            translation.SUBMIT = translationObj.optString("SUBMIT");
            translation.THANKS = translationObj.optString("THANKS");
            translation.FILLED = translationObj.optString("FILLED");
            return translation;
        }
    }

    public static WidgetInfoResponse parse(JSONObject jsonObject) {
        // The parameter is replaced by the inner widget object. If the reply has no widget object,
        // this becomes null and the next line throws; WidgetInfoRequest catches that exception.
        jsonObject = jsonObject.optJSONObject("widget");
        WidgetInfoResponse response = new WidgetInfoResponse();
        // optBoolean gives false for absent keys, so a reply without visible reads as not visible.
        response.visible = jsonObject.optBoolean("visible");
        response.language = jsonObject.optString("language");
        response.color = jsonObject.optString("color");
        response.primaryColor = jsonObject.optString("primaryColor");
        response.backgroundColor = jsonObject.optString("backgroundColor");
        response.foregroundColor = jsonObject.optString("foregroundColor");
        response.colorCode = jsonObject.optString("colorCode");
        response.serviceName = jsonObject.optString("serviceName");
        response.position = jsonObject.optString("position");
        response.showNumbers = jsonObject.optBoolean("showNumbers");
        response.showPoweredBy = jsonObject.optBoolean("showPoweredBy");
        // Kept as a string: optString converts a numeric value to its text, so a delay of 5 is
        // stored as "5".
        response.surveyDelay = jsonObject.optString("surveyDelay");
        response.displayed = jsonObject.optString("displayed");
        // A missing translation object passes null into Translation.parse, which then throws.
        response.translation = Translation.parse(jsonObject.optJSONObject("translation"));
        return response;
    }
}
