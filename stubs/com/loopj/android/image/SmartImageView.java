// Stand-in for the smart-image-view library's SmartImageView (com.loopj.android.image): an ImageView that shows a
// loading image, loads the web image through SmartImageTask and shows it, or the fallback image on failure.
// Fork calls -> here: a(ctx,url) -> setImageUrl(url); a(ctx,url,fallback,loading,cacheTime,listener) ->
// setImageUrl(url,fallback,loading,cacheTime,listener).
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {

    private static ExecutorService threadPool = Executors.newFixedThreadPool(4);

    private SmartImageTask currentTask;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null, null, 0, null);
    }

    /** cacheTime: how long the image stays cached (ms); a day when not above 0. */
    public void setImageUrl(String url, final Integer fallbackResource, Integer loadingResource, long cacheTime,
            final SmartImageTask.OnCompleteListener completeListener) {
        if (loadingResource != null) {
            setImageResource(loadingResource);
        }
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        if (url == null) {
            if (fallbackResource != null) {
                setImageResource(fallbackResource);
            }
            return;
        }
        long expiresAt = System.currentTimeMillis() + (cacheTime > 0 ? cacheTime : WebImageCache.DEFAULT_EXPIRY);
        currentTask = new SmartImageTask(getContext(), url, expiresAt, new SmartImageTask.OnCompleteListener() {
            @Override
            public void onComplete(Bitmap bitmap) {
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                } else if (fallbackResource != null) {
                    setImageResource(fallbackResource);
                }
                if (completeListener != null) {
                    completeListener.onComplete(bitmap);
                }
            }
        });
        threadPool.execute(currentTask);
    }

    public static void cancelAllTasks() {
        threadPool.shutdownNow();
        threadPool = Executors.newFixedThreadPool(4);
    }
}
