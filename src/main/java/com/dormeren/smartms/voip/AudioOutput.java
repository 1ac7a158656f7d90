/*
 * Wraps a streaming, mono, 16-bit AudioTrack on the voice-call stream. Like AudioInput, the
 * constructor tries the stored rate for the requested one, then 16000, then 8000, sizes each
 * attempt with the platform minimum buffer and stops at the first track that initializes. write()
 * starts playback lazily and mute(true) stops it.
 */
package com.dormeren.smartms.voip;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioOutput {

	static final String TAG = "sw_sip_voip/AudioOutput";
	
	/**
	 * Kept separately because the constructor reuses its sampleRate parameter as the loop
	 * variable.
	 */
	private int mRequestedSampleRate = 0;
	
	public int getRequestedSampleRate() {
		return mRequestedSampleRate;
	}
	
	public int getCurrentSampleRate() {
		return mOutputAudioTrack!=null ? mOutputAudioTrack.getSampleRate() : 0;
	}
	
	private AudioTrack mOutputAudioTrack;

	AudioOutput(int sampleRate) {
		mRequestedSampleRate = sampleRate;
		int stream = AudioManager.STREAM_VOICE_CALL;
		int channelsConfig =AudioFormat.CHANNEL_OUT_MONO;
		int audioFormat=AudioFormat.ENCODING_PCM_16BIT;		
		int bufferSize=0;
		int mode=AudioTrack.MODE_STREAM;

		int cachedValue = PreferenceManager.retrieveSampleRate(sampleRate);
		int samplerates[] = new int[] {cachedValue, 16000, 8000};
		for (int i = 0; i<samplerates.length; i++) {
			sampleRate = samplerates[i];
			// Drops the track from a failed previous rate before trying the next one.
			if (mOutputAudioTrack!=null) {
				mOutputAudioTrack.release();
				mOutputAudioTrack = null;
			}
			try {
				Log.d(TAG, "Trying to initialize AudioTrack with sampleRate: " + sampleRate);
				bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelsConfig, audioFormat);
				mOutputAudioTrack = new AudioTrack(stream, sampleRate, channelsConfig, audioFormat, bufferSize, mode);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Failed to create audio record: " + e.getMessage() + " with sampleRate: " + sampleRate);
			}
			// A positive minimum buffer is also required, since getMinBufferSize returns a
			// negative error code for unsupported parameters.
			if (mOutputAudioTrack!=null && mOutputAudioTrack.getState() == AudioTrack.STATE_INITIALIZED && bufferSize > 0) {
				Log.i(TAG, "AudioTrack now initialized with sampleRate: "+mOutputAudioTrack.getSampleRate()+", bufferSize: "+bufferSize);
				break;
			}
		}
		if (mOutputAudioTrack ==null || mOutputAudioTrack.getState() != AudioTrack.STATE_INITIALIZED || bufferSize < 0) {
			Log.w(TAG,  "AudioTrack left uninitialized");
		}
	}

	public void release() {
		if (mOutputAudioTrack!=null) {
			if (mOutputAudioTrack.getPlayState() ==AudioTrack.PLAYSTATE_PLAYING) {
				mOutputAudioTrack.stop();
			}
			mOutputAudioTrack.release();
		}
	}

	/**
	 * Returns the AudioTrack.write result in shorts, or -1 when no initialized track exists.
	 * Playback resumes on the first write after mute(true).
	 */
	public int write(short[] audioData, int workingBufferSize) {
		int ret=-1;
		if (mOutputAudioTrack!=null && mOutputAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			if (mOutputAudioTrack.getPlayState() !=AudioTrack.PLAYSTATE_PLAYING ) {
				mOutputAudioTrack.play();
			}
			ret= mOutputAudioTrack.write(audioData, 0, workingBufferSize);
		} else {
			Log.d(TAG, "Trying to write an uninitialized AudioTrack");
		}	
		return ret;
	}

	public void mute(boolean enable) {
		if (enable && this.mOutputAudioTrack != null) {
			if (this.mOutputAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				this.mOutputAudioTrack.stop();
			}
		}
	}	
}
