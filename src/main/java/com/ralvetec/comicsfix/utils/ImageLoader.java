/*
 * DisplayImage records the URL a view wants in a shared weak map and shows a memory hit at once.
 * Otherwise it clears the view and queues a job on a pool shared by all loaders. The job reads the
 * file cache or downloads into it, decodes with a power-of-two sample size, optionally draws a
 * shadow and fills the memory cache. It then posts the bitmap to the main thread, where it is
 * shown only if the view still wants that URL. clearImage removes a view's entry, and that makes a
 * pending load drop its result.
 */
package com.ralvetec.comicsfix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvetec.comicsfix.net.DataGate;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads image URLs into ImageViews off the main thread, through a memory cache and a file cache in
 * .cf/imgCache on external storage. Images are decoded down to about the given size.
 */
public class ImageLoader {

	public interface ImageLoadCallback {
		void onImageLoad(ImageView imageView);
	}

	// The URL each view should show now; a load finishing for an older URL is dropped.
	private static final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Shared by every loader, so at most three loads run at once across the app.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> memoryCache;
	private final File cacheDir;
	private final int size;
	private final boolean shadow;
	private final ImageLoadCallback callback;

	public ImageLoader(Context context, int size) {
		this(context, size, true, true);
	}

	public ImageLoader(Context context, int size, boolean shadow, boolean memoryCache) {
		this(context, size, shadow, memoryCache, null);
	}

	public ImageLoader(Context context, int size, boolean shadow, boolean memoryCache, ImageLoadCallback callback) {
		this.size = size;
		this.shadow = shadow;
		this.callback = callback;
		// Each loader's memory cache is capped at 4 MB of bitmap bytes, as measured by
		// getByteCount.
		this.memoryCache = memoryCache ? new LruCache<String, Bitmap>(4 * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		} : null;
		// Every loader uses the same folder, so clearCache on one loader empties the file cache
		// for all of them.
		cacheDir = new File(new File(Environment.getExternalStorageDirectory(), ".cf"), "imgCache");
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Written before the cache lookup, so a memory hit also supersedes any older load still
		// pending for this view.
		views.put(imageView, url);
		Bitmap cached = memoryCache != null ? memoryCache.get(url) : null;
		if (cached != null) {
			show(imageView, cached);
			return;
		}
		// Clearing first keeps a reused view from showing its previous image while the new one
		// loads.
		imageView.setImageDrawable(null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Skips the work when the view was given another URL, or was cleared, while this
				// job waited in the queue.
				if (!url.equals(views.get(imageView)))
					return;
				final Bitmap bitmap = load(url);
				// Cached even when the view has moved on, so a later request for this URL hits
				// memory.
				if (bitmap != null && memoryCache != null)
					memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, because the view may have been given
						// another URL during the download.
						if (bitmap != null && url.equals(views.get(imageView)))
							show(imageView, bitmap);
					}
				});
			}
		});
	}

	private void show(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		if (callback != null)
			callback.onImageLoad(imageView);
	}

	private Bitmap load(String url) {
		// Cache files are named by the URL's hashCode, so the same URL finds its file again across
		// loaders and runs.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!f.exists()) {
				cacheDir.mkdirs();
				// The download goes through a .part file, so a failure leaves no cache file and
				// the next request tries again.
				if (DataGate.download(url, f) != HttpURLConnection.HTTP_OK)
					return null;
			}
			Bitmap bitmap = decode(f);
			// A file that does not decode is deleted, so the next request downloads it again.
			if (bitmap == null)
				f.delete();
			return shadow ? Utils.drawShadow(bitmap) : bitmap;
		} catch (Throwable e) {
			FsLog.log(e);
			return null;
		}
	}

	/**
	 * Halves the sample size while both sides stay at least the requested size.
	 */
	private Bitmap decode(File f) throws Exception {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		FileInputStream is = new FileInputStream(f);
		BitmapFactory.decodeStream(is, null, bounds);
		is.close();
		int scale = 1;
		// Example: a 400×300 image at size 100 passes with 200×150 and becomes scale 2, then
		// 100×75 fails on the height, so it is decoded at 200×150.
		while (bounds.outWidth / (scale * 2) >= size && bounds.outHeight / (scale * 2) >= size)
			scale *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		is = new FileInputStream(f);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		is.close();
		return bitmap;
	}

	public void clearCache() {
		if (memoryCache != null)
			memoryCache.evictAll();
		// listFiles returns null when the folder was never created.
		File[] files = cacheDir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	/**
	 * Drops the view's pending load and its image.
	 */
	public static void clearImage(ImageView imageView) {
		if (imageView != null) {
			// With the entry gone, a load still in flight fails its URL check and is never shown.
			views.remove(imageView);
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * Clears the image of the child with childId in every row of a list.
	 */
	public static void clearImage(View list, int childId) {
		if (list instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) list;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Looks for childId inside each direct child, the rows of a list; rows without
				// such an ImageView are passed over.
				View child = group.getChildAt(i).findViewById(childId);
				if (child instanceof ImageView)
					clearImage((ImageView) child);
			}
		}
	}
}
