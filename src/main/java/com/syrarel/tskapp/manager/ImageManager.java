package com.syrarel.tskapp.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syrarel.tskapp.util.ApplicationUtil;

import org.afinal.simplecache.ACache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image bytes by url, kept in the image cache. loadImageData returns the cached bytes at once;
 * otherwise it returns null, fetches the image in the background and hands the bytes to the
 * callback on the UI thread. A failed fetch calls nothing.
 */
public class ImageManager {

	public static interface IImageLoadCallback {
		void imageBytesLoaded(String url, byte[] bytes);
	}

	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageManager(Context context) {
	}

	public byte[] loadImageData(final String url, final IImageLoadCallback callback) {
		byte[] bytes = (byte[]) ACache.getImageCache().getAsObject(url);
		if (bytes != null && bytes.length > 0) {
			return bytes;
		}
		new Thread() {
			@Override
			public void run() {
				final byte[] data = download(url);
				if (data == null || data.length == 0) {
					return;
				}
				ACache.getImageCache().put(url, data);
				if (callback != null) {
					mHandler.post(new Runnable() {
						public void run() {
							callback.imageBytesLoaded(url, data);
						}
					});
				}
			}
		}.start();
		return null;
	}

	private static byte[] download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream is = conn.getInputStream();
				byte[] bytes = ApplicationUtil.getBytesFromInputStream(is);
				is.close();
				return bytes;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
