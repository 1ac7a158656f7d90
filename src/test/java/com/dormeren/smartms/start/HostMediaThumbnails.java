package com.dormeren.smartms.start;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part of the phone's media store thumbnails: the platform decodes them with
 * ImageDecoder, which Robolectric's default graphics (the only ones on every host) cannot run; this
 * reads the image from the media store and scales it to the thumbnail size, as a device's media
 * store hands it out. (Set for every test in robolectric.properties.)
 */
@Implements(MediaStore.Images.Thumbnails.class)
public class HostMediaThumbnails {

    @Implementation
    protected static Bitmap getThumbnail(ContentResolver resolver, long imageId, int kind, BitmapFactory.Options options) {
        try (InputStream in = resolver.openInputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId))) {
            Bitmap image = BitmapFactory.decodeStream(in);
            int size = kind == MediaStore.Images.Thumbnails.MICRO_KIND ? 96 : 512;
            float scale = Math.min(1f, (float) size / Math.max(image.getWidth(), image.getHeight()));
            return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                    Math.max(1, Math.round(image.getHeight() * scale)), true);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
