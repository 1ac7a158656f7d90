package com.dormeren.smartms.start;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the boxes of an MP4 (ISO base media) file: each box is a 32-bit size (1: a 64-bit size
 * follows the type; 0: to the end), a four-letter type, then its content.
 */
public final class Mp4Boxes {

    private Mp4Boxes() {
    }

    /** The content of the first box along the path of types (e.g. "moov", "mvhd"), or null. */
    public static ByteBuffer find(ByteBuffer boxes, String... path) {
        ByteBuffer in = boxes.slice();
        for (String type : path) {
            ByteBuffer found = null;
            while (found == null && in.remaining() >= 8) {
                int start = in.position();
                long size = in.getInt() & 0xffffffffL;
                byte[] name = new byte[4];
                in.get(name);
                if (size == 1) {
                    size = in.getLong();
                } else if (size == 0) {
                    size = in.limit() - start;
                }
                if (size < in.position() - start || size > in.limit() - start) {
                    return null;
                }
                if (new String(name, StandardCharsets.ISO_8859_1).equals(type)) {
                    found = in.slice();
                    found.limit((int) (size - (in.position() - start)));
                }
                in.position((int) (start + size));
            }
            if (found == null) {
                return null;
            }
            in = found;
        }
        return in;
    }
}
