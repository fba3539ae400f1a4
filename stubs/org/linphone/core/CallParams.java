// Stand-in for the Linphone engine's call parameters (see Factory): keeps what it is told.
package org.linphone.core;

public class CallParams {
    private boolean video;
    private int audioBandwidthLimit;

    public void enableVideo(boolean enable) {
        video = enable;
    }

    public void setAudioBandwidthLimit(int kbits) {
        audioBandwidthLimit = kbits;
    }
}
