/*
 * Image attachment holding original and thumbnail URLs and an external attachment id, typed as an
 * image with jpg and image/jpeg defaults. Its state crosses Parcel boundaries as one Bundle.
 * writeBundleToParcel stores the three strings. The Parcel constructor passes the Bundle it reads
 * to readFromBundle, which runs the superclass read first and then reads the same keys. createCopy
 * and toString cover the same three fields.
 */
package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.data.db.schema.LocalDB;

public class ImageAttachment extends BaseAttachment {

    private String originalUrl;

    private String thumbnailUrl;

    private String externalAttachmentId;

    public static final Creator<ImageAttachment> CREATOR = new Parcelable.Creator<ImageAttachment>() {

        @Override
        public ImageAttachment[] newArray(int size) {
            return new ImageAttachment[size];
        }

        @Override
        public ImageAttachment createFromParcel(Parcel source) {
            return new ImageAttachment(source);
        }
    };

    public ImageAttachment() {
    }

    public ImageAttachment(Parcel in) {
        readFromBundle(in.readBundle(ImageAttachment.class.getClassLoader()));
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getExternalAttachmentId() {
        return externalAttachmentId;
    }

    public void setExternalAttachmentId(String externalAttachmentId) {
        this.externalAttachmentId = externalAttachmentId;
    }

    /**
     * Keys must match those in writeBundleToParcel; an absent key leaves its field null.
     */
    @Override
    protected void readFromBundle(Bundle val) {
        super.readFromBundle(val);

        originalUrl = val.getString("originalUrl");
        thumbnailUrl = val.getString("thumbnailUrl");
        externalAttachmentId = val.getString("externalAttachmentId");
    }

    @Override
    public int attachmentType() {
        return LocalDB.TableAttachment.TYPE_IMAGE;
    }

    @Override
    public String defaultExtension() {
        return "jpg";
    }

    @Override
    public String defaultMimeType() {
        return "image/jpeg";
    }

    @Override
    public BaseAttachment createCopy() {

        ImageAttachment imageAttachment = new ImageAttachment();
        imageAttachment.setOriginalUrl(originalUrl);
        imageAttachment.setThumbnailUrl(thumbnailUrl);
        imageAttachment.setExternalAttachmentId(externalAttachmentId);

        return imageAttachment;
    }

    @Override
    public void writeBundleToParcel(Bundle val) {
        val.putString("originalUrl", originalUrl);
        val.putString("thumbnailUrl", thumbnailUrl);
        val.putString("externalAttachmentId", externalAttachmentId);
    }

    @Override
    public String toString() {
        return "ImageAttachment [originalUrl=" + originalUrl + ", thumbnailUrl=" + thumbnailUrl + ", externalAttachmentId=" + externalAttachmentId + ", toString()="
                + super.toString() + "]";
    }

}
