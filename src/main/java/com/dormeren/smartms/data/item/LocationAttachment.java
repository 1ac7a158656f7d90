/*
 * Location attachment holding latitude and longitude as strings, an optional address, and a flag
 * marking whether it represents an address. Parceling uses one Bundle. writeBundleToParcel stores
 * the four fields. The private Parcel constructor, reached through CREATOR, reads them back via
 * readFromBundle after the superclass read.
 */
package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.data.db.schema.LocalDB;

public class LocationAttachment extends BaseAttachment {

	public static final int TYPE_LOCATION_ADDRESS = -1;

	/**
	 * A freshly built instance has empty-string coordinates rather than null.
	 */
	private String mLatitude = "";
	private String mLongitude = "";
	private String mAddress;
	private boolean mIsAddressType;

	public static final Creator<LocationAttachment> CREATOR = new Parcelable.Creator<LocationAttachment>() {

		@Override
		public LocationAttachment[] newArray(int size) {
			return new LocationAttachment[size];
		}

		@Override
		public LocationAttachment createFromParcel(Parcel source) {
			return new LocationAttachment(source);
		}
	};

	public LocationAttachment() {
	}

	private LocationAttachment(Parcel in) {
		readFromBundle(in.readBundle(LocationAttachment.class.getClassLoader()));
	}

	public String getLatitude() {
		return mLatitude;
	}

	public void setLatitude(String latitude) {
		mLatitude = latitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public void setLongitude(String longitude) {
		mLongitude = longitude;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public boolean isAddressType() {
		return mIsAddressType;
	}

	public void setIsAddressType(boolean isAddressType) {
		this.mIsAddressType = isAddressType;
	}

	/**
	 * getString returns null for a missing key, so a bundle without coordinates replaces the
	 * empty-string defaults with null.
	 */
	@Override
	protected void readFromBundle(Bundle val) {
		super.readFromBundle(val);

		mLatitude = val.getString("mLatitude");
		mLongitude = val.getString("mLongitude");

		mAddress = val.getString("mAddress");
		mIsAddressType = val.getBoolean("mIsAddressType");
	}

	@Override
	public BaseAttachment createCopy() {
		LocationAttachment locationAttachment = new LocationAttachment();
		locationAttachment.setLatitude(mLatitude);
		locationAttachment.setLongitude(mLongitude);
		locationAttachment.setAddress(mAddress);
		locationAttachment.setIsAddressType(mIsAddressType);

		return locationAttachment;
	}

	@Override
	public int attachmentType() {
		return LocalDB.TableAttachment.TYPE_LOCATION;
	}

	/**
	 * Locations have no default file extension or MIME type.
	 */
	@Override
	public String defaultExtension() {
		return null;
	}

	@Override
	public String defaultMimeType() {
		return null;
	}

	@Override
	public void writeBundleToParcel(Bundle val) {
		val.putString("mLatitude", mLatitude);
		val.putString("mLongitude", mLongitude);
		val.putString("mAddress", mAddress);
		val.putBoolean("mIsAddressType", mIsAddressType);
	}

	@Override
	public String toString() {
		return "LocationAttachment [mLatitude=" + mLatitude + ", mLongitude=" + mLongitude + ", mAddress=" + mAddress + ", mIsAddressType=" + mIsAddressType + ", toString()=" + super.toString() + "]";
	}
}
