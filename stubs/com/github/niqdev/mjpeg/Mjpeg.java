// Small working replacement for the MJPEG view library (not served): opens the HTTP stream on an
// I/O thread within the timeout and hands the stream, or the failure, to the main thread.
package com.github.niqdev.mjpeg;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.schedulers.Schedulers;

public class Mjpeg {
    public static Mjpeg newInstance() {
        return new Mjpeg();
    }

    public Observable<MjpegInputStream> open(String url, int timeoutSeconds) {
        Handler main = new Handler(Looper.getMainLooper());
        return Observable.fromCallable(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            return new MjpegInputStream(connection.getInputStream());
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.from(main::post));
    }
}
