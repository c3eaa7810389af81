/*
 * Downloads each requested image on a small thread pool shared by all loaders, stores the file in
 * an images folder in the app cache, decodes it at a reduced size and posts the bitmap back to the
 * main thread. targets records the last URL asked for each view, so a result is shown only if the
 * view still wants it. Downloads go through a temporary file that is renamed into place once
 * complete.
 */
package com.garrotor.amreader.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images over HTTP into ImageViews, keeping the downloaded files in the cache folder and
 * scaling them down to about requiredSize pixels.
 */
public class ImageLoader {
    /**
     * Static, so at most two downloads run at once across all instances.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let views be garbage-collected; the map is synchronized because callers write it
     * while posted runnables read it.
     */
    private final Map<ImageView, String> targets = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final File cacheDir;
    private final int requiredSize;

    public ImageLoader(Context context, int requiredSize) {
        this.cacheDir = new File(context.getCacheDir(), "images");
        this.cacheDir.mkdirs();
        this.requiredSize = requiredSize;
    }

    /** With useCache false the file is fetched again even when a copy is cached. */
    public void displayImage(final String url, final ImageView view, final boolean useCache) {
        // Recording the URL first, with a null one stored as empty, stops an older pending load
        // for this view from being shown.
        targets.put(view, url == null ? "" : url);
        if (url == null || url.isEmpty()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url, useCache);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view reused for another image meanwhile keeps the newer one.
                        if (bitmap != null && url.equals(targets.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap loadBitmap(String url, boolean useCache) {
        File file = new File(cacheDir, Integer.toHexString(url.hashCode()));
        try {
            // With useCache false the download replaces an existing copy.
            if (!useCache || !file.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(60000);
                // Written under another name and renamed only after a complete copy, so an
                // interrupted download does not leave a truncated file under the cache name.
                File part = new File(cacheDir, file.getName() + ".part");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                    connection.disconnect();
                }
                part.renameTo(file);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Halves the size while the result stays at least requiredSize: 1600x1200 with
            // requiredSize 300 gives 2, then 4 (400 is at least 300), then stops (200 is below
            // 300), decoding about 400x300. A requiredSize of 0 or less turns scaling off.
            while (requiredSize > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= requiredSize) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (Exception e) {
            e.printStackTrace();
            // A null result leaves the view's current image in place.
            return null;
        }
    }
}
