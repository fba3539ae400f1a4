package com.obmeNex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
 * panel under Robolectric, its host here, with the app's log on the terminal, then each screen named
 * in -Dscreens (e.g. MainActivity,SecureActivity), in order, by explicit intent, as nothing in the
 * app opens them. The host's part: media info for the raw sounds, so that MediaPlayer.create can
 * open them, and the security screen's camera setting (IPCAM) pointed at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LinphoneMiniActivity panel = Robolectric.buildActivity(LinphoneMiniActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("started " + panel.getLocalClassName() + ", which opened "
                + (next == null ? "nothing" : next.getComponent().getShortClassName()));
        panel.getSharedPreferences("PREF_DATA", 0).edit().putString("IPCAM", "http://127.0.0.1:8090/").commit();
        for (String name : System.getProperty("screens", "").split(",")) {
            if (name.isEmpty()) continue;
            Intent intent = new Intent().setClassName(panel, "com.obmeNex." + name);
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(name + (screen.isFinishing() ? " started and ended" : " is in front"));
        }
    }
}
