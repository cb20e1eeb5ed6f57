package com.lanbetra.xikou.utils.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows a URL's image in an ImageView, from the cache when it is there, else once downloaded; a
 * view reused for another URL meanwhile keeps the other image.
 */
public class ImageLoader {
	private final ImageDownLoader downLoader;

	public ImageLoader(Context context) {
		downLoader = new ImageDownLoader(context);
	}

	public void DisplayImage(String url, final ImageView imageView, boolean isLoadOnlyFromCache) {
		imageView.setTag(url);
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap cached = downLoader.showCacheBitmap(url.substring(url.lastIndexOf('/') + 1));
		if (cached != null) {
			imageView.setImageBitmap(cached);
		} else if (!isLoadOnlyFromCache) {
			downLoader.downloadImage(url, new ImageDownLoader.onImageLoaderListener() {
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					if (bitmap != null && url.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
