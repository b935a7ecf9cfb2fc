// Stand-in for the Google Maps SDK's MapView: a plain view holding one GoogleMap, drawing it, and turning taps into
// marker/map clicks and drags into camera moves.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;
    private boolean resumed;
    private float lastX, lastY, downX, downY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * The bundle is ignored and there is no onSaveInstanceState, so the camera is not restored
     * after recreation, unlike the SDK's MapView.
     */
    public final void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
            for (OnMapReadyCallback callback : waiting) {
                getMapAsync(callback);
            }
            waiting.clear();
        }
    }

    /** Hands the map to the callback from the main looper once onCreate has made it. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
            return;
        }
        main.post(() -> {
            callback.onMapReady(map);
            map.shown();
        });
    }

    public final void onResume() {
        resumed = true;
    }

    public final void onPause() {
        resumed = false;
    }

    public final void onDestroy() {
        resumed = false;
        if (map != null) {
            map.destroy();
        }
    }

    /**
     * Empty here; the SDK's MapView uses this to free memory.
     */
    public final void onLowMemory() {
    }

    public boolean isResumed() {
        return resumed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null && w > 0 && h > 0) {
            // tiles for what is now in view
            map.fetchVisibleTiles();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null) {
            map.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return false;
        }
        // Only taps and one-finger drags are handled: no pinch or double-tap zoom, fling, rotation
        // or tilt, unlike the SDK's map view.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                    map.scrollBy(lastX - event.getX(), lastY - event.getY());
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    map.click(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }
}
