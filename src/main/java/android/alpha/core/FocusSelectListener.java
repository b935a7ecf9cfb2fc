/*
 * Focus listener for an EditText that, when the field gains focus, queues a FocusSelectRunnable.
 * That runnable reads the text and manager fields back from this listener, selects all text and
 * shows the soft keyboard.
 */
package android.alpha.core;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class FocusSelectListener implements View.OnFocusChangeListener {
    final EditText text;
    final InputMethodManager manager;

    FocusSelectListener(MapActivity activity, EditText text, InputMethodManager manager) {
        this.text = text;
        this.manager = manager;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Posting defers the selection and keyboard request until the current focus event has
            // been handled on the UI thread.
            text.post(new FocusSelectRunnable(this));
        }
    }
}
