package com.dormeren.smartms.ui.view.attachment.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * GIF decoder of GifImageView: read the bytes, then repeat getNextFrame (show it), advance, wait
 * getNextDelay() ms. The decoding is Glide's gifdecoder; each frame gets a new bitmap.
 */
public class GifDecoder extends StandardGifDecoder {

    private int mFrameCount = -1;
    private int mShownFrame = -1;

    public GifDecoder() {
        super(new SimpleBitmapProvider());
    }

    /**
     * The frame to show now: the first one on the first call, then the one advance() moved to.
     */
    @Override
    public synchronized Bitmap getNextFrame() {
        if (getCurrentFrameIndex() < 0) {
            advance();
        }
        mShownFrame = getCurrentFrameIndex();
        return super.getNextFrame();
    }

    /**
     * How long the frame last returned by getNextFrame() stays shown, in ms.
     */
    @Override
    public int getNextDelay() {
        return mShownFrame >= 0 ? getDelay(mShownFrame) : super.getNextDelay();
    }

    /**
     * Limits playback to the first frameCount frames (at most the frames the GIF has).
     */
    public void setFrameCount(int frameCount) {
        mFrameCount = frameCount;
    }

    @Override
    public int getFrameCount() {
        int count = super.getFrameCount();
        return mFrameCount >= 0 ? Math.min(mFrameCount, count) : count;
    }

    private static class SimpleBitmapProvider implements BitmapProvider {

        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
