/*
 * A plain holder for a ringtone's display name together with the URI prefix and id string that
 * locate it, filled and read through setters and getters.
 */
package com.dormeren.smartms.data.item;

import android.net.Uri;

public class MgmRingTone {
	
	Uri mUriPrefix;
	
	String mUriId;
	
	String mSoundName;
	
	public String getSoundName() {
		return mSoundName;
	}

	public String getUriId() {
		return mUriId;
	}

	public Uri getUriPrefix() {
		return mUriPrefix;
	}

	public void setSoundName(String mSoundName) {
		this.mSoundName = mSoundName;
	}

	public void setUriId(String mUriId) {
		this.mUriId = mUriId;
	}

	public void setUriPrefix(Uri mUriPrefix) {
		this.mUriPrefix = mUriPrefix;
	}
	
}
