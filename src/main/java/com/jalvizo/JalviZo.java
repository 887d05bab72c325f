package com.jalvizo;

import android.content.Context;
import android.content.Intent;

import com.jalvizo.reqests.WidgetInfoRequest;
import com.jalvizo.reqests.WidgetInfoResponse;

import java.util.HashMap;

public final class JalviZo {

    public static boolean isTablet;
    private static boolean isPreparing;
    private Context context;
    private String writeKey;
    private String userId;
    private HashMap<String, Object> traits;

    /**
     * Identify user inside your app. If some conditions are fullfilled jalvizo dialog will be shown
     * @param context should be activity context (not application)
     * @param writeKey is unique for your project
     * @param userId is unique for logged user
     * @param traits user attributes keyed by name, e.g. "plan_id":100
     */
    public static void identify(final Context context, final String writeKey, String userId, HashMap<String, Object> traits) {
        if (context == null) throw new IllegalArgumentException("Context is null");
        if (writeKey == null) throw new IllegalArgumentException("writeKey is null");
        if (userId == null) throw new IllegalArgumentException("userId is null");
        // A null traits becomes an empty map, so the request and the intent extra always get a
        // map.
        if (traits == null) traits = new HashMap<>();

        final JalviZo jalviZo = new JalviZo();
        // A static value, overwritten on every identify call.
        isTablet = Utils.isTablet(context);

        jalviZo.writeKey = writeKey;
        jalviZo.userId = userId;
        jalviZo.traits = traits;
        jalviZo.context = context;

        // Static flag, so only one widget request runs at a time across all calls. Calls made
        // while a request is pending are dropped, not queued.
        if (!isPreparing) {
            isPreparing = true;
            new WidgetInfoRequest().execute(writeKey, userId, traits, new WidgetInfoRequest.WidgetInfoListener() {
                @Override
                public void onWidgetInfoResult(WidgetInfoResponse widget) {
                    isPreparing = false;
                    // A null widget or a hidden widget shows nothing.
                    if (widget != null && widget.visible) {
                        jalviZo.showRatingDialog(widget);
                    }
                }
            });
        }
    }

    /**
     * Extra keys must match those read in JalviZoActivity.setupExtras. No
     * FLAG_ACTIVITY_NEW_TASK is set, hence the activity-context requirement.
     */
    private void showRatingDialog(WidgetInfoResponse widget) {
        Intent intent = new Intent(context, JalviZoActivity.class);
        intent.putExtra("widget", widget);
        intent.putExtra("writeKey", writeKey);
        intent.putExtra("userId", userId);
        intent.putExtra("traits", traits);

        context.startActivity(intent);
    }
}
