/*
 * Builds the "powered by" line from a string resource. Every character from index 11 to the end is
 * styled bold, colored with the widget's primary color and made a link to WWW_JALVIZO. The leading
 * characters keep the view's own text color, which is the foreground-background blend from
 * ColorHandler.
 */
package com.jalvizo;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.jalvizo.reqests.WidgetInfoResponse;

public class PoweredByInitiator {
    private static final String WWW_JALVIZO = "https://www.jalvizo.com/";

    static void initPowerBy(TextView tvPowerBy, WidgetInfoResponse widget) {
        ColorHandler colorHandler = new ColorHandler(widget);
        String str = tvPowerBy.getContext().getString(R.string.powered_by_satis_meter);
        Spannable sb = Spannable.Factory.getInstance().newSpannable(str);
        ForegroundColorSpan fcs = new ForegroundColorSpan(Utils.parseColor(widget.primaryColor)); // set color
        StyleSpan bss = new StyleSpan(Typeface.BOLD); // set style

        // Tapping the link starts an ACTION_VIEW intent for the site from the tapped view's
        // context.
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WWW_JALVIZO));
                view.getContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The super call applies the default link drawing. Turning underline off
                // afterwards keeps the link color but drops the underline.
                ds.setUnderlineText(false);
            }
        };


        // All three spans start at offset 11, so the resource text must be at least 11 characters
        // long, and its link part must begin exactly there.
        sb.setSpan(clickable, 11, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(fcs, 11, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // set color
        sb.setSpan(bss, 11, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // set style

        tvPowerBy.setTextColor(colorHandler.getTextPoweredByColor());
        tvPowerBy.setText(sb);

        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpan, so the
        // link would never open.
        tvPowerBy.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
