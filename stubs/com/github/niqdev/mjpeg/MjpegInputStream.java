// Small working replacement for the MJPEG view library (not served): reads the JPEG frames of a
// multipart MJPEG stream, each from its start marker FFD8 to its end marker FFD9.
package com.github.niqdev.mjpeg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MjpegInputStream extends BufferedInputStream {
    MjpegInputStream(InputStream in) {
        super(in);
    }

    /** The next frame's bytes, or null at the end of the stream. */
    public byte[] readFrame() throws IOException {
        int prev = 0, b;
        while ((b = read()) >= 0 && !(prev == 0xFF && b == 0xD8)) {
            prev = b;
        }
        if (b < 0) {
            return null;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xFF);
        frame.write(0xD8);
        prev = 0;
        while ((b = read()) >= 0) {
            frame.write(b);
            if (prev == 0xFF && b == 0xD9) {
                return frame.toByteArray();
            }
            prev = b;
        }
        return null;
    }
}
