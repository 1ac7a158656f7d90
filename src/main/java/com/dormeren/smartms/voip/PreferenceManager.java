/*
 * Remembers, for each requested sample rate, the rate the audio classes actually managed to open.
 * Lookups go first to a static in-memory SparseIntArray, then to a private SharedPreferences file
 * named after the package, under keys built by getPrefNameSampleRate; -1 marks a missing entry at
 * both levels. retrieveSampleRate caches whatever it returns, and storeSampleRate writes to both
 * levels only when the value differs from the cached one.
 */
package com.dormeren.smartms.voip;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseIntArray;

public class PreferenceManager {

	static final String TAG = "sw_sip_voip/PrefMgr";

	private static SharedPreferences mPreferences = null;
	
	/**
	 * Shared by all callers for the life of the process. clearCache() empties it even though
	 * clearCache is an instance method.
	 */
	private static SparseIntArray mSampleRateCache = new SparseIntArray();
	
	public void clearCache() {
		Log.i(TAG, "Clearing "+mSampleRateCache.size()+" values from cache.");
		mSampleRateCache.clear();
	}
	
	public static String getPrefNameSampleRate(int sampleRate) { 
		return "voip_sample_rate_for_"+sampleRate;
	}
	
	public static SharedPreferences getSharedPreferences() {	
		Context context = Stack.getApplicationContext();
		if (context != null) {
			// Loaded once and reused. When no application context is available, null is returned
			// and nothing is cached, so a later call can still load it.
			if (mPreferences==null) {
	            String sharedPreferencesFileName = context.getPackageName() + "_preferences";
	            Log.d(TAG, "Loading shared preferences : "+ sharedPreferencesFileName);
	            mPreferences = context.getSharedPreferences(sharedPreferencesFileName, Context.MODE_PRIVATE);
	        }
	        return mPreferences;
		} else {
			return null;
		}
	}
			
	public static int retrieveSampleRate(int requestedSampleRate) {
		int ret = mSampleRateCache.get(requestedSampleRate, -1);
		if (ret == -1) {
			String prefName = getPrefNameSampleRate(requestedSampleRate);
			SharedPreferences sp  = getSharedPreferences();
			if (sp != null) {
				ret = getSharedPreferences().getInt(prefName, -1);
				if (ret == -1) {
					// With no stored value, the requested rate itself is returned and cached, so
					// later calls skip SharedPreferences until clearCache().
					ret = requestedSampleRate;
					Log.i(TAG, "Could not retrieved shared preference value '" + prefName + "', returning sample rate as-is: " + requestedSampleRate);
				} else {
					Log.i(TAG, "Retrieved shared preference value '" + prefName + "': " + requestedSampleRate + " => " + ret);
				}
			} else {
				ret = requestedSampleRate;
				Log.w(TAG, "Could not find application Context nor shared preference, using default sample rate: "+requestedSampleRate);
			}
			Log.i(TAG, "Caching sample rate '" + prefName + "': " + requestedSampleRate + " => " + ret);
			mSampleRateCache.put(requestedSampleRate, ret);
		}
		return ret;
	}
	
	public static void storeSampleRate(int requestedSampleRate, int sampleRate) {
		int cachedValue = mSampleRateCache.get(requestedSampleRate, -1);
		// Example: requesting 44100 with nothing stored caches 44100 → 44100. If the device then
		// opens 16000, the mismatch writes 16000 to both cache and preferences, while opening
		// 44100 writes nothing.
		if (sampleRate != cachedValue) {
			String prefName = getPrefNameSampleRate(requestedSampleRate);
			Log.i(TAG, "Caching sample rate '" + prefName + "': " + requestedSampleRate + " => " + sampleRate);
			mSampleRateCache.put(requestedSampleRate, sampleRate);
			
			SharedPreferences sp  = getSharedPreferences();
			if (sp != null) {
				SharedPreferences.Editor e = sp.edit();
				e.putInt(prefName, sampleRate);
				// apply() commits asynchronously, and the in-memory cache is already updated when
				// this returns.
				e.apply();
				Log.i(TAG, "Storing shared preference value '" + prefName + "': " + sampleRate);
			} else {
				Log.w(TAG, "Could not find application Context nor shared preference, skip storage");
			}
		} else {
			Log.d(TAG, "Stored value is already set to: "+sampleRate);
		}
	}

}
