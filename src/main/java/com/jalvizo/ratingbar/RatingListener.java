/*
 * Callback that ProperRatingBar calls after a user's tap has set its rating.
 */
package com.jalvizo.ratingbar;

public interface RatingListener {

    /**
     * Called when the user taps a tick; ratingBar.getRating() is already the new rating.
     */
    void onRatePicked(ProperRatingBar ratingBar);
}
