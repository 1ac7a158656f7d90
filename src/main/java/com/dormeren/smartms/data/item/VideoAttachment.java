package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.data.db.schema.LocalDB;

public class VideoAttachment extends BaseAttachment {

    /**
     * This string differs from the key that the Bundle methods below use, which is
     * "mBigThumbnail".
     */
    public static final String BIG_THUMABNAIL_PATH = "big_thumabnail_path";

    private String mBigThumbnail;

    @Override
    public String defaultMimeType() {
        // The wildcard subtype matches any video format.
        return "video/*";
    }

    @Override
    public String defaultExtension() {
        return "mp4";
    }

    public VideoAttachment(final Parcel in) {
        readFromBundle(in.readBundle(VideoAttachment.class.getClassLoader()));
    }

    public VideoAttachment() {
    }

    @Override
    protected void readFromBundle(Bundle bundle) {
        super.readFromBundle(bundle);
        // The key must match writeBundleToParcel. If it is absent, the path becomes null.
        mBigThumbnail = bundle.getString("mBigThumbnail");
    }

    @Override
    public int attachmentType() {
        return LocalDB.TableAttachment.TYPE_VIDEO;
    }

    @Override
    public BaseAttachment createCopy() {
        // Only the thumbnail path is set on the new instance.
        VideoAttachment videoAttachment = new VideoAttachment();
        videoAttachment.setBigThumbnail(mBigThumbnail);
        return videoAttachment;
    }

    @Override
    public void writeBundleToParcel(final Bundle bundle) {
        bundle.putString("mBigThumbnail", mBigThumbnail);
    }

    /**
     * Gets the big thumbnail.
     * 
     * @return the big thumbnail
     */
    public String getBigThumbnail() {
        return mBigThumbnail;
    }

    /**
     * Sets the big thumbnail.
     * 
     * @param bigThumbnail
     *            the new big thumbnail
     */
    public void setBigThumbnail(String bigThumbnail) {
        this.mBigThumbnail = bigThumbnail;
    }

    @Override
    public String toString() {
        return "VideoAttachment [mBigThumbnail=" + mBigThumbnail + ", toString()=" + super.toString() + "]";
    }

    public static final Parcelable.Creator<VideoAttachment> CREATOR = new Parcelable.Creator<VideoAttachment>() {

        @Override
        public VideoAttachment[] newArray(int size) {
            return new VideoAttachment[size];
        }

        @Override
        public VideoAttachment createFromParcel(Parcel source) {
            // Rebuilds the instance through the Parcel constructor, which reads the thumbnail back
            // via readFromBundle.
            return new VideoAttachment(source);
        }
    };
}
