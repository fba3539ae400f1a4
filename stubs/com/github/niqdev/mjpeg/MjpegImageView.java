// Small working replacement for the MJPEG view library (not served): the view of the layouts. A
// reader thread decodes each frame of its source and shows it on the main thread.
package com.github.niqdev.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

/**
 * showFps has an empty body in this stub, unlike the library's view, which draws a
 * frames-per-second counter over the picture when it is turned on.
 */
public class MjpegImageView extends ImageView implements MjpegView {
    private MjpegInputStream source;
    private volatile Thread reader;

    public MjpegImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSource(MjpegInputStream stream) {
        stopPlayback();
        source = stream;
        reader = new Thread(() -> {
            try {
                byte[] frame;
                while (reader == Thread.currentThread() && (frame = stream.readFrame()) != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                    post(() -> setImageBitmap(bitmap));
                }
            } catch (IOException e) {
                Log.i("MjpegImageView", "stream closed: " + e);
            }
        }, "mjpeg reader");
        reader.start();
    }

    public void setDisplayMode(DisplayMode mode) {
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void showFps(boolean show) {
    }

    public void stopPlayback() {
        reader = null;
    }

    public void clearStream() {
        stopPlayback();
        if (source != null) {
            try {
                source.close();
            } catch (IOException e) {
                Log.i("MjpegImageView", "close: " + e);
            }
            source = null;
        }
        setImageDrawable(null);
    }
}
