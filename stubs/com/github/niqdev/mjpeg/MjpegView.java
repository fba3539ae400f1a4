// Small working replacement for the MJPEG view library (not served): the view the app drives.
package com.github.niqdev.mjpeg;

public interface MjpegView {
    void setSource(MjpegInputStream stream);

    void setDisplayMode(DisplayMode mode);

    void showFps(boolean show);

    void stopPlayback();

    void clearStream();
}
