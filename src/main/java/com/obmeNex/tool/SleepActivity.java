/*
 * Shows a full-screen sleep layout that ends on the first touch. On creation it marks IS_SLEEP as
 * SLEEP in PREF_DATA, clears SEC_SLEEP, and cancels and drops LinphoneMiniActivity's pending sleep
 * callback. A touch and onPause both clear IS_SLEEP again. hideSystemUI is reapplied whenever
 * focus or system bar visibility changes, so the bars stay hidden while the screen is up.
 */
package com.obmeNex.tool;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obmeNex.LinphoneMiniActivity;
import com.sipCall.ehomeSip.R;

public class SleepActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep);

        storePrefs("IS_SLEEP","SLEEP");
        storePrefs("SEC_SLEEP",null);

        // Removing the runnable before nulling the handler stops a queued sleep runnable from
        // firing while this screen is already showing; the null check covers the case where no
        // handler was set.
        if(LinphoneMiniActivity.sleep_handler!=null)
        {
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }

        View sec_sleep_root = findViewById(R.id.sleep_root);
        sec_sleep_root.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                storePrefs("IS_SLEEP",null);
                finish();
                // Returning false leaves the event unconsumed, but finish still ends the activity
                // on the first touch event received.
                return false;
            }
        });

        View decorView = getWindow().getDecorView();
// Dim the system bars.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);

        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Both branches hide the bars again; only a touch ends the screen.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        {
                            hideSystemUI();
                        } else {

                            hideSystemUI();
                        }
                    }
                });

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clearing IS_SLEEP here as well covers leaving the screen without a touch, such as
        // another activity coming to the front.
        storePrefs("IS_SLEEP", null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the hidden bars on every focus change.
        hideSystemUI();
    }
    private void hideSystemUI()
    {
// Enables regular immersive mode.
// For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
// Or for "sticky immersive" mode, replace it with
// SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }
    private void storePrefs(String key, String value)
    {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        // commit writes synchronously on the calling thread, and a null value removes the key
        // instead of storing it.
        settings.edit().putString(key, value).commit();
    }
}
