/*
 * Wraps a YouTube video as a message attachment that can be built from a YoutubeVideo, copied, and
 * carried through a Parcel. The video's id, title, thumbnail, publish date, duration and view
 * count are held as strings. Parceling is split with BaseAttachment: writeBundleToParcel adds this
 * class's keys to a Bundle, and readFromBundle restores the base fields first and then the same
 * keys.
 */
package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.data.db.schema.LocalDB;

public class YoutubeAttachment extends BaseAttachment {

    public static final String YOUTUBE_LINK = "https://www.youtube.com/watch?v=";
    public static final String TITLE = "title";
    public static final String THUMBNAIL_URL = "thumbnailUrl";
    public static final String PUBLISHED_AT = "publishedAt";
    public static final String VIDEO_ID = "videoId";
    public static final String DURATION = "duration";
    public static final String NUMBER_OF_VIEWS = "numberOfViews";
    private String mPublishedAt;
    private String mTitle;
    private String mThumbnailUrl;
    private String mVideoId;
    private String mDuration;
    private String mViews;
    private String mUrl;

    public YoutubeAttachment() {
        super();
    }

    /**
     * A null video leaves every field here unset instead of throwing. Note that getIdentifier
     * supplies the video id and getViews the view count.
     */
    public YoutubeAttachment(YoutubeVideo youtubeVideo) {
        super();
        if (youtubeVideo == null) return;

        this.mVideoId = youtubeVideo.getIdentifier();
        this.mPublishedAt = youtubeVideo.getPublishedAt();
        this.mTitle = youtubeVideo.getTitle();
        this.mThumbnailUrl = youtubeVideo.getThumbnailUrl();
        this.mDuration = youtubeVideo.getDuration();
        this.mViews = youtubeVideo.getViews();
        // The only base field this constructor fills, taken from the video's path.
        this.attachmentPath = youtubeVideo.getPath();
    }

    /**
     * Restores both base and subclass fields from the one Bundle written into the Parcel.
     */
    public YoutubeAttachment(Parcel in) {
        Bundle myBundle = in.readBundle(YoutubeAttachment.class.getClassLoader());
        readFromBundle(myBundle);
    }

    public String getPublishedAt() {
        return mPublishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.mPublishedAt = publishedAt;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.mThumbnailUrl = thumbnailUrl;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public void setVideoId(String videoId) {
        this.mVideoId = videoId;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        this.mDuration = duration;
    }

    public String getViews() {
        return mViews;
    }

    public void setViews(String views) {
        this.mViews = views;
    }

    public String getUrl() {
        // Built on each call from YOUTUBE_LINK followed by mVideoId, independent of any value
        // passed to setUrl.
        return YOUTUBE_LINK + mVideoId;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    @Override
    protected void readFromBundle(Bundle myBundle) {
        // The base class restores its own fields first; the keys below must match those written in
        // writeBundleToParcel.
        super.readFromBundle(myBundle);

        this.mVideoId = myBundle.getString("mVideoId");
        this.mPublishedAt = myBundle.getString("mPublishedAt");
        this.mTitle = myBundle.getString("mTitle");
        this.mThumbnailUrl = myBundle.getString("mThumbnailUrl");
        this.mDuration = myBundle.getString("mDuration");
        this.mViews = myBundle.getString("mViews");
        this.mUrl = myBundle.getString("mUrl");
    }

    @Override
    public int attachmentType() {
        return LocalDB.TableAttachment.TYPE_YOUTUBE;
    }

    @Override
    public String defaultExtension() {
        return null;
    }

    @Override
    public String defaultMimeType() {
        return null;
    }

    @Override
    public BaseAttachment createCopy() {
        YoutubeAttachment youtubeAttachment = new YoutubeAttachment();
        youtubeAttachment.setVideoId(this.mVideoId);
        youtubeAttachment.setPublishedAt(this.mPublishedAt);
        youtubeAttachment.setTitle(this.mTitle);
        youtubeAttachment.setThumbnailUrl(this.mThumbnailUrl);
        youtubeAttachment.setDuration(this.mDuration);
        youtubeAttachment.setViews(this.mViews);
        youtubeAttachment.setUrl(this.mUrl);

        return youtubeAttachment;
    }

    @Override
    public void writeBundleToParcel(Bundle bundle) {
        // Adds this class's fields under keys equal to the field names, into a Bundle that the
        // caller supplies.
        bundle.putString("mVideoId", mVideoId);
        bundle.putString("mPublishedAt", mPublishedAt);
        bundle.putString("mTitle", mTitle);
        bundle.putString("mThumbnailUrl", mThumbnailUrl);
        bundle.putString("mDuration", mDuration);
        bundle.putString("mViews", mViews);
        bundle.putString("mUrl", mUrl);
    }

    /**
     * Routes unparcelling through the Parcel constructor, which then calls readFromBundle.
     */
    public static final Parcelable.Creator<YoutubeAttachment> CREATOR = new Parcelable.Creator<YoutubeAttachment>() {
        public YoutubeAttachment[] newArray(int size) {
            return new YoutubeAttachment[size];
        }

        public YoutubeAttachment createFromParcel(Parcel source) {
            return new YoutubeAttachment(source);
        }
    };
}
