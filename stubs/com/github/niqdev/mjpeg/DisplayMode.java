// Small working replacement for the MJPEG view library (not served): how a frame is fitted.
package com.github.niqdev.mjpeg;

public enum DisplayMode {
    BEST_FIT
}
