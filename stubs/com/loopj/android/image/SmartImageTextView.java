// Stand-in for the app's fork of smart-image-view: a TextView that shows a web image beside its text (the fork's
// e_2). Fork call -> here: a(ctx,url,fallback,loading,position) -> setImageUrl(url,fallback,loading,position).
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageTextView extends TextView {

    private static final ExecutorService threadPool = Executors.newFixedThreadPool(2);

    private SmartImageTask currentTask;

    public SmartImageTextView(Context context) {
        super(context);
    }

    public SmartImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** position of the image: 0 left, 1 top, 2 right, 3 bottom. */
    public void setImageUrl(String url, final Integer fallbackResource, Integer loadingResource, final int position) {
        if (loadingResource != null) {
            setImage(getResources().getDrawable(loadingResource), position);
        }
        if (currentTask != null) {
            currentTask.cancel();
        }
        currentTask = new SmartImageTask(getContext(), url, 0, new SmartImageTask.OnCompleteListener() {
            @Override
            public void onComplete(Bitmap bitmap) {
                if (bitmap != null) {
                    setImage(new BitmapDrawable(getResources(), bitmap), position);
                } else if (fallbackResource != null) {
                    setImage(getResources().getDrawable(fallbackResource), position);
                }
            }
        });
        threadPool.execute(currentTask);
    }

    private void setImage(Drawable d, int position) {
        Drawable[] ds = new Drawable[4];
        ds[Math.max(0, Math.min(3, position))] = d;
        setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], ds[2], ds[3]);
    }
}
