/*
 * Wraps an AudioRecord that captures 16-bit PCM from the voice-communication source. The
 * constructor probes sample rates in order (remembered rate, then 16000, then 8000) and keeps the
 * first that initializes with a large enough buffer. It then records the winning rate through
 * PreferenceManager and turns on echo cancellation, noise suppression and gain control where
 * available. read() starts recording lazily, mute(true) stops it, and release() frees the recorder
 * and its effects, after which reads return -1.
 */
package com.dormeren.smartms.voip;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

public class AudioInput {

	static final String TAG = "sw_sip_voip/AudioInput";
	
	private AudioRecord mInputAudioRecord = null;
	private AcousticEchoCanceler mInputEchoCanceler = null;
	private NoiseSuppressor mInputNoiseSuppressor = null;
	private AutomaticGainControl mInputAutomaticGainControl = null;
	/**
	 * The rate the caller asked for. It is the key into PreferenceManager's cache, while the rate
	 * actually opened comes from getCurrentSampleRate().
	 */
	private int mRequestedSampleRate = 0;
	
	public int getRequestedSampleRate() {
		return mRequestedSampleRate;
	}
	
	public int getCurrentSampleRate() {
		// 0 when no recorder exists, for example after release().
		return mInputAudioRecord!=null ? mInputAudioRecord.getSampleRate() : 0;
	}

