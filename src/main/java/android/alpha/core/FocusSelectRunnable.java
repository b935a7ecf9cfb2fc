/*
 * Runnable that selects all text in the listener's EditText and asks its InputMethodManager to
 * show the soft keyboard implicitly.
 */
package android.alpha.core;

import android.view.inputmethod.InputMethodManager;

class FocusSelectRunnable implements Runnable {
    final FocusSelectListener listener;

    FocusSelectRunnable(FocusSelectListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        listener.text.selectAll();
        listener.manager.showSoftInput(listener.text, InputMethodManager.SHOW_IMPLICIT);
    }
}
