/*
 * A CoordinatorLayout behavior that moves its view up by the visible height of a Snackbar, so that
 * the snackbar never covers the view.
 */
package android.alpha.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarShiftBehavior extends CoordinatorLayout.Behavior<View> {
    public SnackbarShiftBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Depends on the snackbar so the view can shift above it
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The view's offset is the snackbar's translation minus its height, capped at 0. A fully
        // shown 48 px bar gives -48, a bar 20 px into its slide gives -28, and a bar 60 px down
        // gives 0, so the view is never pushed down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        // Returning true tells the layout that the child's position changed.
        return true;
    }
}
