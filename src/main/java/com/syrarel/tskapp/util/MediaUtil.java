package com.syrarel.tskapp.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Media metadata, read with MediaMetadataRetriever; for worker threads. Also the source of a
 * MediaPlayer.
 */
public class MediaUtil {

	/**
	 * Gives the player a web address as it is, or a local file through its descriptor; the file
	 * is closed again.
	 */
	public static void setDataSource(MediaPlayer player, String source) throws IOException {
		if (source.startsWith("http://") || source.startsWith("https://")) {
			player.setDataSource(source);
			return;
		}
		FileInputStream fis = new FileInputStream(source);
		try {
			player.setDataSource(fis.getFD());
		} finally {
			fis.close();
		}
	}

	/**
	 * The duration of an audio file on the web, as mm:ss ("00:00" when unreadable).
	 */
	public static String getRemoteAudioDuration(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return durationOf(retriever);
		} catch (Exception e) {
			e.printStackTrace();
			return TimeUtil.lToS(0);
		} finally {
			release(retriever);
		}
	}

	/**
	 * The duration of a local audio file, as mm:ss ("00:00" when unreadable). The stream is closed.
	 */
	public static String getAudioDuration(FileInputStream is) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(is.getFD());
			return durationOf(retriever);
		} catch (Exception e) {
			e.printStackTrace();
			return TimeUtil.lToS(0);
		} finally {
			release(retriever);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A width x height frame of the video at path (a file or an http url), or null.
	 */
	public static Bitmap createVideoThumbnail(String path, int width, int height) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (path.startsWith("http")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			Bitmap frame = retriever.getFrameAtTime();
			if (frame == null) {
				return null;
			}
			return ThumbnailUtils.extractThumbnail(frame, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}

	private static String durationOf(MediaMetadataRetriever retriever) {
		String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		return TimeUtil.lToS(duration == null ? 0 : Long.parseLong(duration));
	}

	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
