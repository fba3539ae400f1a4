package com.obmeNex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for the tests: media info for the raw sounds, the statics that a fresh start of
 * the app begins with, and the user's touches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected Application app;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LinphoneMiniManager.mLinphoneCore = null;
        LinphoneMiniManager.isSos = false;
        LinphoneMiniManager.isInvade = false;
        LinphoneMiniActivity.isSetOn = false;
        LinphoneMiniActivity.warning = false;
        LinphoneMiniActivity.answer_state = "0";
        LinphoneMiniActivity.end_state = "0";
        LinphoneMiniActivity.sleep_handler = null;
        LinphoneMiniActivity.ctx = null;
        LinphoneMiniActivity.ServerIP = "";
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("PREF_DATA", 0);
    }

    /** A stored account, as the settings screen leaves it, and a panel that has run before. */
    protected void storeAccount(String url) {
        prefs().edit().putString("USER", "1001").putString("DOMAIN", "sip.test:5070").putString("PWD", "secret")
                .putString("URL", url).putString("READERID", "42").putString("NUM", "1000").commit();
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("isFirstRun", false).commit();
    }

    protected static LinphoneMiniActivity startPanel() {
        LinphoneMiniActivity panel = Robolectric.buildActivity(LinphoneMiniActivity.class).setup().get();
        idle();
        return panel;
    }

    /** The intercom screen, which creates the SIP core the calls run through. */
    protected static MainActivity startIntercom() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** How many broadcasts of that action carried that command. */
    protected static int sent(Application app, String action, String command) {
        return (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction()) && command.equals(intent.getStringExtra("COMMAND")))
                .count();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Runs the main looper until the condition holds, while other threads do their part. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** A quick horizontal fling across the view, from left to right. */
    protected static void swipeRight(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 100, 0));
        idle();
    }
}
