package com.dormeren.smartms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: thumbnails, saving, rotation, blur.
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /** Longest side of the thumbnails sent with a message. */
    private static final int THUMBNAIL_MAX_SIDE = 320;
    /** Longest side of a picture taken for sending. */
    private static final int RESIZED_IMAGE_MAX_SIDE = 1280;
    private static final int PROGRESS_BITMAP_SIZE = 200;
    private static final int PROGRESS_STROKE_WIDTH = 12;

    /**
     * @return the screen's density factor (pixels per dp)
     */
    public static float getDensityFactor(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Saves the bitmap as a JPEG of quality 90.
     */
    public static void saveBitmap(Bitmap bitmap, File file) {
        save(bitmap, file, 90);
    }

    /**
     * Saves a preview (link, video, news picture) as a JPEG of quality 80.
     */
    public static void savePreviewBitmap(Bitmap bitmap, File file) {
        save(bitmap, file, 80);
    }

    /**
     * Saves a thumbnail small enough to travel in a SIP message: the JPEG quality goes down until
     * it fits in AttachmentUtil.getMaxThumbnailByteCapacity() bytes.
     */
    public static void saveSipThumbnail(Bitmap bitmap, File file) {
        int capacity = AttachmentUtil.getMaxThumbnailByteCapacity();
        byte[] bytes = null;
        for (int quality = 90; quality >= 10; quality -= 10) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bytes = out.toByteArray();
            if (bytes.length <= capacity) {
                break;
            }
        }
        write(bytes, file);
    }

    private static void save(Bitmap bitmap, File file, int quality) {
        if (!isValidBitmap(bitmap)) {
            Logger.w(TAG, "no bitmap to save into " + file);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        write(out.toByteArray(), file);
    }

    private static void write(byte[] bytes, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, "can not write " + file + ": " + e);
        }
    }

    /**
     * Tiles a bitmap background again (a repeat mode set in XML may get lost).
     */
    public static void fixBackgroundRepeat(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) background;
            bitmapDrawable.mutate();
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    /**
     * @return the bitmap scaled down (ratio kept) to fit in maxWidth x maxHeight, or null
     */
    public static Bitmap getAttachmentBitmapThumbnail(Context context, Bitmap bitmap, int maxWidth, int maxHeight) {
        if (!isValidBitmap(bitmap)) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * @return the media store thumbnail of the image, scaled to the thumbnail size, or null
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getDesiredThumbnailBitmap(String imageId, Context context) {
        try {
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                    Long.parseLong(imageId), MediaStore.Images.Thumbnails.MINI_KIND, null);
            return getDesiredThumbnailBitmap(bitmap);
        } catch (RuntimeException e) {
            Logger.w(TAG, "no thumbnail for image " + imageId + ": " + e);
            return null;
        }
    }

    public static Bitmap getDesiredThumbnailBitmap(Bitmap bitmap) {
        return getAttachmentBitmapThumbnail(null, bitmap, THUMBNAIL_MAX_SIDE, THUMBNAIL_MAX_SIDE);
    }

    /**
     * Decodes the image, sampled down so that its longest side is near RESIZED_IMAGE_MAX_SIDE.
     */
    public static Bitmap resizeImage(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= RESIZED_IMAGE_MAX_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = resolver.openInputStream(uri);
        try {
            return rotateBitmapIfRequired(context, uri, BitmapFactory.decodeStream(in, null, options));
        } finally {
            in.close();
        }
    }

    /**
     * @return the bitmap turned upright as the image's EXIF orientation tells
     */
    public static Bitmap rotateBitmapIfRequired(Context context, Uri uri, Bitmap bitmap) {
        int degrees = 0;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degrees = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degrees = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degrees = 270;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.w(TAG, "no orientation for " + uri + ": " + e);
        }
        if (degrees == 0 || !isValidBitmap(bitmap)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * @return a blurred copy of the bitmap; radius is the blur's reach in pixels
     */
    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        boxBlur(pixels, buffer, w, h, radius, true);
        boxBlur(buffer, pixels, w, h, radius, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One pass of a box blur along the rows (horizontal) or the columns.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[horizontal ? line * w + k : k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                out[horizontal ? line * w + i : i * w + line] =
                        ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    /**
     * @return a square bitmap with a ring of the color covering percentage of the circle,
     * clockwise from the top
     */
    public static Bitmap drawCircularBorderProgressBar(int percentage, int color) {
        Bitmap bitmap = Bitmap.createBitmap(PROGRESS_BITMAP_SIZE, PROGRESS_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PROGRESS_STROKE_WIDTH);
        float inset = PROGRESS_STROKE_WIDTH / 2f;
        RectF oval = new RectF(inset, inset, PROGRESS_BITMAP_SIZE - inset, PROGRESS_BITMAP_SIZE - inset);
        canvas.drawArc(oval, -90, 360f * percentage / 100f, false, paint);
        return bitmap;
    }
}
