/*
 * Robolectric tests that drive the library from the outside against the local HTTP server of
 * JalviZoApiStub. setUp registers three projects and points the JVM-wide jalvizo.api property at
 * that server, which PostMethod.getRoute swaps into its routes. It also moves AsyncTasks onto one
 * background thread. Each test goes through identify or open, which wait in settle for the network
 * work and for what it posts to the main looper. The test then checks the started intent, the
 * built JalviZoActivity, and the bodies and headers the server recorded. Tests that point the
 * property elsewhere set it back before calling the library again.
 */
package com.jalvizo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvizo.ratingbar.ProperRatingBar;
import com.jalvizo.reqests.WidgetInfoResponse;
import com.jalvizo.reqests.base.HttpRequestExecutor;
import com.jalvizo.reqests.base.Request;
import com.jalvizo.reqests.base.RequestExecutor;
import com.jalvizo.stub.JalviZoApiStub;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The library as an app and its user run it: a host activity calls JalviZo.identify, the
 * stand-in API answers, and the JalviZoActivity that identify started is built and tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class JalviZoTest {

    /**
     * These are the paths the server keys its recorded bodies and headers by, as used with
     * received and lastHeaders.
     */
    private static final String WIDGET = "/api/widget";
    private static final String RESPONSES = "/api/responses";

    /**
     * It has a single thread, so the empty task in settle runs only after every request queued
     * before it has finished.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private JalviZoApiStub api;
    private Activity host;
    /**
     * Sent with identify; tests compare it with the intent's traits extra and with the plan_id 100
     * in the posted bodies.
     */
    private HashMap<String, Object> traits;

    @Before
    public void setUp() throws Exception {
        api = new JalviZoApiStub();
        // write-key shows numbers and the powered-by link and has a service name. plain-key hides
        // both and has an empty name. broken-key's background "#FFF00" has five hex digits, so
        // Color.parseColor throws IllegalArgumentException.
        api.addProject("write-key", settings("#3F51B5", "#FFFFFF", "Acme", true));
        api.addProject("plain-key", settings("#3F51B5", "#FFFFFF", "", false));
        api.addProject("broken-key", settings("#3F51B5", "#FFF00", "Acme", true));
        // A system property outlives the test, so each setUp sets it to this run's server, whose
        // port is new every time.
        System.setProperty("jalvizo.api", api.origin());
        // The requests' AsyncTasks run on this thread, so that a test can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // identify is called with this activity, and shadowOf(host) later reads the activities it
        // was asked to start.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        traits = new HashMap<>();
        traits.put("plan_id", 100);
    }

    @After
    public void tearDown() {
        api.stop();
        background.shutdownNow();
    }

    /**
     * Builds the settings the server returns under "widget". shown drives both showNumbers and
     * showPoweredBy. HOW_LIKELY holds a %s that the dialog fills with serviceName, as
     * theDialogShowsTheWidget checks.
     */
    private static JSONObject settings(String primary, String background, String serviceName,
                                       boolean shown) throws JSONException {
        return new JSONObject().put("language", "en").put("primaryColor", primary)
                .put("backgroundColor", background).put("foregroundColor", "#212121")
                .put("serviceName", serviceName).put("showNumbers", shown).put("showPoweredBy", shown)
                .put("surveyDelay", "0")
                .put("translation", new JSONObject().put("HOW_LIKELY", "Would you recommend %s?")
                        .put("HOW_LIKELY_US", "Would you recommend us?").put("UNLIKELY", "Not likely")
                        .put("LIKELY", "Very likely").put("FOLLOWUP", "Why?")
                        .put("SUBMIT", "Send").put("THANKS", "Thank you!"));
    }

    /** Waits for the requests started so far, then runs what they posted to the main thread. */
    private void settle() throws Exception {
        // The timeout turns a request that never ends into a TimeoutException instead of a stuck
        // test.
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Then it runs what the finished requests posted to the main looper, such as starting the
        // dialog activity.
        shadowOf(getMainLooper()).idle();
    }

    private Intent identify(String writeKey, String userId) throws Exception {
        JalviZo.identify(host, writeKey, userId, traits);
        settle();
        // This returns null when identify started nothing. Each call removes the intent it
        // returns, so a second read sees only later starts.
        return shadowOf(host).getNextStartedActivity();
    }

    private ActivityController<JalviZoActivity> open(String writeKey) throws Exception {
        // The dialog is built from the intent identify really produced, so it carries the widget,
        // the keys and the traits. If identify opened nothing, there is no intent to build from.
        return Robolectric.buildActivity(JalviZoActivity.class, identify(writeKey, "user-1")).setup();
    }

    private static ProperRatingBar bar(Activity dialog) {
        return (ProperRatingBar) dialog.findViewById(R.id.upperRatingBar);
    }

    private static String text(Activity dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int color(View tick) {
        // Reads a tick's bullet fill, which ProperRatingBar.redraw sets through setColor.
        return ((GradientDrawable) tick.getBackground()).getColor().getDefaultColor();
    }

    private List<JSONObject> responses() throws Exception {
        // It settles first, because the response is posted from the background thread after the
        // user's action.
        settle();
        return api.received(RESPONSES);
    }

    @Test
    public void identifyOpensTheDialogWithTheWidget() throws Exception {
        // Beyond the intent's extras, this test checks the widget request the library sent:
        // method, device, traits and Content-Type.
        Intent intent = identify("write-key", "user-1");

        assertEquals(JalviZoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("write-key", intent.getStringExtra("writeKey"));
        assertEquals("user-1", intent.getStringExtra("userId"));
        assertEquals(traits, intent.getSerializableExtra("traits"));
        assertEquals("Acme", ((WidgetInfoResponse) intent.getSerializableExtra("widget")).serviceName);
        JSONObject sent = api.received(WIDGET).get(0);
        assertEquals("Mobile", sent.getString("method"));
        assertEquals("android", sent.getJSONObject("device").getString("os"));
        // The type is "phone" because Robolectric's default screen is 320dp wide, under the 600dp
        // that RulesTest treats as a tablet.
        assertEquals("phone", sent.getJSONObject("device").getString("type"));
        assertEquals(100, sent.getJSONObject("traits").getInt("plan_id"));
        assertEquals("application/json", api.lastHeaders(WIDGET).getFirst("Content-Type"));
    }

    @Test
    public void identifyOpensNothingForMistakesAndDropsACallWhileOnePends() throws Exception {
        // A null writeKey throws at once, before any request is made.
        assertThrows(IllegalArgumentException.class, () -> JalviZo.identify(host, null, "user-1", traits));
        // The server answers 404 for a key it does not know, and identify then opens nothing.
        assertNull(identify("unknown-key", "user-1"));
        // With the origin pointing at a port that refuses the connection, the request fails and
        // nothing opens.
        System.setProperty("jalvizo.api", "http://127.0.0.1:1");
        assertNull(identify("write-key", "user-1"));
        System.setProperty("jalvizo.api", api.origin());
        // Clear on a dialog with no rating posts a response for user-1, and the server then marks
        // write-key with user-1 as answered.
        open("write-key").get().findViewById(R.id.buttonClear).performClick();
        settle();
        // The user has answered: the widget comes back hidden.
        assertNull(identify("write-key", "user-1"));

        // The two calls are made without settling in between. The second, for user-3, is dropped
        // because user-2's call is still pending, and user-2's null traits reach the intent as an
        // empty map.
        JalviZo.identify(host, "write-key", "user-2", null);
        JalviZo.identify(host, "write-key", "user-3", traits);
        settle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals("user-2", intent.getStringExtra("userId"));
        assertEquals(new HashMap<String, Object>(), intent.getSerializableExtra("traits"));
        // Only the single user-2 activity was started.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void theDialogShowsTheWidget() throws Exception {
        Activity dialog = open("write-key").get();
        // Because serviceName is "Acme", the %s in HOW_LIKELY reads "Acme".
        assertEquals("Would you recommend Acme?", text(dialog, R.id.text_rating_question));
        assertEquals("Not likely", text(dialog, R.id.text_unlikely));
        assertEquals("Very likely", text(dialog, R.id.text_likely));
        assertEquals("Why?", text(dialog, R.id.text_follow_up));
        assertEquals("Send", text(dialog, R.id.buttonSubmit));
        assertEquals("Thank you!", text(dialog, R.id.text_thanks));
        // backgroundColor fills the container. foregroundColor, parsed with alpha FF, colours the
        // question text and the feedback cursor.
        assertEquals(Color.WHITE, ((ColorDrawable) dialog.findViewById(R.id.container_view).getBackground()).getColor());
        assertEquals(0xFF212121, ((TextView) dialog.findViewById(R.id.text_rating_question)).getCurrentTextColor());
        EditText feedback = (EditText) dialog.findViewById(R.id.feedback);
        assertEquals(0xFF212121, ((GradientDrawable) feedback.getTextCursorDrawable()).getColor().getDefaultColor());
        // With showNumbers true, the first tick reads "0".
        assertEquals("0", ((TextView) bar(dialog).getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ahrefJalviZo).getVisibility());

        Activity plain = open("plain-key").get();
        // An empty serviceName switches the question to HOW_LIKELY_US.
        assertEquals("Would you recommend us?", text(plain, R.id.text_rating_question));
        // With showNumbers and showPoweredBy false, the ticks are blank and the link is INVISIBLE,
        // which keeps its space in the layout.
        assertEquals("", ((TextView) bar(plain).getChildAt(0)).getText().toString());
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.ahrefJalviZo).getVisibility());

        // A malformed colour closes the dialog and posts an ERROR, which carries neither a rating
        // nor "dismissed".
        Activity broken = open("broken-key").get();
        // The dialog is already finishing straight after setup, because the broken colour failed
        // while the widget was being applied.
        assertTrue(broken.isFinishing());
        List<JSONObject> responses = responses();
        // Exactly one response was posted: the error one for this dialog.
        assertEquals(1, responses.size());
        assertEquals("broken-key", responses.get(0).getString("writeKey"));
        assertFalse(responses.get(0).has("rating"));
        assertFalse(responses.get(0).has("dismissed"));
    }

    @Test
    public void aTapOnATickPicksItAndOpensTheFeedback() throws Exception {
        Activity dialog = open("write-key").get();
        ProperRatingBar bar = bar(dialog);
        // Index 7 is labelled "7" and gives the bar rating 8, its index plus one.
        bar.getChildAt(7).performClick();

        assertEquals(8, bar.getRating());
        int primary = Color.parseColor("#3F51B5");
        // Ticks 0 to 7 take primaryColor, and tick 8 onward takes a 0.4 blend from the white
        // background toward primary, computed as RulesTest shows.
        assertEquals(primary, color(bar.getChildAt(0)));
        assertEquals(primary, color(bar.getChildAt(7)));
        assertEquals(ColorHandler.interpolateRGB(Color.WHITE, primary, 0.4f), color(bar.getChildAt(8)));
        // The picked tick's number is white, and the unpicked ones take the foreground colour.
        assertEquals(Color.WHITE, ((TextView) bar.getChildAt(7)).getCurrentTextColor());
        assertEquals(0xFF212121, ((TextView) bar.getChildAt(8)).getCurrentTextColor());
        // Once a tick is picked, the scale labels go away and the feedback sector appears.
        assertEquals(View.GONE, dialog.findViewById(R.id.text_likely).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.text_unlikely).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.feedbackSector).getVisibility());

        EditText feedback = (EditText) dialog.findViewById(R.id.feedback);
        // The focus and the keyboard come only after a delay, and 500 ms of looper time is enough
        // for both.
        assertFalse(feedback.hasFocus());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(feedback.hasFocus());
        assertTrue(shadowOf((InputMethodManager) dialog.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());
    }

    @Test
    public void submitThanksThenPostsTheAnswer() throws Exception {
        Activity dialog = open("write-key").get();
        // Index 9 sets the bar's rating to 10, but the posted rating is 9: the response carries
        // the tick's label, which is the bar rating minus one.
        bar(dialog).getChildAt(9).performClick();
        ((EditText) dialog.findViewById(R.id.feedback)).setText("Great");
        dialog.findViewById(R.id.buttonSubmit).performClick();
        // The second Submit tap must not post again; the count at the end expects one response.
        dialog.findViewById(R.id.buttonSubmit).performClick();

        // The thanks show at once, and the dialog finishes only after some looper time, which 2 s
        // covers.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.thankSector).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ratingSector).getVisibility());
        assertFalse(dialog.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog.isFinishing());

        JSONObject response = responses().get(0);
        assertEquals(9, response.getInt("rating"));
        assertEquals("Great", response.getString("feedback"));
        assertEquals("write-key", response.getString("writeKey"));
        assertEquals("user-1", response.getString("userId"));
        assertEquals("Mobile", response.getString("method"));
        assertEquals("phone", response.getJSONObject("device").getString("type"));
        assertEquals(100, response.getJSONObject("traits").getInt("plan_id"));
        // A rated answer carries no dismissed flag.
        assertFalse(response.has("dismissed"));
        assertEquals("application/json", api.lastHeaders(RESPONSES).getFirst("Accept"));
        assertEquals(1, api.received(RESPONSES).size());
    }

    @Test
    public void closeOrATapOutsideDismisses() throws Exception {
        Activity unrated = open("write-key").get();
        // Tapping root_view before any rating finishes the dialog at once and posts dismissed true
        // with no rating.
        unrated.findViewById(R.id.root_view).performClick();
        assertTrue(unrated.isFinishing());
        JSONObject response = responses().get(0);
        assertTrue(response.getBoolean("dismissed"));
        assertFalse(response.has("rating"));

        Activity rated = open("plain-key").get();
        bar(rated).getChildAt(3).performClick();
        // This lets the delayed focus and keyboard arrive first, so the next check proves that
        // Clear hides the keyboard.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        rated.findViewById(R.id.buttonClear).performClick();
        assertFalse(shadowOf((InputMethodManager) rated.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());
        assertTrue(rated.isFinishing());
        response = responses().get(1);
        // Tick index 3 is posted as rating 3, and because a rating is present there is no
        // dismissed flag.
        assertEquals(3, response.getInt("rating"));
        assertFalse(response.has("dismissed"));

        // A tap outside while the thanks show ends the dialog once.
        Activity thanked = Robolectric.buildActivity(JalviZoActivity.class,
                identify("write-key", "user-2")).setup().get();
        // user-2 is used because user-1 already answered write-key above, so identify would open
        // nothing for user-1.
        bar(thanked).getChildAt(7).performClick();
        thanked.findViewById(R.id.buttonSubmit).performClick();
        thanked.findViewById(R.id.root_view).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // There are three responses in all, one from each dialog, so the tap outside during the
        // thanks posted nothing extra.
        assertEquals(3, responses().size());
    }

    @Test
    public void recreateKeepsTheRatingAndTheFeedback() throws Exception {
        ActivityController<JalviZoActivity> controller = open("write-key");
        bar(controller.get()).getChildAt(4).performClick();
        ((EditText) controller.get().findViewById(R.id.feedback)).setText("So so");
        // recreate destroys the activity and builds it again from saved state; the rating, the
        // text and the open feedback sector must survive.
        controller.recreate();

        Activity dialog = controller.get();
        // Index 4 gives rating 5.
        assertEquals(5, bar(dialog).getRating());
        assertEquals("So so", text(dialog, R.id.feedback));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.feedbackSector).getVisibility());
    }

    @Test
    public void poweredByLinksToTheSite() throws Exception {
        Activity dialog = open("write-key").get();
        TextView poweredBy = (TextView) dialog.findViewById(R.id.ahrefJalviZo);
        Spanned text = (Spanned) poweredBy.getText();
        assertEquals("Powered by JalviZo", text.toString());
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // "Powered by " has 11 characters, so the bold, colour and click spans all cover
        // "JalviZo", from 11 to 18.
        assertEquals(11, text.getSpanStart(bold));
        assertEquals(Color.parseColor("#3F51B5"),
                text.getSpans(11, 18, ForegroundColorSpan.class)[0].getForegroundColor());

        // The span is called directly; the test expects it to start a VIEW intent for the site.
        text.getSpans(11, 18, ClickableSpan.class)[0].onClick(poweredBy);
        Intent site = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.jalvizo.com/", site.getDataString());
    }

    /**
     * A bare Request not built on PostMethod, so its route is used as given. Its Content-Type is
     * unusual enough to recognise on the server.
     */
    private static Request request(final String route, String writeKey) {
        final Map<String, Object> body = new HashMap<>();
        body.put("writeKey", writeKey);
        body.put("userId", "user-9");
        return new Request() {
            @Override
            public String getRoute() {
                return route;
            }

            @Override
            public Map<String, String> postHeaders() {
                return Collections.singletonMap("Content-Type", "text/x-test");
            }

            @Override
            public JSONObject postData() {
                // The body holds only writeKey and userId, which is enough for the server to find
                // the project and record the post.
                return new JSONObject(body);
            }
        };
    }

    private static class Reply implements RequestExecutor.Callback {
        JSONObject result;
        /**
         * A value of -1 shows that call never came.
         */
        int statusCode = -1;
        Exception failure;

        @Override
        public void call(JSONObject result, int statusCode) {
            this.result = result;
            this.statusCode = statusCode;
        }

        @Override
        public void onFail(Exception e) {
            failure = e;
        }
    }

    @Test
    public void theExecutorPostsAndHandsOnTheReply() throws Exception {
        Reply known = new Reply();
        Reply unknown = new Reply();
        Reply garbled = new Reply();
        // A second server on a free port answers 200 with a body that is not JSON, to drive the
        // executor into onFail.
        HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbage.createContext("/", exchange -> {
            // The declared length 8 is the byte count of "not json".
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("not json".getBytes());
            exchange.close();
        });
        garbage.start();

        new HttpRequestExecutor().executeRequest(request(api.origin() + WIDGET, "write-key"), known);
        new HttpRequestExecutor().executeRequest(request(api.origin() + WIDGET, "unknown-key"), unknown);
        new HttpRequestExecutor().executeRequest(request("http://127.0.0.1:" + garbage.getAddress().getPort(), "write-key"), garbled);
        // The one-argument form still sends; the server's record of user-9 proves it.
        new HttpRequestExecutor().executeRequest(request(api.origin() + RESPONSES, "write-key"));
        settle();

        assertEquals(200, known.statusCode);
        assertTrue(known.result.getJSONObject("widget").getBoolean("visible"));
        // The request's own Content-Type reached the server unchanged.
        assertEquals("text/x-test", api.lastHeaders(WIDGET).getFirst("Content-Type"));
        // A 404 arrives through call with a null result, not through onFail.
        assertEquals(404, unknown.statusCode);
        assertNull(unknown.result);
        // An unparseable 200 body ends in onFail with a JSONException.
        assertTrue(garbled.failure instanceof JSONException);
        assertEquals("user-9", api.received(RESPONSES).get(0).getString("userId"));

        // An unparseable widget reply opens nothing, and the next identify works again.
        System.setProperty("jalvizo.api", "http://127.0.0.1:" + garbage.getAddress().getPort());
        assertNull(identify("write-key", "user-1"));
        garbage.stop(0);
        System.setProperty("jalvizo.api", api.origin());
        // A failed identify leaves nothing pending, so it does not cause the next call to be
        // dropped the way a pending one did for user-3.
        assertNotNull(identify("write-key", "user-1"));
    }
}
