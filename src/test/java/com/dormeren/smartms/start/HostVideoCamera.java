package com.dormeren.smartms.start;

import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part of the phone's video camera, a plain stand-in for the camera device: Robolectric
 * opens the camera (ShadowCamera) and keeps the recorder's settings (ShadowMediaRecorder); here
 * the preview's surface is created once its view is on screen, and the recorder's stop() leaves at
 * its output file a short MP4 clip of the time recorded (AttachmentJourneyTest.mp4: ftyp, moov with
 * mvhd's duration and a trak's tkhd with the recorder's video size). (Set for every test in
 * robolectric.properties.)
 */
public class HostVideoCamera {

    /** The surface a SurfaceView shows is created when the view is attached to its window. */
    @Implements(SurfaceView.class)
    public static class Preview extends ShadowSurfaceView {

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback callback : getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(getFakeSurfaceHolder());
            }
        }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {

        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = System.currentTimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            int duration = (int) (System.currentTimeMillis() - started);
            try {
                Files.write(Paths.get(getOutputPath()), AttachmentJourneyTest.mp4(getVideoWidth(), getVideoHeight(), duration));
            } catch (Exception e) {
                throw new IllegalStateException("the clip could not be written", e);
            }
        }
    }
}
