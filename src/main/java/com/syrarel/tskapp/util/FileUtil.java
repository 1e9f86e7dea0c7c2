/*
 * Classifies a path as audio or video by its extension, which is lowercased and checked against
 * two fixed lists.
 */
package com.syrarel.tskapp.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileUtil {

	private static final List<String> AUDIO = Arrays.asList("amr", "mp3", "wav", "aac", "m4a", "ogg");
	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "flv", "m4v");

	public static boolean isAudioFile(String path) {
		return AUDIO.contains(extension(path));
	}

	public static boolean isVideoFile(String path) {
		return VIDEO.contains(extension(path));
	}

	private static String extension(String path) {
		// Takes everything after the last dot, or the whole path when there is no dot; for
		// example, "Clip.MP3" gives "mp3".
		return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
	}
}