	@SuppressLint("NewApi")
	AudioInput(int requestedSampleRate, int bufferDurationMs, int channels) {
		mRequestedSampleRate = requestedSampleRate;
		int source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		int channelsConfig;
		// Any channel count other than 1 selects stereo.
		if (channels == 1) {
			channelsConfig = AudioFormat.CHANNEL_IN_MONO;
		} else {
			channelsConfig = AudioFormat.CHANNEL_IN_STEREO;
		}
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int bufferSize=0;
		
		// Check cached value
		int cachedValue = PreferenceManager.retrieveSampleRate(requestedSampleRate);
		// retrieveSampleRate returns the requested rate itself when nothing is stored, so a first
		// run tries the requested rate, then 16000, then 8000.
		int samplerates[] = new int[] {cachedValue, 16000, 8000};
		for (int i = 0; i<samplerates.length; i++) {
			int sampleRate = samplerates[i];
			int bs = getBufferSize(sampleRate, bufferDurationMs, channels);
			try {
				Log.d(TAG, "Trying to initialize AudioRecord with sampleRate: " + sampleRate);
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelsConfig, audioFormat);
				// A rate is tried only when the platform minimum buffer is at least the caller's
				// buffer size, and that minimum then becomes the record buffer. Example: mono, 20
				// ms at 16000 Hz needs 640 bytes, so a minimum of 1280 qualifies while 320 skips
				// this rate.
				if (bufferSize != AudioRecord.ERROR && bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize>=bs) {
					if (mInputAudioRecord != null) {
						// Frees a recorder left by an earlier rate that did not initialize before
						// replacing it.
						mInputAudioRecord.release();
					}
					mInputAudioRecord = new AudioRecord(source, sampleRate, channelsConfig, audioFormat, bufferSize);
				}
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Failed to create audio record: " + e.getMessage() + " with sampleRate: " + sampleRate);
			}
			// Checked on every pass, so a recorder from an earlier uninitialized attempt is never
			// accepted; the loop stops at the first initialized one.
			if (mInputAudioRecord != null && mInputAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				Log.i(TAG, "AudioRecord now initialized with sampleRate: " + mInputAudioRecord.getSampleRate() + ", minBufferSize: " + bufferSize + " / stackBufferSize: " + bs);
				break;
			}
		}
		if (mInputAudioRecord != null && mInputAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			// Remembers the rate that worked, so the next construction with the same requested
			// rate tries it first.
			PreferenceManager.storeSampleRate(requestedSampleRate, mInputAudioRecord.getSampleRate());
			// Effects attach to the recorder's audio session, and only on API 16 and later. Each
			// effect that is unavailable, cannot be created or fails to enable is logged and
			// skipped, and capture goes on without it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (AcousticEchoCanceler.isAvailable()) {
					mInputEchoCanceler = AcousticEchoCanceler.create(mInputAudioRecord.getAudioSessionId());
					if (mInputEchoCanceler != null) {
						try {
							mInputEchoCanceler.setEnabled(true);
							Log.i(TAG, "AcousticEchoCanceler is now enabled");
						} catch (IllegalStateException ise) {
							Log.i(TAG, "AcousticEchoCanceler generated an error while being enabled: " + ise.getMessage());
						} catch (Exception e) {
							Log.i(TAG, "AcousticEchoCanceler generated an expected error while being enabled: " + e.getMessage());
						}
					} else {
						Log.i(TAG, "AcousticEchoCanceler could not be created on current device");
					}
				} else {
					Log.i(TAG, "AcousticEchoCanceler is not available on current device");
				}
				if (NoiseSuppressor.isAvailable()) {
					mInputNoiseSuppressor = NoiseSuppressor.create(mInputAudioRecord.getAudioSessionId());			
					if (mInputNoiseSuppressor != null) {
						try {
							mInputNoiseSuppressor.setEnabled(true);
							Log.i(TAG, "NoiseSuppressor is now enabled");
						} catch (IllegalStateException ise) {
							Log.i(TAG, "NoiseSuppressor generated an error while being enabled: " + ise.getMessage());;
						} catch (Exception e) {
							Log.i(TAG, "NoiseSuppressor generated an expected error while being enabled: " + e.getMessage());
						}
					} else {
						Log.i(TAG, "NoiseSuppressor could not be created on current device");
					}
				} else {
					Log.i(TAG, "NoiseSuppressor is not available on current device");
				}
				if (AutomaticGainControl.isAvailable()) {
					mInputAutomaticGainControl = AutomaticGainControl.create(mInputAudioRecord.getAudioSessionId());			
					if (mInputAutomaticGainControl != null) {
						try {
							mInputAutomaticGainControl.setEnabled(true);
							Log.i(TAG, "AutomaticGainControl is now enabled");
						} catch (IllegalStateException ise) {
							Log.i(TAG, "AutomaticGainControl generated an error while being enabled: " + ise.getMessage());;
						} catch (Exception e) {
							Log.i(TAG, "AutomaticGainControl generated an expected error while being enabled: " + e.getMessage());
						}
					} else {
						Log.i(TAG, "AutomaticGainControl could not be created on current device");
					}
				} else {
					Log.i(TAG, "AutomaticGainControl is not available on current device");
				}

			}
		} else {
			Log.w(TAG, "AudioRecord left uninitialized");
		}
	}

	/**
	 * Effects are released only when a recorder exists. A second call does nothing because the
	 * field is nulled.
	 */
	public void release() {
		if (mInputAudioRecord != null) {
			if (mInputAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mInputAudioRecord.stop();
			}
			mInputAudioRecord.release();
			mInputAudioRecord = null;
			if (mInputEchoCanceler != null) {
				mInputEchoCanceler.release();
			}
			if (mInputNoiseSuppressor != null) {
				mInputNoiseSuppressor.release();
			}
			if (mInputAutomaticGainControl != null) {
				mInputAutomaticGainControl.release();
			}
			mInputEchoCanceler = null;
			mInputNoiseSuppressor = null;
			mInputAutomaticGainControl =null;
		}
	}


	/**
	 * Returns the AudioRecord.read result (shorts read or a negative error code), or -1 without an
	 * initialized recorder. Recording starts on the first read and restarts on the first read
	 * after mute(true).
	 */
	public int read(short[] buffer, int bufferSizeInShorts) {
		int ret = -1;
		if (mInputAudioRecord != null && mInputAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			if (mInputAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				mInputAudioRecord.startRecording();
			}
			ret = mInputAudioRecord.read(buffer, 0, bufferSizeInShorts);


		} else {
			Log.d(TAG, "Trying to read an uninitialized AudioRecord");
		}
		return ret;
	}

	/**
	 * mute(false) does nothing here; capture resumes through read().
	 */
	public void mute(boolean enable) {
		if (enable && this.mInputAudioRecord != null) {
			if (this.mInputAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				this.mInputAudioRecord.stop();
			}
		}
	}

	private static int getBufferSize(int sampleRate, int bufferDuration, int channels) {
		// Bytes for one buffer: channels × 2 bytes × milliseconds × samples per millisecond.
		// Integer division drops fractions, so 44100 Hz counts as 44 per ms. For example, 2
		// channels and 20 ms at 8000 Hz give 2×2×20×8 = 640.
		return channels * 2 /* bytes per sample*/ * bufferDuration /*ms*/ * (sampleRate/1000);
	}

}
