/*
 * Plays an animated GIF in an ImageView by decoding frames on a background thread and posting each
 * frame to the main thread for display. Playback begins only when startGifAnimation has set the
 * animating flag and setBytes has supplied a decoder, in either order, and no animation thread is
 * currently held. stopGifAnimation clears the flag and interrupts the thread. clearGifAnimation
 * also marks the state for release, and the exiting thread then posts a main-thread runnable that
 * recycles the last frame and drops the decoder and thread. The animating, shouldClear and
 * currentFrame fields are shared between the two threads.
 */
package com.dormeren.smartms.ui.view.attachment.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.Logger;

public class GifImageView extends ImageView implements Runnable {

    private static final String TAG = Logger.getTagForClass(GifImageView.class);
    private Thread animationThread;
    private GifDecoder gifDecoder;
    private Bitmap currentFrame;
    /**
     * Bound to the main looper, so frame updates and cleanup run on the UI thread, where the view
     * may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs once per posted frame. It shows the latest frame only if it is still a valid bitmap,
     * then notifies the listener.
     */
    private final Runnable updateResults = new Runnable() {
        @Override
        public void run() {
            if (BitmapUtil.isValidBitmap(currentFrame)) {
                setImageBitmap(currentFrame);
                if (mStartAnimationListener != null) {
                    mStartAnimationListener.onStartAnimation();
                }
            }
        }
    };
    private IStartAnimation mStartAnimationListener;
    private boolean animating;
    private boolean shouldClear;
    /**
     * Set by setImageDrawable to skip exactly one later requestLayout call.
     */
    private boolean mIgnoreNextRequestLayout = false;
    /**
     * Releases the current frame, the decoder and the animation thread.
     * Posted to the main thread from run when a clear was requested.
     */
    private final Runnable cleanupRunnable = new Runnable() {

        @Override
        public void run() {
            if (BitmapUtil.isValidBitmap(currentFrame)) {
                currentFrame.recycle();
                currentFrame = null;
            }
            gifDecoder = null;
            animationThread = null;
            shouldClear = false;
        }
    };

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartAnimationListener(IStartAnimation listener) {
        mStartAnimationListener = listener;
    }

    @Override
    public void requestLayout() {
        if (!mIgnoreNextRequestLayout) {
            super.requestLayout();
        }
        // The flag is reset whether or not the call was skipped, so only one request is dropped
        // for each time it is set.
        mIgnoreNextRequestLayout = false;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        //Before Ice Cream Sandwich
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Drawable currentDrawable = getDrawable();
            // Example: if the current frame is 120 by 90 and the new one is also 120 by 90, the
            // flag is set and the layout request from super.setImageDrawable is skipped. A 120 by
            // 100 frame leaves the flag false.
            if (currentDrawable != null && currentDrawable != drawable) {
                int iwidth = currentDrawable.getIntrinsicWidth();
                int iheight = currentDrawable.getIntrinsicHeight();
                mIgnoreNextRequestLayout = iheight == drawable.getIntrinsicHeight() && iwidth == drawable.getIntrinsicWidth();
            }
        }
        super.setImageDrawable(drawable);
    }

    /**
     * Sets the content of the GifImageView from a byte array.
     */
    public void setBytes(byte[] gifBytes) {
        gifDecoder = new GifDecoder();
        // New bytes replace what a pending clear would have released, so they play again.
        shouldClear = false;
        try {
            gifDecoder.read(gifBytes);
        } catch (OutOfMemoryError e) {
            // With the decoder dropped, canStart stays false and no thread is created for the bad
            // data.
            gifDecoder = null;
            Logger.w(TAG, "setBytes : OutOfMemoryError");
            return;
        }

        // Starts only if startGifAnimation was already called; otherwise the decoder waits until
        // it is.
        if (canStart()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    /**
     * Start the animation
     */
    public void startGifAnimation() {
        animating = true;
        if (canStart()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    /**
     * Checks is the GifAnimaition is running
     *
     * @return true, if it is running, otherwise false
     */
    public boolean isGifAnimating() {
        return animating;
    }

    /**
     * Stops the Animation
     */
    public void stopGifAnimation() {
        Logger.d(TAG, "stop gif animation");
        animating = false;
        if (animationThread != null) {
            animationThread.interrupt();
            // Clearing the reference lets canStart allow a new thread on the next start.
            animationThread = null;
        }
    }

    public void clearGifAnimation() {
        Logger.d(TAG, "clear gif animation");
        // Set before stopping, so the exiting thread sees it and posts cleanupRunnable.
        shouldClear = true;
        stopGifAnimation();
    }

    private boolean canStart() {
        // All three conditions must hold, which keeps a second thread from starting while one is
        // referenced.
        return animating && gifDecoder != null && animationThread == null;
    }

    @Override
    public void run() {
        // A clear requested before the thread began skips playback and goes straight to cleanup.
        if (!shouldClear) {
            int n = gifDecoder.getFrameCount();
            gifDecoder.setFrameCount(n);
            do {
                // Each pass of this loop plays every frame once. The enclosing do-while repeats
                // the sequence until animating turns false or the thread is interrupted.
                for (int i = 0; i < n; i++) {
                    if (animating) {
                        try {
                            currentFrame = gifDecoder.getNextFrame();
                            // Checked again because stop may have been called while the frame was
                            // being decoded.
                            if (animating)
                                handler.post(updateResults);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // A frame that fails to decode is logged and skipped, and the loop
                            // still advances to the next one.
                            Logger.w(TAG, "run : ArrayIndexOutOfBoundsException");
                        } catch (IllegalArgumentException e) {
                            Logger.w(TAG, "run : IllegalArgumentException");
                        }
                    } else
                        break;
                    if (animating) {
                        gifDecoder.advance();
                        try {
                            // Waits for the frame's delay. An interrupt from stopGifAnimation ends
                            // the sleep early, and the loop then exits.
                            Thread.sleep(gifDecoder.getNextDelay());
                        } catch (InterruptedException e) {
                            // Restoring the interrupt flag makes the do-while condition fail as
                            // well, since break only leaves the for loop.
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Exception e) {
                            // suppress exception
                        }
                    } else
                        break;
                }
            } while (animating && !Thread.currentThread().isInterrupted());
        }
        // Cleanup is posted to the main thread, where updateResults also runs, so a frame cannot
        // be recycled while it is being set.
        if (shouldClear)
            handler.post(cleanupRunnable);
    }

    /**
     * Callback from this class to inform the View each time a frame of the ImageView
     * has been displayed.
     */
    public interface IStartAnimation {
        public void onStartAnimation();
    }
}
