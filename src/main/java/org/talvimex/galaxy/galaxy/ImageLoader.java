/*
 * Loads images into ImageViews by URL through three tiers. The first is a memory map shared by all
 * instances, the second one file per URL in the images folder of the app cache, and the third an
 * HTTP download on a pool of three threads. DisplayImage records the last URL each view asked for.
 * A background result is applied on the main thread only if the view still wants that URL, which
 * keeps reused list rows from showing a stale image. clearCache empties both the map and the
 * folder.
 */
package org.talvimex.galaxy.galaxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs: from memory, else from the cache folder, else downloaded in the
 * background and kept in both.
 */
public class ImageLoader {

	/**
	 * Static, so an image loaded by one ImageLoader is reused by every other; entries leave only
	 * through clearCache.
	 */
	private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let views that nothing else references drop out; each value is the latest URL
	 * requested for that view.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final File cacheDir;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/**
	 * Call on the main thread, since a memory hit sets the bitmap on the view directly.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread; a null result, from a failed download or an undecodable
				// file, leaves the view untouched.
				final Bitmap loaded = getBitmap(url);
				if (loaded == null) {
					return;
				}
				memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A later DisplayImage on the same view replaces its URL, so an earlier
						// download that finishes late is dropped here.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// Files are named by the URL's hashCode, e.g. a URL hashing to -12345 is stored as
		// "-12345"; URLs with equal hashes map to the same file.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		if (file.exists()) {
			return BitmapFactory.decodeFile(file.getPath());
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			// Any status other than 200 returns null without writing a file.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			os.close();
			is.close();
			// The bitmap is decoded from the saved file, so the next request for this URL becomes
			// a file hit.
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			Log.w("ImageLoader", "Cannot load " + url, e);
			return null;
		}
	}

	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		// listFiles returns null when the folder is missing or cannot be read.
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
