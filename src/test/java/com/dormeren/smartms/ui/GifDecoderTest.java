/*
 * Decodes a two-frame GIF and steps through it as the player does, checking each frame's colour,
 * the delay reported after each advance, and that playback wraps back to the first frame.
 */
package com.dormeren.smartms.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dormeren.smartms.ui.view.attachment.gif.GifDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    /** A 1x1 GIF89a of two frames: red for 100 ms, then blue for 250 ms. */
    private static final byte[] TWO_FRAMES = bytes(
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0,
            0xFF, 0, 0, 0, 0, 0xFF,
            0x21, 0xF9, 4, 0, 10, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0,
            2, 2, 0x44, 0x01, 0,
            0x21, 0xF9, 4, 0, 25, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0,
            2, 2, 0x4C, 0x01, 0,
            0x3B);

    /**
     * Takes ints so values above 0x7F can be written without casts. The byte cast keeps the low 8
     * bits, so 0xFF becomes -1.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** The order GifImageView plays a GIF in: frame, advance, wait that frame's delay. */
    @Test
    public void framesComeWithTheirDelaysInPlayingOrder() {
        GifDecoder decoder = new GifDecoder();
        decoder.read(TWO_FRAMES);
        assertEquals(2, decoder.getFrameCount());

        Bitmap first = decoder.getNextFrame();
        decoder.advance();
        assertEquals(Color.RED, first.getPixel(0, 0));
        // After advance, the delay read is that of the frame just shown: 100 ms for red.
        assertEquals(100, decoder.getNextDelay());

        Bitmap second = decoder.getNextFrame();
        decoder.advance();
        assertEquals(Color.BLUE, second.getPixel(0, 0));
        assertEquals(250, decoder.getNextDelay());

        // After the second frame, the decoder wraps around to the first frame again.
        assertEquals(Color.RED, decoder.getNextFrame().getPixel(0, 0));
    }
}
