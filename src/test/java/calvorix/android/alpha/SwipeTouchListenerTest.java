/*
 * Builds a plain ListView of three strings in an empty activity, attaches SwipeTouchListener to
 * it, and feeds synthetic touch sequences to row 1 to see when onDismissed fires. The callback
 * removes the row from the backing list and notifies the adapter, so the tests assert on that list
 * directly. swipeAllowed is read on each canSwipe call, so a test can start refusing swipes
 * between drags.
 */
package calvorix.android.alpha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.alpha.core.swipe.SwipeTouchListener;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A zone row is removed by a horizontal swipe (SwipeTouchListener on the list). */
@RunWith(RobolectricTestRunner.class)
public class SwipeTouchListenerTest {
    /**
     * Must be a resizable list, because onDismissed removes from it; a bare Arrays.asList would
     * throw UnsupportedOperationException on remove.
     */
    private final List<String> rows = new ArrayList<>(Arrays.asList("home", "work", "gym"));
    private ListView list;
    private boolean swipeAllowed = true;

    @Before
    public void showList() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows);
        list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Lays the list out first, so getChildAt(1) returns a row with a size and position before
        // any touch is sent.
        shadowOf(Looper.getMainLooper()).idle();
        list.setOnTouchListener(new SwipeTouchListener(list, new SwipeTouchListener.SwipeCallback() {
            public boolean canSwipe(int position) {
                return swipeAllowed;
            }

            public void onDismissed(View view, int position) {
                // position indexes the adapter, so removing at it keeps rows and the adapter in
                // step.
                rows.remove(position);
                adapter.notifyDataSetChanged();
            }

            public void onSwipeStateChanged(boolean swiping) {
            }
        }));
    }

    /** Drags row 1 by the given fraction of the list's width, then lets the animations end. */
    private void drag(float fraction) {
        // Always row 1: in the first test, after "work" is removed, row 1 is "gym", which the
        // second drag removes.
        View row = list.getChildAt(1);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // Starts 10 px inside the row's left edge at half its height. dx carries the sign of
        // fraction, so a negative fraction drags left.
        float x = at[0] + 10, y = at[1] + row.getHeight() / 2f, dx = list.getWidth() * fraction;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four equal moves 200 ms apart. For example, with a width of 1000 and a fraction of 0.8,
        // the finger sits at +200, +400, +600 and +800.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Two seconds of main-looper time let the dismiss animation finish, so onDismissed has run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void swipePastHalfTheWidthRemovesTheRow() {
        drag(0.8f);
        assertEquals(Arrays.asList("home", "gym"), rows);
        drag(-0.8f);
        assertEquals(Arrays.asList("home"), rows);
    }

    @Test
    public void shortDragOrRefusedRowKeepsTheRow() {
        // 0.3 of the width is a short drag. The second drag is long but canSwipe refuses it, so
        // neither drag removes a row.
        drag(0.3f);
        swipeAllowed = false;
        drag(0.8f);
        assertEquals(Arrays.asList("home", "work", "gym"), rows);
    }
}
