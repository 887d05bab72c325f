/*
 * Small static helpers for the library's views: colour parsing, deciding phone or tablet from the
 * screen's smallest width, and tinting an EditText cursor on API 29 and later.
 */
package com.jalvizo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;

final class Utils {

    private Utils() {
    }

    /**
     * Reads "#RRGGBB" or "#AARRGGBB". A malformed colour throws IllegalArgumentException.
     */
    static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * A large screen, 600dp and up on its smallest side, counts as a tablet.
     */
    static boolean isTablet(Context context) {
        // The comparison is >=, so a smallest width of exactly 600dp already counts as a tablet
        // (RulesTest checks this with the sw600dp qualifier), while 599dp does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Replaces the text cursor with a 2dp bar of that colour. The cursor drawable can only be set
     * from API 29 on; older versions keep the theme's cursor.
     */
    static void setCursorDrawableColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            // The width is 2 times the density, cut to an int: a density of 2.75 gives 5.5, so the
            // bar is 5px wide. The height is left at 0.
            cursor.setSize((int) (2 * editText.getResources().getDisplayMetrics().density), 0);
            editText.setTextCursorDrawable(cursor);
        }
    }
}
