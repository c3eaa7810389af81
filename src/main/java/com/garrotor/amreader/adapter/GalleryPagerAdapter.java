/*
 * Serves a gallery of story images, one ImageView per page, each filled asynchronously by
 * loadImage. An image is stored in a cache folder under the last path part of its URL. When the
 * file is absent it is downloaded on a background thread, decoded there, and set on the view
 * through the UI thread. Once released, the adapter reports zero pages for good.
 */
package com.garrotor.amreader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrotor.amreader.model.StoryElement;
import com.garrotor.amreader.network.DownloadUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * PopupGallery's pages: one image each, read from cacheDir, fetched into it first when missing.
 */
public class GalleryPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<StoryElement> images;
    private final String cacheDir;
    private boolean released;

    public GalleryPagerAdapter(Context context, ArrayList<StoryElement> images, String cacheDir) {
        this.context = context;
        this.images = images;
        this.cacheDir = cacheDir;
    }

    @Override
    public int getCount() {
        // Reporting zero after release, together with notifyDataSetChanged, makes the pager drop
        // every page it holds.
        return released ? 0 : images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(image);
        loadImage(image, cacheDir, images.get(position).getUrl());
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Stops showing pages; the gallery builds a new adapter for its next list. */
    public void release() {
        released = true;
        notifyDataSetChanged();
    }

    /** Shows folder/<url's file name> in the view, downloading the url there first when the file is missing. */
    static void loadImage(final ImageView view, final String folder, final String url) {
        if (url == null || url.length() == 0) return;
        // The file name is everything after the last slash: a URL ending in /img/photo.jpg is
        // stored as photo.jpg, so two URLs with the same last part share one file.
        final File file = new File(folder, url.substring(url.lastIndexOf('/') + 1));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only URLs starting with http are fetched; for any other URL the file must
                // already be on disk, or decoding returns null and the view stays empty.
                if (!file.isFile() && url.startsWith("http")) {
                    DownloadUtils.downloadFile(folder, file.getName(), url);
                }
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    // Views may only be touched on the UI thread, so the decoded bitmap is handed
                    // back through post.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }
}
