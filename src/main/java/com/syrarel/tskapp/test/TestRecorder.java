/*
 * Opens the microphone at 8000 Hz, mono, 16-bit PCM, starts recording and reads one buffer. Any
 * failed step gives false, and a recorder that was built is stopped and released.
 */
package com.syrarel.tskapp.test;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Checks that the microphone really records.
 */
public class TestRecorder {

	/**
	 * Records briefly and returns true if any audio data was read.
	 */
	public static boolean allowRecorder() {
		int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a negative error code when the device cannot record with these
		// parameters, so no recorder is built.
		if (bufferSize <= 0) {
			return false;
		}
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				return false;
			}
			record.startRecording();
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				return false;
			}
			byte[] buffer = new byte[bufferSize];
			return record.read(buffer, 0, bufferSize) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (record != null) {
				try {
					// stop can throw when recording never started; the exception is swallowed so
					// that release still runs.
					record.stop();
				} catch (Exception e) {
				}
				record.release();
			}
		}
	}
}
