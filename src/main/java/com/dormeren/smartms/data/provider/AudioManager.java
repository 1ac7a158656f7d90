/*
 * Keeps one audio attachment player per string key and coordinates Android audio focus between
 * them. Views are created on first request, cached in mCache and wired back to this manager, so a
 * player starting up reaches startPlay, which stops any other focused player and requests focus
 * only if none was found. The manager is also the system focus listener. Gaining focus resumes
 * every cached player, a transient loss pauses them all, and a full loss stops them, empties the
 * cache and abandons focus.
 */
package com.dormeren.smartms.data.provider;

import android.content.Context;

import com.dormeren.smartms.ui.view.attachment.AudioPlayerView;
import com.dormeren.smartms.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class AudioManager implements AudioPlayerView.AudioPlayListener {

	private Context mContext;
	/**
	 * Maps each key to its player view. Only stopAll empties it, so until then a key always
	 * returns the same view.
	 */
	private Map<String, AudioPlayerView> mCache;
	private static volatile AudioManager instance;
	private static final String TAG = Logger.getTagForClass(AudioManager.class);

	private AudioManager(Context context) {
		mContext = context;
		mCache = new HashMap<String, AudioPlayerView>();
	}

	/**
	 * Double-checked locking on the volatile field creates at most one instance. The context from
	 * the first call is kept, and contexts passed later are ignored.
	 */
	public static AudioManager getInstance(Context context) {
		if (instance == null) {
			synchronized (AudioManager.class) {
				if (instance == null) {
					instance = new AudioManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * The listener is attached only when a view is created, so each cached view is registered with
	 * this manager exactly once.
	 */
	public AudioPlayerView getAudioPlayerView(String key) {
		AudioPlayerView audioPlayer = mCache.get(key);
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayerView(mContext, key);
			mCache.put(key, audioPlayer);
			audioPlayer.setAudioPlayListener(this);
		}
		return audioPlayer;
	}

	@Override
	public void startPlay(String key) {

		// check if there is an audio player playing, stop it.
		boolean audioFocusExist = false;
		// Every other player that has focus is stopped. For example, if "a" is focused and "b"
		// starts, "a" is stopped and no request is made. If no other player is focused, focus is
		// requested.
		for (Map.Entry<String, AudioPlayerView> entry : mCache.entrySet()) {
			String entryKey = entry.getKey();
			AudioPlayerView audioView = entry.getValue();
			if (!entryKey.equals(key) && audioView.hasFocus()) {
				audioFocusExist = true;
				audioView.stopPlay();
			}
		}
		if (!audioFocusExist) {
			requestAudioFocus();
		}
	}

	/**
	 * Stopping one player leaves focus held. Focus is abandoned only through stopAll.
	 */
	@Override
	public void stopPlay(String key) {
	}

	public void resumePlayback() {
		for (Map.Entry<String, AudioPlayerView> entry : mCache.entrySet()) {
			AudioPlayerView audioView = entry.getValue();
			// resumePlay is called on every cached view, whatever state each one is in.
			audioView.resumePlay(false);
		}
	}

	public void pausePlayback() {
		for (Map.Entry<String, AudioPlayerView> entry : mCache.entrySet()) {
			AudioPlayerView audioView = entry.getValue();
			audioView.pausePlay();
		}
	}

	public void stopAll() {
		boolean audioFocusExist = false;
		if (mCache != null) {
			for (Map.Entry<String, AudioPlayerView> entry : mCache.entrySet()) {
				AudioPlayerView audioView = entry.getValue();
				audioView.stopPlay();
				// The flag is set only when the cache had at least one view, so an empty cache
				// releases no focus.
				audioFocusExist = true;
			}
		}
		// Clearing after stopping means the next getAudioPlayerView for any key builds a fresh
		// view.
		mCache.clear();
		if (audioFocusExist) {
			releaseAudioFocus();
		}
	}

	// AudioFocus system
	private void requestAudioFocus() {
		Logger.d(TAG, "Player - REQUEST AUDIO FOCUS TRANSIENT");
		android.media.AudioManager am = (android.media.AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Passing this manager as the listener routes later focus changes to onAudioFocusChange.
		// The result of the request is not checked.
		am.requestAudioFocus(this, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN);
	}

	private void releaseAudioFocus() {
		Logger.d(TAG, "Player  - RELEASE AUDIO FOCUS");
		android.media.AudioManager am = (android.media.AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Abandons focus with the same listener object that was passed when requesting it.
		am.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {

			case android.media.AudioManager.AUDIOFOCUS_GAIN:
				// resume playback
				Logger.d(TAG, "Player - AUDIO FOCUS -> GAIN");
				resumePlayback();

				break;
			case android.media.AudioManager.AUDIOFOCUS_LOSS:
				// stop playback and release media player
				Logger.d(TAG, "Player - AUDIO FOCUS -> LOSS");
				// A full loss goes further than a pause: players are stopped, dropped from the
				// cache, and focus is abandoned.
				stopAll();

				break;
			case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// pause playback
				Logger.d(TAG, "Player - AUDIO FOCUS -> LOSS TRANSIENT");
				pausePlayback();

				break;

			default:
				// Any other value, such as a loss that allows ducking, is only logged and leaves
				// playback unchanged.
				Logger.d(TAG, "Player - AUDIO FOCUS -> OTHER ( " + focusChange + " )");
				break;
		}
	}
}
