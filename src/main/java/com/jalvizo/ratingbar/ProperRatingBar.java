/*
 * Builds an 11-tick horizontal rating row in code and repaints every tick from its fields after
 * each change. The constructor makes each tick a square TextView with its own oval
 * GradientDrawable and gives each a click handler that first sets the rating and then tells the
 * listener. It adds the ticks with equal weight. Every setter stores its value and calls redraw.
 * redraw casts children 0 to 10 to TextView with a GradientDrawable background, so the row must
 * hold only these ticks, in this order.
 */
package com.jalvizo.ratingbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of 11 round ticks for the scores 0 to 10. The rating is the picked tick's place counted
 * from 1 (tick "0" is rating 1), and 0 while none is picked. The picked tick and those before it
 * are drawn in the selected colours.
 */
public class ProperRatingBar extends LinearLayout {

    /**
     * This must match the number of children the constructor adds, because redraw reads getChildAt
     * over the same range.
     */
    private static final int TICKS = 11;

    /**
     * A value of 0 means no tick is picked, and 1 to 11 is the picked tick's index plus one.
     * setRating does not check the range: 12 or more paints every tick as picked, and a negative
     * value paints none.
     */
    private int rating;
    private boolean numbersShown = true;
    /**
     * These are the defaults until a setter runs. setCustomTextNormalColor and
     * setCustomTextSelectedColor change these two bullet fills, not any text. The number colours
     * go to the digits.
     */
    private int normalColor = Color.LTGRAY;
    private int selectedColor = Color.DKGRAY;
    private int numberColor = Color.BLACK;
    private int numberSelectedColor = Color.WHITE;
    private RatingListener listener;

    public ProperRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The margin is 2dp in pixels, cut to an int, and it is applied on all four sides of every
        // tick.
        int margin = (int) (2 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < TICKS; i++) {
            // This is captured per iteration, so the tick at index 0, labelled "0", sets rating 1,
            // and the tick at index 10 sets rating 11.
            final int tickRating = i + 1;
            // Measuring with the width spec in both directions makes each tick square, so the OVAL
            // background draws as a circle.
            TextView tick = new TextView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // As high as it is wide, so the bullet is round.
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
            GradientDrawable bullet = new GradientDrawable();
            bullet.setShape(GradientDrawable.OVAL);
            tick.setBackground(bullet);
            tick.setGravity(Gravity.CENTER);
            tick.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The rating is set before the listener is called, so getRating() inside
                    // onRatePicked already returns the new value. A tap on the tick that is
                    // already picked sets the same rating and still calls the listener.
                    setRating(tickRating);
                    if (listener != null) {
                        listener.onRatePicked(ProperRatingBar.this);
                    }
                }
            });
            // A width of 0 with weight 1 splits the row's width equally among the 11 ticks, and
            // the height then follows that width through onMeasure.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(margin, margin, margin, margin);
            addView(tick, params);
        }
        // This paints the starting state before any setter runs: nothing picked, numbers shown,
        // default colours.
        redraw();
    }

    public int getRating() {
        return rating;
    }

    /**
     * Does not call the listener.
     */
    public void setRating(int rating) {
        this.rating = rating;
        redraw();
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }

    public void setCustomTextNormalColor(int color) {
        normalColor = color;
        redraw();
    }

    public void setCustomTextSelectedColor(int color) {
        selectedColor = color;
        redraw();
    }

    public void setSymbolicTickNumberColor(int color) {
        numberColor = color;
        redraw();
    }

    public void setSymbolicTickNumberSelectedColor(int color) {
        numberSelectedColor = color;
        redraw();
    }

    public void showNumbers() {
        numbersShown = true;
        redraw();
    }

    public void hideNumbers() {
        numbersShown = false;
        redraw();
    }

    /**
     * Every call repaints all ticks, so the order in which the setters are called does not matter.
     */
    private void redraw() {
        for (int i = 0; i < TICKS; i++) {
            TextView tick = (TextView) getChildAt(i);
            // Indexes below the rating count as picked. With rating 8, indexes 0 to 7 (labels "0"
            // to "7") take the selected fill and number colour, and 8 to 10 take the normal ones.
            // Each tick owns its GradientDrawable, so setColor changes only that tick.
            boolean picked = i < rating;
            ((GradientDrawable) tick.getBackground()).setColor(picked ? selectedColor : normalColor);
            tick.setTextColor(picked ? numberSelectedColor : numberColor);
            // The label is the index, so the labels run from 0 to 10 while the rating runs from 1
            // to 11. Hiding the numbers only blanks the text and keeps the ticks clickable.
            tick.setText(numbersShown ? String.valueOf(i) : "");
        }
    }
}
