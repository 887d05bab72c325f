/*
 * Robolectric unit tests for rules the dialog and the requests depend on: ColorHandler's blend,
 * which fields FeedbackRequestModel puts in its JSON, what WidgetInfoResponse.parse requires, and
 * the tablet threshold in Utils.
 */
package com.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.jalvizo.reqests.FeedbackRequest;
import com.jalvizo.reqests.FeedbackRequestModel;
import com.jalvizo.reqests.WidgetInfoResponse;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules that the dialog and the requests rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void interpolateRGBBlendsEachChannelTruncatesAndDropsAlpha() {
        // Red is 201 + (100 − 201) × 0.5 = 150.5, cut to 150, and green is 0 + 100 × 0.5 = 50. The
        // first colour's alpha of 16 is not carried over, and the result is opaque.
        assertEquals(Color.rgb(150, 50, 0),
                ColorHandler.interpolateRGB(Color.argb(16, 201, 0, 0), Color.rgb(100, 100, 0), 0.5f));
    }

    @Test
    public void feedbackSendsARatingFromZeroAndDismissedOnlyWithoutOne() {
        // Rating 0 is still sent, and with a rating present, even the DISSMISSED state adds no
        // dismissed flag.
        JSONObject zero = feedback(0, FeedbackRequest.State.DISSMISSED);
        assertTrue(zero.has("rating"));
        assertFalse(zero.has("dismissed"));
        // Rating -1 sends no rating. With state SUCCESS there is no dismissed flag, and with no
        // text set there is no feedback either.
        JSONObject none = feedback(-1, FeedbackRequest.State.SUCCESS);
        assertFalse(none.has("rating"));
        assertFalse(none.has("dismissed"));
        assertFalse(none.has("feedback"));
    }

    private static JSONObject feedback(int rating, FeedbackRequest.State state) {
        FeedbackRequestModel model = new FeedbackRequestModel();
        model.setRating(rating);
        model.setState(state);
        model.setTraits(new HashMap<String, Object>());
        return model.getJsonObject();
    }

    @Test
    public void parseNeedsAWidgetAndATranslationAndHidesWithoutVisible() throws Exception {
        // Both a reply with no widget and a widget with no translation throw NullPointerException.
        assertThrows(NullPointerException.class, () -> WidgetInfoResponse.parse(new JSONObject("{}")));
        assertThrows(NullPointerException.class,
                () -> WidgetInfoResponse.parse(new JSONObject("{\"widget\": {\"visible\": true}}")));
        // With a translation but no visible key, the widget parses as hidden.
        assertFalse(WidgetInfoResponse.parse(new JSONObject("{\"widget\": {\"translation\": {}}}")).visible);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aLargeScreenIsATablet() {
        // sw600dp sits exactly on the threshold, so this passes only because isTablet compares
        // with >=.
        assertTrue(Utils.isTablet(RuntimeEnvironment.getApplication()));
    }
}
