package com.dormeren.smartms.start;

import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The host's part of the phone's video camera, a plain stand-in for the camera device: Robolectric
 * opens the camera (ShadowCamera) and keeps the recorder's settings (ShadowMediaRecorder); here
 * the preview's surface is created once its view is on screen, and the recorder's stop() leaves at
 * its output file a short MP4 clip of the time recorded: its ftyp box and its moov box, whose mvhd
 * holds the duration (ms) and whose video track's tkhd the recorder's video size. (Set for every
 * test in robolectric.properties.)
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
            try (FileOutputStream clip = new FileOutputStream(getOutputPath())) {
                clip.write(box("ftyp", "isom".getBytes(), new byte[]{0, 0, 2, 0}, "isommp42".getBytes()));
                clip.write(box("moov", box("mvhd", ints(0, 0, 0, 1000, duration, 0x10000, 0x1000000, 0, 0),
                        matrix(), new byte[24], ints(2)),
                        box("trak", box("tkhd", ints(3, 0, 0, 1, 0, duration, 0, 0, 0, 0),
                                matrix(), ints(getVideoWidth() << 16, getVideoHeight() << 16)))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** A box: its size, its type, then its parts. */
        private static byte[] box(String type, byte[]... parts) throws IOException {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (byte[] part : parts) {
                content.write(part);
            }
            ByteArrayOutputStream box = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(box);
            out.writeInt(8 + content.size());
            out.writeBytes(type);
            content.writeTo(out);
            return box.toByteArray();
        }

        private static byte[] ints(int... values) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int value : values) {
                out.writeInt(value);
            }
            return bytes.toByteArray();
        }

        /** The unit matrix of a movie and its tracks (16.16 and 2.30 fixed point). */
        private static byte[] matrix() throws IOException {
            return ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        }
    }
}
