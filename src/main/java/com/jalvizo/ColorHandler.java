/*
 * Derives the dialog's text, bullet and "powered by" colors from the widget's three color strings.
 * Each getter either parses one string or blends two of them through interpolateRGB, always at a
 * factor of 0.4. Nothing is cached, so every call parses the strings again.
 */
package com.jalvizo;

import android.graphics.Color;

import com.jalvizo.reqests.WidgetInfoResponse;

public class ColorHandler {

    WidgetInfoResponse widget;

    ColorHandler(WidgetInfoResponse widget) {
        this.widget = widget;
    }

    /**
     * Blends each RGB channel linearly: factor 0 gives color1 and factor 1 gives color2. Alpha is
     * dropped, because Color.rgb builds an opaque color. For example, red channels 200 and 100 at
     * 0.4 give 200*0.6 + 100*0.4 = 160.
     */
    public static int interpolateRGB(int color1, int color2, float factor) {
        int r1 = Color.red(color1);
        int g1 = Color.green(color1);
        int b1 = Color.blue(color1);
        int r2 = Color.red(color2);
        int g2 = Color.green(color2);
        int b2 = Color.blue(color2);
        // The cast truncates toward zero, so 159.9 becomes 159. The channel stays within 0..255
        // only while factor is within 0..1.
        int newR = (int) (r1 * (1 - factor) + r2 * factor);
        int newG = (int) (g1 * (1 - factor) + g2 * factor);
        int newB = (int) (b1 * (1 - factor) + b2 * factor);
        return Color.rgb(newR, newG, newB);
    }

    /**
     * @return likely/unlikely color - mix of foregroud+background color
     */
    public int getLikelyTextColor() {
        // The result is 60% foreground and 40% background, which is muted text for the scale-end
        // labels.
        return interpolateRGB(Utils.parseColor(widget.foregroundColor), Utils.parseColor(widget.backgroundColor), 0.4f);
    }

    /**
     * @return background color for selected bullets
     */
    public int getBulletSelectedTextColor() {
        return Utils.parseColor(widget.backgroundColor);
    }

    /**
     * @return foreground color for bullet text
     */
    public int getBulletTextColor() {
        return Utils.parseColor(widget.foregroundColor);
    }

    /**
     * @return primary color
     */
    public int getBulletSelectedColor() {
        return Utils.parseColor(widget.primaryColor);
    }

    /**
     * @return text color inside textbox to write
     */
    public int getTextInsideTextBoxColor() {
        return  Utils.parseColor(widget.foregroundColor);
    }

    /**
     * @return color for text 'powered by jalvizo'
     */
    public int getTextPoweredByColor() {
        return interpolateRGB(Utils.parseColor(widget.foregroundColor), Utils.parseColor(widget.backgroundColor), 0.4f);
    }

    public int getBulletColor() {
        // The unselected bullet color is 60% background and 40% primary.
        return interpolateRGB(Utils.parseColor(widget.backgroundColor), Utils.parseColor(widget.primaryColor), 0.4f);
    }
}
