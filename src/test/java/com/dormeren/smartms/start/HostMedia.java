package com.dormeren.smartms.start;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part of the phone's media framework, which Robolectric answers only with what a test
 * registers: what a device's platform reads from the media file itself. A WAV's duration comes from
 * its header, an MP4's from its mvhd box and its picture size from its first track's tkhd box (a
 * fixed size without one); a video's frame is a plain placeholder picture of that size, the host
 * having no decoder. A file with no readable duration is refused, as on a device. (Set for every
 * test in robolectric.properties.)
 */
public final class HostMedia {

    private HostMedia() {
    }

    /** What the platform reads of a media file: its duration in ms, its container's type, its picture size (null for sound). */
    static final class Media {
        final long duration;
        final String mimeType;
        final int[] size;

        Media(long duration, String mimeType, int[] size) {
            this.duration = duration;
            this.mimeType = mimeType;
            this.size = size;
        }
    }

    /** The media file at the path, or null when no duration can be read from it. */
    static Media read(String path) {
        try {
            ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
            if (type(file, 0).equals("RIFF") && type(file, 8).equals("WAVE")) {
                // chunks: id, little-endian size, content (padded to even); fmt's byte rate at 8
                ByteBuffer chunks = file.position(12).slice().order(ByteOrder.LITTLE_ENDIAN);
                long byteRate = 0;
                while (chunks.remaining() >= 8) {
                    String id = type(chunks, chunks.position());
                    long size = chunks.getInt(chunks.position() + 4) & 0xffffffffL;
                    if (id.equals("fmt ")) {
                        byteRate = chunks.getInt(chunks.position() + 16) & 0xffffffffL;
                    } else if (id.equals("data") && byteRate > 0) {
                        return new Media(size * 1000 / byteRate, "audio/x-wav", null);
                    }
                    chunks.position((int) (chunks.position() + 8 + size + (size & 1)));
                }
                return null;
            }
            ByteBuffer mvhd = Mp4Boxes.find(file, "moov", "mvhd");
            if (mvhd == null) {
                return null;
            }
            // version 1 has 64-bit times and duration
            boolean wide = mvhd.get(0) == 1;
            long timescale = mvhd.getInt(wide ? 20 : 12) & 0xffffffffL;
            long duration = wide ? mvhd.getLong(24) : mvhd.getInt(16) & 0xffffffffL;
            int[] size = { 176, 144 };
            ByteBuffer tkhd = Mp4Boxes.find(file, "moov", "trak", "tkhd");
            if (tkhd != null) {
                // width and height in 16.16 fixed point, after the matrix
                int at = tkhd.get(0) == 1 ? 88 : 76;
                if (tkhd.getInt(at) >>> 16 > 0 && tkhd.getInt(at + 4) >>> 16 > 0) {
                    size = new int[] { tkhd.getInt(at) >>> 16, tkhd.getInt(at + 4) >>> 16 };
                }
            }
            return timescale == 0 ? null : new Media(duration * 1000 / timescale, "video/mp4", size);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String type(ByteBuffer in, int at) {
        byte[] name = new byte[4];
        for (int i = 0; i < 4; i++) {
            name[i] = in.get(at + i);
        }
        return new String(name, StandardCharsets.ISO_8859_1);
    }

    /** The retriever: the file's duration and type through Robolectric's metadata, and its frame. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {

        private int[] frameSize;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            Media media = read(path);
            if (media == null) {
                throw new IllegalArgumentException("setDataSource failed: no media in " + path);
            }
            DataSource source = DataSource.toDataSource(path);
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(media.duration));
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, media.mimeType);
            frameSize = media.size;
            setDataSource(source);
        }

        /** A plain picture of the video's size (none for sound), at any time. */
        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            if (frameSize == null) {
                return null;
            }
            Bitmap frame = Bitmap.createBitmap(frameSize[0], frameSize[1], Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.DKGRAY);
            return frame;
        }
    }

    /** The player: Robolectric's, told the file's duration through its media info, plays it to completion. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            Media media = read(path);
            if (media != null) {
                addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) media.duration, 0));
            }
            super.setDataSource(path);
        }
    }
}
