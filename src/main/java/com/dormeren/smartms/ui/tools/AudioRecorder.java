/*
 * Records microphone audio to a .3gp path on external storage and plays recordings back. start and
 * stop share one recorder field, so stop only ends the recording begun by the latest start. Each
 * playback uses its own player.
 */
package com.dormeren.smartms.ui.tools;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import com.dormeren.smartms.util.Logger;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

	private static final String TAG = Logger.getTagForClass(AudioRecorder.class);
	MediaRecorder mRecorder;
	public String mPath;

	private static final String FILE_EXTENSION_THREE_GPP = ".3gp";

	/**
	 * Adds a leading slash and the .3gp suffix only where missing, so rec/a becomes /rec/a.3gp.
	 */
	private String sanitizePath(String path) {
		Logger.d(TAG, "Sanitize path : " + path);
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.endsWith(FILE_EXTENSION_THREE_GPP)) {
			path += FILE_EXTENSION_THREE_GPP;
		}
		return path;
	}

	@SuppressWarnings("deprecation")
	public void start(String path) throws IOException {
		this.mPath = sanitizePath(path);
		Logger.i(TAG, "Start Audio recorder bound to file : " + this.mPath);
		// A repeated start releases the previous recorder without calling stop on it.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("SD Card is not mounted.  It is " + state + ".");
		}

		// make sure the directory we plan to store the recording in exists
		File directory = new File(this.mPath).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}

		mRecorder = new MediaRecorder();
		boolean started = false;
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			else
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(this.mPath);
			// Recording ends on its own after 30000 ms.
			mRecorder.setMaxDuration(30000);
			mRecorder.prepare();
			mRecorder.start();
			started = true;
		} finally {
			// If any setup call throws, the partly configured recorder is released and nulled, so
			// a later stop does nothing; mPath keeps the new value.
			if (!started) {
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	public void stop() throws IOException {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void playRecording(String path) throws IOException {
		MediaPlayer mp = new MediaPlayer();
		// The player releases itself when playback completes, and the finally block releases it if
		// setup fails.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		boolean started = false;
		try {
			mp.setDataSource(path);
			mp.prepare();
			mp.setVolume(10, 10);
			mp.start();
			started = true;
		} finally {
			if (!started) {
				mp.release();
			}
		}
	}
}
