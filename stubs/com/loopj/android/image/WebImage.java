// Stand-in for the smart-image-view library's web image (com.loopj.android.image), with the static calls of the
// app's fork: images fetched over HTTP and kept in a WebImageCache until their expiry.
// Fork calls -> here: g_2.a(ctx,url,b1,b2) -> isCached(ctx,url,includeExpired,memoryOnly); g_2.a(url,expires,ctx) ->
// load(url,expiresAt,ctx); g_2.c(ctx) -> closeCache(ctx); g_2.b(ctx) -> openCache(ctx).
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class WebImage {

    private static WebImageCache cache;

    public static synchronized WebImageCache openCache(Context context) {
        if (cache == null) {
            cache = new WebImageCache(context, "images", 10 * 1024 * 1024, true);
        }
        return cache;
    }

    public static synchronized void closeCache(Context context) {
        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    public static boolean isCached(Context context, String url, boolean includeExpired, boolean memoryOnly) {
        return url != null && openCache(context).contains(url, includeExpired, memoryOnly);
    }

    /** The image: cached while fresh, else fetched and kept until expiresAt (a day when not above 0). */
    public static Bitmap getBitmap(Context context, String url, long expiresAt) throws IOException {
        WebImageCache c = openCache(context);
        byte[] data = c.get(url);
        if (data == null) {
            data = WebImageCache.download(url, null);
            c.put(url, data, expiresAt > 0 ? expiresAt : System.currentTimeMillis() + WebImageCache.DEFAULT_EXPIRY);
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static BitmapDrawable load(String url, long expiresAt, Context context) {
        try {
            Bitmap bitmap = getBitmap(context, url, expiresAt);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }
}
