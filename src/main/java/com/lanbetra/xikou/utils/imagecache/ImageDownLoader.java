/*
 * showCacheBitmap checks memory first, then the folder, and moves a disk hit into memory.
 * downloadImage runs fetch on one of three shared worker threads and posts the result through a
 * main-thread handler. Both caches are keyed by file name, so URLs that end in the same name share
 * one entry.
 */
package com.lanbetra.xikou.utils.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the UI thread and keeps them in memory and in FileManager's folder, under
 * the name after the URL's last "/". The listener is called on the UI thread, with null when the
 * image could not be had.
 */
public class ImageDownLoader {
	/**
	 * Static, so every instance shares it. The 8 MiB limit is counted in bitmap bytes through
	 * getByteCount, and the least recently used bitmaps are dropped first.
	 */
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	public ImageDownLoader(Context context) {
	}

	private static String fileName(String url) {
		// A URL without '/' gives lastIndexOf -1, so the whole URL becomes the name.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** The cached bitmap for this file name, from memory or the folder, else null. */
	public Bitmap showCacheBitmap(String fileName) {
		Bitmap bitmap = memory.get(fileName);
		if (bitmap == null && FileManager.hasSDCard()) {
			File file = new File(FileManager.getSaveFilePath(), fileName);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null) {
					memory.put(fileName, bitmap);
				}
			}
		}
		return bitmap;
	}

	public void downloadImage(final String url, final onImageLoaderListener listener) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageLoader(bitmap, url);
					}
				});
			}
		});
	}

	private Bitmap fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				InputStream in = connection.getInputStream();
				try {
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream, which ends the loop.
					for (int n; (n = in.read(buffer)) > 0;) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			byte[] data = bytes.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Data that does not decode as an image is neither cached nor saved.
			if (bitmap != null) {
				memory.put(fileName(url), bitmap);
				if (FileManager.hasSDCard()) {
					File dir = new File(FileManager.getSaveFilePath());
					dir.mkdirs();
					File file = new File(dir, fileName(url));
					FileOutputStream out = new FileOutputStream(file);
					// If the write throws, the partly written file is deleted so showCacheBitmap
					// does not find it later.
					boolean saved = false;
					try {
						out.write(data);
						out.close();
						saved = true;
					} finally {
						if (!saved) {
							file.delete();
						}
						out.close();
					}
				}
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
