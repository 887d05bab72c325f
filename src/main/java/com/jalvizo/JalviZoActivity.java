/*
 * Shows the rating dialog using the extras written by JalviZo.showRatingDialog, then sets its
 * texts, visibility and colors from the widget. Picking a rating reveals the feedback sector.
 * Submit shows a thanks sector, which closes with SUCCESS after two seconds. The close button or a
 * tap on the root view closes with DISSMISSED. Any exception during setup closes with ERROR. Every
 * exit goes through finishApp, which sends one FeedbackRequest holding the rating, the typed text
 * and the user identity, and then finishes.
 */
package com.jalvizo;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvizo.ratingbar.ProperRatingBar;
import com.jalvizo.ratingbar.RatingListener;
import com.jalvizo.reqests.FeedbackRequest;
import com.jalvizo.reqests.WidgetInfoResponse;

import java.util.HashMap;

public class JalviZoActivity extends AppCompatActivity {

    /**
     * These bundle keys are used only between onSaveInstanceState and onRestoreInstanceState in
     * this activity.
     */
    private static final String RATING_KEY = "RATING_KEY";
    private static final String FEEDBACK_KEY = "FEEDBACK_KEY";

    private View rootView;

    private TextView textLeft;
    private TextView textRight;
    private EditText editText;
    private TextView tvPowerBy;
    private Button submit;
    private ProperRatingBar upperRatingBar;

    private LinearLayout ratingSector;
    private LinearLayout feedbackSector;
    private LinearLayout thankSector;
    private TextView textThanks;

    private WidgetInfoResponse widget;

