package com.obmeNex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Not a test (surefire's default includes skip the name): `mvn -q test -Dtest=Start` starts the
 * panel under Robolectric, its host here, with the app's log on the terminal. The host's part:
 * media info for the raw sounds, so that MediaPlayer.create can open them.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LinphoneMiniActivity panel = Robolectric.buildActivity(LinphoneMiniActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("started " + panel.getLocalClassName() + ", which opened "
                + (next == null ? "nothing" : next.getComponent().getShortClassName()));
    }
}
