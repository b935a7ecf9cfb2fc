// Stand-in for the smart-image-view library's SmartImageTask (com.loopj.android.image): loads one web image off the
// main thread and hands the bitmap (null on failure) to the main thread.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class SmartImageTask implements Runnable {

    public interface OnCompleteListener {
        void onComplete(Bitmap bitmap);
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String url;
    private final long expiresAt;
    private final OnCompleteListener listener;
    private volatile boolean cancelled;

    public SmartImageTask(Context context, String url, long expiresAt, OnCompleteListener listener) {
        this.context = context;
        this.url = url;
        this.expiresAt = expiresAt;
        this.listener = listener;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            bitmap = WebImage.getBitmap(context, url, expiresAt);
        } catch (Exception e) {
            // handed on as null
        }
        final Bitmap result = bitmap;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && listener != null) {
                    listener.onComplete(result);
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }
}
