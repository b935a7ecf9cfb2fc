// Stand-in for the web/disk cache of the smart-image-view library (com.loopj.android.image), as the app's fork uses
// it: an HTTP GET whose bytes are kept in a file cache (one file per key, with its expiry and fetch time) under the
// app's cache dir, trimmed to a byte budget, plus a small shared memory cache.
// Fork calls -> here: new f_2(ctx,name,max,mem) -> new WebImageCache(...); a() -> close(); a(key,url,client,expires,
// alpha,ctx) -> fetch(...); static d() -> clearMemory().
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebImageCache {

    public static final long DEFAULT_EXPIRY = 24L * 60 * 60 * 1000;

    private static final int MEMORY_BYTES = 4 * 1024 * 1024;

    private static final Map<String, Entry> memory = new LinkedHashMap<String, Entry>(16, 0.75f, true);

    private static int memoryBytes;

    private static int connectTimeout = 15000, readTimeout = 10000;

    static final class Entry {
        final byte[] data;
        final long expiresAt;
        final long fetchedAt;

        Entry(byte[] data, long expiresAt, long fetchedAt) {
            this.data = data;
            this.expiresAt = expiresAt;
            this.fetchedAt = fetchedAt;
        }

        boolean fresh(long now) {
            return expiresAt <= 0 || expiresAt > now;
        }
    }

    private final File dir;
    private final long maxBytes;
    private final boolean memoryCache;
    private final String name;

    public WebImageCache(Context context, String name, int maxBytes, boolean memoryCache) {
        this.name = name;
        this.dir = new File(context.getCacheDir(), "web_cache_" + name);
        this.maxBytes = maxBytes;
        this.memoryCache = memoryCache;
        dir.mkdirs();
    }

    /** The cached entry for the key, fresh or not; null when none. */
    Entry read(String key) {
        String mkey = name + "/" + key;
        synchronized (memory) {
            Entry e = memory.get(mkey);
            if (e != null) {
                return e;
            }
        }
        File f = file(key);
        if (!f.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            long expiresAt = in.readLong();
            long fetchedAt = in.readLong();
            byte[] data = new byte[(int) (f.length() - 16)];
            in.readFully(data);
            Entry e = new Entry(data, expiresAt, fetchedAt);
            remember(mkey, e);
            return e;
        } catch (IOException e) {
            f.delete();
            return null;
        }
    }

    public boolean contains(String key, boolean includeExpired, boolean memoryOnly) {
        Entry e;
        if (memoryOnly) {
            synchronized (memory) {
                e = memory.get(name + "/" + key);
            }
        } else {
            e = read(key);
        }
        return e != null && (includeExpired || e.fresh(System.currentTimeMillis()));
    }

    /** The fresh cached bytes for the key, or null. */
    public byte[] get(String key) {
        Entry e = read(key);
        return e != null && e.fresh(System.currentTimeMillis()) ? e.data : null;
    }

    public void put(String key, byte[] data, long expiresAt) throws IOException {
        long now = System.currentTimeMillis();
        Entry e = new Entry(data, expiresAt, now);
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file(key)))) {
            out.writeLong(expiresAt);
            out.writeLong(now);
            out.write(data);
        }
        remember(name + "/" + key, e);
        trim();
    }

    /**
     * The bytes for the key: from the cache while fresh, else fetched from url and kept until expiresAt. An alpha
     * between 1 and 99 (percent) is applied to the image. Returns {bytes, url, fromCache, fetchedAtMillis}.
     */
    public Object[] fetch(String cacheKey, String url, String clientInfo, long expiresAt, int alpha, Context context)
            throws IOException {
        Entry e = read(cacheKey);
        boolean fromCache = e != null && e.fresh(System.currentTimeMillis());
        if (!fromCache) {
            byte[] data = download(url, clientInfo);
            put(cacheKey, data, expiresAt);
            e = read(cacheKey);
        }
        byte[] data = e.data;
        if (alpha > 0 && alpha < 100) {
            data = withAlpha(data, alpha);
        }
        return new Object[] { data, url, fromCache, e.fetchedAt };
    }

    /** Forgets this cache's memory entries; the files stay. */
    public void close() {
        synchronized (memory) {
            java.util.Iterator<Map.Entry<String, Entry>> it = memory.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Entry> me = it.next();
                if (me.getKey().startsWith(name + "/")) {
                    memoryBytes -= me.getValue().data.length;
                    it.remove();
                }
            }
        }
    }

    public void clear() {
        close();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public static void clearMemory() {
        synchronized (memory) {
            memory.clear();
            memoryBytes = 0;
        }
    }

    public static void setTimeouts(int connectMillis, int readMillis) {
        connectTimeout = connectMillis;
        readTimeout = readMillis;
    }

    static byte[] download(String url, String userAgent) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        if (userAgent != null) {
            c.setRequestProperty("User-Agent", userAgent);
        }
        try {
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    private static byte[] withAlpha(byte[] data, int alpha) {
        Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (src == null) {
            return data;
        }
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAlpha(alpha * 255 / 100);
        new Canvas(dst).drawBitmap(src, 0, 0, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dst.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void remember(String mkey, Entry e) {
        if (!memoryCache || e.data.length > MEMORY_BYTES / 4) {
            return;
        }
        synchronized (memory) {
            Entry old = memory.put(mkey, e);
            memoryBytes += e.data.length - (old == null ? 0 : old.data.length);
            java.util.Iterator<Map.Entry<String, Entry>> it = memory.entrySet().iterator();
            while (memoryBytes > MEMORY_BYTES && it.hasNext()) {
                memoryBytes -= it.next().getValue().data.length;
                it.remove();
            }
        }
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= maxBytes) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length - 1 && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File file(String key) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return new File(dir, sb.toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            return new File(dir, Integer.toHexString(key.hashCode()));
        }
    }
}
