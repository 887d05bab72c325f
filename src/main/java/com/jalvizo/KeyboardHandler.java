/*
 * Shows or hides the soft keyboard for an EditText, using the InputMethodManager from the field's
 * own context.
 */
package com.jalvizo;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardHandler {

    static void hideKeyboard(EditText tv) {
        InputMethodManager mgr = (InputMethodManager) tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding is keyed to the field's window token, so the field does not need to have focus.
        mgr.hideSoftInputFromWindow(tv.getWindowToken(), 0);
    }

    static void showKeyboard(EditText tv) {
        InputMethodManager mgr = (InputMethodManager) tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(tv, 0);
    }


}