    private String writeKey;
    private String userId;
    private HashMap<String, Object> traits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedbeack_dialog_layout);

        // The order matters: setupViews reads both the widget loaded by setupExtras and the fields
        // filled by findViews. Any failure, such as a missing extra or a failed cast, is logged
        // and ends the dialog with an ERROR report.
        try {
            setupExtras();
            findViews();
            setupViews();
        } catch (Exception exception) {
            Log.e("JalviZo", "", exception);
            finishApp(FeedbackRequest.State.ERROR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putInt(RATING_KEY, upperRatingBar.getRating());
        // The rating and the typed text are saved so that a recreated dialog can return to the
        // same step.
        savedInstanceState.putString(FEEDBACK_KEY, editText.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        upperRatingBar.setRating(savedInstanceState.getInt(RATING_KEY));
        // Clearing first means the field ends up holding only the saved text, not text joined to
        // whatever was already there.
        editText.setText("");
        editText.append(savedInstanceState.getString(FEEDBACK_KEY));
        // A nonzero rating means one was picked before recreation, so the feedback sector is shown
        // again.
        if(upperRatingBar.getRating() != 0){
            showInput();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Passing 0 for both animations turns off the transition for this activity.
        overridePendingTransition(0, 0);
    }

    private void setupExtras() {
        // Keys must match those written by JalviZo.showRatingDialog.
        widget = (WidgetInfoResponse) getIntent().getExtras().get("widget");
        writeKey = getIntent().getExtras().getString("writeKey");
        userId = getIntent().getExtras().getString("userId");
        // The unchecked cast relies on JalviZo putting the traits in as a HashMap.
        traits = (HashMap<String, Object>) getIntent().getExtras().getSerializable("traits");
    }


    private void findViews() {
        textLeft = findViewById(R.id.text_unlikely);
        textRight = findViewById(R.id.text_likely);
        editText = findViewById(R.id.feedback);
        tvPowerBy = findViewById(R.id.ahrefJalviZo);
        upperRatingBar = findViewById(R.id.upperRatingBar);
        feedbackSector = findViewById(R.id.feedbackSector);
        ratingSector = findViewById(R.id.ratingSector);
        thankSector = findViewById(R.id.thankSector);
        submit = findViewById(R.id.buttonSubmit);
        rootView = findViewById(R.id.root_view);
        textThanks = findViewById(R.id.text_thanks);
    }

    private void setupViews() {

        // This must run before setupColors, which casts this background to a StateListDrawable and
        // recolors its first child.
        editText.setBackgroundResource(R.drawable.border_edit_text);

        // Each pick calls showInput, so picking again also posts another delayed focus request.
        upperRatingBar.setListener(new RatingListener() {
            @Override
            public void onRatePicked(ProperRatingBar ratingBar) {
                showInput();
            }
        });

        findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardHandler.hideKeyboard(editText);
                finishApp(FeedbackRequest.State.DISSMISSED);
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThank();
            }
        });

        // A tap on the root view counts as a dismissal, just like the close button.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishApp(FeedbackRequest.State.DISSMISSED);
            }
        });

        // These three calls read widget fields directly, so a widget missing its translation or
        // color strings throws here and leads to the ERROR exit.
        setupVisibility(widget);
        setupTexts(widget);
        setupColors(widget);
        PoweredByInitiator.initPowerBy(tvPowerBy, widget);
    }

    private void showInput() {
        textLeft.setVisibility(View.GONE);
        textRight.setVisibility(View.GONE);
        feedbackSector.setVisibility(View.VISIBLE);
        // Focus and the keyboard are requested 500 ms after the feedback sector becomes visible,
        // not straight away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                KeyboardHandler.showKeyboard(editText);
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setupVisibility(WidgetInfoResponse widget) {
        if (widget.showPoweredBy) {
            tvPowerBy.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the label's layout space, unlike GONE, so the dialog's height stays
            // the same either way.
            tvPowerBy.setVisibility(View.INVISIBLE);
        }
        if (widget.showNumbers) {
            upperRatingBar.showNumbers();
        } else {
            upperRatingBar.hideNumbers();
        }
    }


    private void setupColors(WidgetInfoResponse widget) {
        ColorHandler colorHandler = new ColorHandler(widget);
        findViewById(R.id.container_view).setBackgroundColor(Utils.parseColor(widget.backgroundColor));
        findViewById(R.id.helped_view2).setBackgroundColor(Utils.parseColor(widget.backgroundColor));

        ((TextView) findViewById(R.id.text_rating_question)).setTextColor(Utils.parseColor(widget.foregroundColor));
        ((TextView) findViewById(R.id.text_follow_up)).setTextColor(Utils.parseColor(widget.foregroundColor));

        ViewCompat.setBackgroundTintList(submit, ColorStateList.valueOf(Utils.parseColor(widget.primaryColor)));
        // A selected bullet uses the primary color with text in the background color. An
        // unselected bullet uses the background-primary blend with text in the foreground color.
        upperRatingBar.setCustomTextSelectedColor(colorHandler.getBulletSelectedColor());


        upperRatingBar.setSymbolicTickNumberColor(colorHandler.getBulletTextColor());
        upperRatingBar.setSymbolicTickNumberSelectedColor(colorHandler.getBulletSelectedTextColor());
        upperRatingBar.setCustomTextNormalColor(colorHandler.getBulletColor());

        ((TextView) findViewById(R.id.text_likely)).setTextColor(colorHandler.getLikelyTextColor());
        ((TextView) findViewById(R.id.text_unlikely)).setTextColor(colorHandler.getLikelyTextColor());

        // This reaches the first state drawable of border_edit_text and gives it a 3-pixel stroke
        // in the primary color. It assumes the resource is a selector whose first item is a shape.
        StateListDrawable drawable = (StateListDrawable) editText.getBackground();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        Drawable[] drawableItems = dcs.getChildren();
        GradientDrawable gradientDrawableChecked = (GradientDrawable) drawableItems[0];
        gradientDrawableChecked.setStroke(3, Utils.parseColor(widget.primaryColor));

        editText.setTextColor(colorHandler.getTextInsideTextBoxColor());
        // The cursor gets the same color as the typed text.
        Utils.setCursorDrawableColor(editText,colorHandler.getTextInsideTextBoxColor());

        submit.setTextColor(Utils.parseColor(widget.backgroundColor));

        textThanks.setTextColor(Utils.parseColor(widget.foregroundColor));
    }

    /**
     * HOW_LIKELY is used as a format string with serviceName substituted. When serviceName is null
     * or empty, the fixed HOW_LIKELY_US text is shown instead.
     */
    private void setupTexts(WidgetInfoResponse widget) {
        // Texts setup
        if (TextUtils.isEmpty(widget.serviceName)) {
            ((TextView) findViewById(R.id.text_rating_question)).setText(widget.translation.HOW_LIKELY_US);
        } else {
            ((TextView) findViewById(R.id.text_rating_question)).setText(String.format(widget.translation.HOW_LIKELY, widget.serviceName));
        }
        ((TextView) findViewById(R.id.text_likely)).setText(widget.translation.LIKELY);
        ((TextView) findViewById(R.id.text_unlikely)).setText(widget.translation.UNLIKELY);
        ((TextView) findViewById(R.id.text_follow_up)).setText(widget.translation.FOLLOWUP);
        submit.setText(widget.translation.SUBMIT);
        textThanks.setText(widget.translation.THANKS);
    }


    /**
     * Both earlier sectors are hidden, so only the thanks text stays on screen until the delayed
     * close.
     */
    private void showThank() {
        ratingSector.setVisibility(View.GONE);
        feedbackSector.setVisibility(View.GONE);
        thankSector.setVisibility(View.VISIBLE);

        // The delayed close reports SUCCESS. If the user has already dismissed the dialog,
        // isFinishing makes this call a no-op.
        thankSector.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishApp(FeedbackRequest.State.SUCCESS);
            }
        }, 2000);
    }


    private void finishApp(FeedbackRequest.State state) {
        // Only the first exit sends a request; a second tap or the thanks' delayed call is dropped.
        if (isFinishing()) {
            return;
        }
        String feedback = editText.getText().toString();
        // The rating is shifted down by one before sending, so 10 is sent as 9 and 0 as -1. The
        // typed text is sent for every exit state, not only for SUCCESS.
        new FeedbackRequest().execute(upperRatingBar.getRating() - 1, feedback, writeKey, userId, traits, state);
        finish();
    }

}
