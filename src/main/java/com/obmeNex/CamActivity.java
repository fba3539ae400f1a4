/*
 * Shows a full-screen camera screen: a WebView loads a server video page and, once the page has
 * loaded, is told which webcam source to play, chosen by eight buttons. One Handler, secHandler,
 * runs UI work by message code. Codes 0 and 1 tear down or raise an incoming-call overlay with its
 * wake lock and audio routing, 2 swaps the MJPEG view for a video fragment, 3–5 recolour the
 * registration dot, and 37 and 47 set up and load the WebViews. The registration receiver,
 * setRegis and the JavaScript bridge post to that handler rather than touching views themselves. A
 * 30-second sleep timer, held in static fields of LinphoneMiniActivity, finishes the activity back
 * to "PANEL" unless LinphoneMiniManager.isSos or isInvade is set. The current screen name is
 * written under "ACT" in the "PREF_DATA" preferences on each transition.
 */
package com.obmeNex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.niqdev.mjpeg.DisplayMode;
import com.github.niqdev.mjpeg.Mjpeg;
import com.github.niqdev.mjpeg.MjpegView;
import com.sipCall.ehomeSip.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class CamActivity extends AppCompatActivity implements View.OnClickListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnLongClickListener {

    /**
     * Action that mUsbReceiver is registered for; senders broadcast an Intent with this action and
     * a "COMMAND" string extra.
     */
    public static final String CAM_RECV = "CAM";
    /**
     * Static handle to the latest instance, reassigned in onCreate, onResume and onActivityResult,
     * so it follows whichever instance last went through one of those.
     */
    static CamActivity cam_ins;
    /**
     * Layout that hosts the WebViews; onPause and onDestroy remove sec_web (and onDestroy also
     * vid_web) from it before destroying them.
     */
    private static RelativeLayout root;
    /**
     * Static, so it outlives a single instance; onPause sets it to null and onResume looks it up
     * again by id before message 47 uses it.
     */
    private static WebView vid_web;
    /**
     * Handled by message 37 and torn down in onPause and onDestroy; every teardown path checks it
     * for null first.
     */
    private static WebView sec_web = null;
    private static int REQUEST_CODE = 0;
    /**
     * Camera number appended to vid_source when the video page finishes loading. The buttons set
     * it to 1–8 and it starts at 1; being static, the last choice carries over to a new instance
     * in the same process.
     */
    private static int webcam_sn = 1;
    private ImageView btnRegis;
    private Button ipcam1, ipcam2, ipcam3, ipcam4, ipcam5, ipcam6;
    private Button ipcam7, ipcam8;
    private LayoutInflater inflater;
    public String vid_url = LinphoneMiniActivity.ServerIP + "/index/backend/webVid.php";
    /**
     * Per-camera source URL base without a scheme, built once from ServerIP when the instance is
     * constructed. A later change to ServerIP is not seen by this field, while the page URL in
     * message 47 is rebuilt each time.
     */
    public String vid_source = LinphoneMiniActivity.ServerIP + "/sipServ/index/backend/API_sql.php?webcam_sn=";

    /**
     * Registered in onResume and unregistered in onPause, so registration results recolour the dot
     * only while this screen is in front. registerCode 503 posts message 4 (red) and 200 posts
     * message 5 (green). Any other code, or a missing extra read as 0, changes nothing.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MyReceiver", "onReceive: " + action);

            if (action.equals("com.tc.sipintercom.sipregister")) {
                Log.d("MyReceiver", "onReceive: " + intent.getIntExtra("registerCode", 0));
                Log.d("MyReceiver", "onReceive: " + intent.getStringExtra("registerMsg"));
                if (intent.getIntExtra("registerCode", 0) == 503)  // 註冊失敗按鈕為紅色
                {
                    Message msg = new Message();
                    msg.what = 4;
                    secHandler.sendMessage(msg);
                    Log.i("PANEL_--", "註冊失敗>>>");
                }
                if (intent.getIntExtra("registerCode", 0) == 200)   //註冊成功按鈕為綠色
                {
                    Message msg = new Message();
                    msg.what = 5;
                    secHandler.sendMessage(msg);
                    Log.i("PANEL_--", "註冊成功>>>");
                }
            }
        }
    };

    /**
     * Registered for CAM_RECV from onCreate to onDestroy, so it stays active while the activity is
     * paused. RELEASE, CALL_END and SLEEP_MODE each restart the 30-second sleep timer. RELEASE
     * clears the SOS flag first, so that the timer can actually finish the activity when it fires.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("COMMAND");
            intent.getIntExtra("state", 0);
            // A null or empty COMMAND is ignored; the null test must come first so that length()
            // is never called on null.
            if (command != null && command.length() > 0 && command != "") {
                if (command.equals("RELEASE")) {
                    LinphoneMiniManager.isSos = false;
                    startSleepMode();
                }
                if (command.equals("CALL_END")) {
                    startSleepMode();
                }
                if (command.equals("SLEEP_MODE")) {
                    startSleepMode();
                }
            }
        }
    };

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the activity,
     * the main thread, and every view change below runs there whoever sent the message.
     */
    public Handler secHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Incoming call. Any wake lock still held is released before a new one is created, so
            // the old reference is not overwritten while still held. The new lock turns the screen
            // on and keeps it bright until message 0 releases it.
            if (msg.what == 1) {
                MainActivity.pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (MainActivity.wl != null && MainActivity.wl.isHeld())
                    MainActivity.wl.release();
                MainActivity.wl = MainActivity.pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "blk:bright");
                MainActivity.wl.acquire();

                // Kept in a static MainActivity field so that message 0 can later find and detach
                // the overlay from its parent.
                MainActivity.tmpView = getLayoutInflater().inflate(R.layout.receive, null);
                Log.i("INFLATE**", "OK");
                getWindow().addContentView(MainActivity.tmpView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                PanelCallFragment panelCallFragment = new PanelCallFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameContainer, panelCallFragment, "TAG");
                // commitAllowingStateLoss lets the fragment swap happen even after the activity
                // state was saved; exceptions are swallowed so that the handler keeps running.
                try {
                    transaction.commitAllowingStateLoss();
                } catch (Exception e) {

                }
            }

            // Call ended: release the wake lock, restore voice-call audio, remove the fragments
            // added by messages 1 ("TAG") and 2 ("TAG02"), detach the overlay and show the MJPEG
            // view again.
            if (msg.what == 0) {
                if (MainActivity.wl != null) {
                    Log.v("Screen lgt--", "Releasing wakelock");
                    // release() on a lock that is no longer held throws a RuntimeException;
                    // catching it lets the rest of the teardown run.
                    try {
                        MainActivity.wl.release();
                    } catch (Throwable th) {
                        // ignored
                    }
                } else {
                    Log.e("Screen lgt", "Wakelock reference is null");
                }

                LinphoneMiniActivity.am.setMode(AudioManager.STREAM_VOICE_CALL);
                // Voice-call volume goes to the stream's maximum with flags 0, so no volume UI is
                // shown; the speakerphone is then switched off if it was on.
                LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                Boolean if_open = LinphoneMiniActivity.am.isSpeakerphoneOn();
                if (if_open) {
                    LinphoneMiniActivity.am.setSpeakerphoneOn(false);
                }

                Fragment vid_fragment = getSupportFragmentManager().findFragmentByTag("TAG");
                Fragment sec_fragment = getSupportFragmentManager().findFragmentByTag("TAG02");
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (vid_fragment != null) {
                    transaction.remove(vid_fragment);
                    org.linphone.mediastream.Log.i("YES REMOVED *");
                    try {
                        transaction.commitAllowingStateLoss();
                        org.linphone.mediastream.Log.i("COMMIT SUCCESS *");
                    } catch (Exception e) {

                    }
                }

                if (sec_fragment != null) {
                    transaction.remove(sec_fragment);
                    org.linphone.mediastream.Log.i("YES REMOVED * 02");
                    try {
                        transaction.commitAllowingStateLoss();
                        org.linphone.mediastream.Log.i("COMMIT SUCCESS * 02");
                    } catch (Exception e) {

                    }
                }
                // The overlay is detached only while it still has a parent, so a repeated message
                // 0 does not fail here.
                if (MainActivity.tmpView != null && MainActivity.tmpView.getParent() != null) {
                    ((ViewGroup) MainActivity.tmpView.getParent()).removeView(MainActivity.tmpView);
                }

                if (((View) mjpegView1).getVisibility() != View.VISIBLE) {
                    ((View) mjpegView1).setVisibility(View.VISIBLE);
                }
            }

            // Video call: stop, clear and hide the MJPEG stream with GONE so that it takes no
            // layout space, show PanelVideoFragment under "TAG02", then route music audio at
            // maximum volume to the speaker.
            if (msg.what == 2) {
                if (((View) mjpegView1).getVisibility() == View.VISIBLE) {
                    mjpegView1.stopPlayback();
                    mjpegView1.clearStream();
                    ((View) mjpegView1).setVisibility(View.GONE);
                }

                PanelVideoFragment panelVideoFragment = new PanelVideoFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameContainer, panelVideoFragment, "TAG02");

                try {
                    transaction.commitAllowingStateLoss();

                    // The audio changes sit inside the try after the commit, so they are skipped
                    // when the commit throws.
                    LinphoneMiniActivity.am.setMode(AudioManager.STREAM_MUSIC);
                    LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_MUSIC, LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    Boolean if_open = LinphoneMiniActivity.am.isSpeakerphoneOn();
                    if (!if_open) {
                        LinphoneMiniActivity.am.setSpeakerphoneOn(true);
                    }
                } catch (Exception e) {
                }

            }

            // Codes 3, 4 and 5 set the stateDot image to yellow, red and green; they come from
            // setRegis and mConnReceiver.
            if (msg.what == 3) {
                ImageView dot = (ImageView) findViewById(R.id.stateDot);
                dot.setImageResource(R.drawable.yellow48);
            }
            if (msg.what == 4) {
                ImageView dot = (ImageView) findViewById(R.id.stateDot);
                dot.setImageResource(R.drawable.red48);
            }
            if (msg.what == 5) {
                ImageView dot = (ImageView) findViewById(R.id.stateDot);
                dot.setImageResource(R.drawable.green48);
            }
            // Requires sec_web to be non-null when the message arrives. It enables JavaScript,
            // allows media to autoplay without a user gesture on API 17 and later (where that
            // setter exists), exposes the "Android" bridge and loads web_url.
            if (msg.what == 37) {
                WebSettings webSettings = sec_web.getSettings();
                webSettings.setJavaScriptEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                }
                sec_web.addJavascriptInterface(new CamActivity.WebAppInterface(CamActivity.this), "Android");
                sec_web.setWebViewClient(new WebViewClient());
                sec_web.setWebChromeClient(new WebChromeClient());
                sec_web.loadUrl(LinphoneMiniActivity.web_url);
                sec_web.resumeTimers();
            }
            // Each run replaces the client and reloads the whole page, so every camera switch goes
            // through a full page load before the source is sent.
            if (msg.what == 47) {
                WebSettings webSettings = vid_web.getSettings();
                webSettings.setJavaScriptEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                }
                vid_web.addJavascriptInterface(new CamActivity.WebAppInterface(CamActivity.this), "Android");
                vid_web.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.i("WEB_VID-- ", "onPage**");
                        String vid_act = "javascript:sendVidSource('" + "http://" + vid_source + webcam_sn + "')";
                        // vid_web is static and set to null in onPause; this check skips the
                        // injection when the page finishes after the screen was paused.
                        if (vid_web != null) {
                            vid_web.loadUrl(vid_act);
                        }
                    }
                });
                vid_web.setWebChromeClient(new WebChromeClient());
                vid_web.loadUrl("http://" + LinphoneMiniActivity.ServerIP + "/sipServ/index/backend/webVid.php");
                vid_web.resumeTimers();
                Log.i("VID_WEB-- ", "LOAD_VID_" + vid_source + webcam_sn);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Filled in by ButterKnife.bind in onCreate and null before that call; messages 0 and 2 cast
     * it to View to read and set its visibility.
     */
    @BindView(R.id.mjpegViewDefault1)
    MjpegView mjpegView1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared context and instance handle are set before any receiver or handler message
        // can use them.
        LinphoneMiniActivity.ctx = CamActivity.this;
        cam_ins = this;
        storeActPrefs("CAM");

        // Translucent status bar, plus a transparent navigation bar on API 21 and later, where
        // setNavigationBarColor exists.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= 21) {
            this.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        final View decorView = getWindow().getDecorView();
        final int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);
        // Both branches call hideSystemUI, so any visibility change, for example a user swipe that
        // reveals the bars, hides them again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                } else {
                    hideSystemUI();
                }
            }
        });

        // setContentView must come before ButterKnife.bind and the findViewById calls, which all
        // read the inflated layout.
        setContentView(R.layout.cam_view);
        ButterKnife.bind(this);
        // From API 33 a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits CAM_RECV to broadcasts from within this app.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mUsbReceiver, new IntentFilter(CAM_RECV), RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mUsbReceiver, new IntentFilter(CAM_RECV));
        inflater = LayoutInflater.from(this);
        root = (RelativeLayout) findViewById(R.id.vid_root);
        vid_web = (WebView) findViewById(R.id.vidWeb);
        ipcam1 = (Button) findViewById(R.id.ipcam1);
        ipcam2 = (Button) findViewById(R.id.ipcam2);
        ipcam3 = (Button) findViewById(R.id.ipcam3);
        ipcam4 = (Button) findViewById(R.id.ipcam4);
        ipcam5 = (Button) findViewById(R.id.ipcam5);
        ipcam6 = (Button) findViewById(R.id.ipcam6);
        ipcam7 = (Button) findViewById(R.id.ipcam7);
        ipcam8 = (Button) findViewById(R.id.ipcam8);

        // Each camera button stores its number and posts message 47, so the reload and the later
        // source injection run on the handler's thread.
        ipcam1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webcam_sn = 1;
                Message vidMsg = new Message();
                vidMsg.what = 47;
                secHandler.sendMessage(vidMsg);
            }
        });

        ipcam2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webcam_sn = 2;
                Message vidMsg = new Message();
                vidMsg.what = 47;
                secHandler.sendMessage(vidMsg);
            }
        });

        ipcam3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webcam_sn = 3;
                Message vidMsg = new Message();
                vidMsg.what = 47;
                secHandler.sendMessage(vidMsg);
            }
        });

        ipcam4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webcam_sn = 4;
                Message vidMsg = new Message();
                vidMsg.what = 47;
                secHandler.sendMessage(vidMsg);
            }
        });

        ipcam5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webcam_sn = 5;
                Message vidMsg = new Message();
                vidMsg.what = 47;
                secHandler.sendMessage(vidMsg);
            }
        });

        ipcam6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webcam_sn = 6;
                Message vidMsg = new Message();
                vidMsg.what = 47;
                secHandler.sendMessage(vidMsg);
            }
        });

        ipcam7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webcam_sn = 7;
                Message vidMsg = new Message();
                vidMsg.what = 47;
                secHandler.sendMessage(vidMsg);
            }
        });

        ipcam8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webcam_sn = 8;
                Message vidMsg = new Message();
                vidMsg.what = 47;
                secHandler.sendMessage(vidMsg);
            }
        });

        View v = findViewById(R.id.cam_root);
        // A tap anywhere on the root restarts the 30-second timer, which keeps the screen open
        // while the user interacts.
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startSleepMode();
            }
        });

        // Both swipe directions do the same thing in both the online and the offline branch.
        // Unless SOS or isInvade is set, they cancel the sleep timer, store "PANEL" and finish;
        // the network check only decides which identical branch runs.
        v.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override public void onSwipeRight() {
                if (isOnline(CamActivity.this)) {
                    if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }

                        Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();
                    }
                } else {
                    if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                        Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();
                    }
                }
            }

            @Override public void onSwipeLeft() {
                Log.i("NN: Main--", "onSwipe Web_Connection OK");
                if (isOnline(CamActivity.this)) {
                    if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                        Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();

                    }
                } else {
                    if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                        Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();
                    }
                }
            }
        });

        // Touches that land on the WebView are dispatched to it rather than to cam_root, so it
        // gets the same swipe handling.
        vid_web.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override public void onSwipeRight() {
                if (isOnline(CamActivity.this)) {
                    if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                        Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();
                    }
                } else {
                    if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }

                        Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();
                    }
                }
            }

            @Override public void onSwipeLeft() {
                Log.i("NN: Main--", "onSwipe Web_Connection OK");
                if (isOnline(CamActivity.this)) {
                    if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                        Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();

                    }
                } else {
                    if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }

                        Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();
                    }
                }
            }
        });

        btnRegis = (ImageView) findViewById(R.id.stateDot);
        btnRegis.setEnabled(true);
        // Opens SetActivity for a result. The sleep timer is cancelled first so that it cannot
        // finish this activity while settings are open, and "ACT" becomes "SET".
        btnRegis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CamActivity.this, SetActivity.class);
                storeActPrefs("SET");
                if (LinphoneMiniActivity.sleep_handler != null) {
                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                    LinphoneMiniActivity.sleep_handler = null;
                }
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        DetectConnection.checkInternetConnection(this);

        // First load of the video page, for camera webcam_sn, which is 1 on a fresh process.
        Message vidMsg = new Message();
        vidMsg.what = 47;
        secHandler.sendMessage(vidMsg);
    }

    /**
     * Returns true only when there is an active network that reports itself connected; no active
     * network gives null, which returns false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Opens an MJPEG stream with TIMEOUT. On success it binds the stream to mjpegView1 in BEST_FIT
     * mode without an FPS overlay; on failure it logs the error and shows an "Error" toast.
     */
    private void loadIpCam1() {
        String URL = "http://203.0.113.10:8090/monitoring1.mjpg";
        Mjpeg.newInstance()
                .open(URL, TIMEOUT)
                .subscribe(
                        inputStream -> {
                            mjpegView1.setSource(inputStream);
                            mjpegView1.setDisplayMode(DisplayMode.BEST_FIT);
                            mjpegView1.showFps(false);
                        },
                        throwable -> {
                            Log.e(getClass().getSimpleName(), "mjpeg error", throwable);
                            Toast.makeText(CamActivity.this, "Error", Toast.LENGTH_LONG).show();
                        });
    }

    @Override
    protected void onResume() {
        // Called on each return to the front: re-points the shared context and instance, writes
        // "CAM" to "ACT" and "SERV_INTENT", registers mConnReceiver to pair with onPause, and
        // reloads the video through message 47.
        super.onResume();
        LinphoneMiniActivity.ctx = CamActivity.this;
        cam_ins = this;

        storeActPrefs("CAM");
        storePrefs("SERV_INTENT", "CAM");
        registerReceiver(mConnReceiver, new IntentFilter("com.tc.sipintercom.sipregister"));

        // Looked up again because onPause sets the static field to null; the same view from the
        // layout is reused.
        vid_web = (WebView) findViewById(R.id.vidWeb);
        vid_web.onResume();

        Message vidMsg = new Message();
        vidMsg.what = 47;
        secHandler.sendMessage(vidMsg);

        // The timer starts only when neither SOS nor isInvade is set; otherwise any pending timer
        // is cancelled so that the screen stays up.
        if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
            startSleepMode();
        } else {
            if (LinphoneMiniActivity.sleep_handler != null) {
                LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                LinphoneMiniActivity.sleep_handler = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two must stay balanced.
        unregisterReceiver(mConnReceiver);
        storePrefs("INTENT", "CAM");
        PhoneInfo.restoreActPrefs();

        vid_web.onPause();
        // pauseTimers pauses JavaScript timers and layout for every WebView in the process, not
        // just this one; message 37 or 47 resumes them.
        vid_web.pauseTimers();

        if (LinphoneMiniActivity.sleep_handler != null) {
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }

        // sec_web is fully destroyed and its reference set to null, so message 37 cannot run again
        // until sec_web is assigned anew.
        if (sec_web != null) {
            sec_web.onPause();
            sec_web.clearHistory();
            sec_web.clearCache(true);
            sec_web.loadUrl("about:blank");
            sec_web.freeMemory();
            sec_web.pauseTimers();
            root.removeView(sec_web);
            sec_web.destroy();
            sec_web = null;
        }

        // vid_web is blanked and its static reference set to null, but the view is neither removed
        // from root nor destroyed, so onResume can find it again by id.
        if (vid_web != null) {
            vid_web.onPause();
            vid_web.clearHistory();
            vid_web.clearCache(true);
            vid_web.loadUrl("about:blank");
            vid_web.freeMemory();
            vid_web.pauseTimers();
            vid_web = null;
        }
        if (LinphoneMiniActivity.sleep_handler != null) {
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Loading empty data and clearing history releases page content before destroy. After
        // onPause, vid_web is already null, so its block is skipped here.
        if (sec_web != null) {
            sec_web.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            sec_web.clearHistory();
            root.removeView(sec_web);
            sec_web.destroy();
            sec_web = null;
        }
        if (vid_web != null) {
            vid_web.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            vid_web.clearHistory();
            root.removeView(vid_web);
            vid_web.destroy();
            vid_web = null;
        }
        // Balances the registration made in onCreate for the activity's whole lifetime.
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    /**
     * Broadcasts the tag as the action with a single string extra under the name flag.
     */
    private void sendMsg(String tag, String flag, String token) {
        Intent intent = new Intent(tag);
        intent.putExtra(flag, token);
        sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires a result Intent whose extras carry a "CODE" string; data and its extras are
        // dereferenced without checks.
        String pref_name = data.getExtras().getString("CODE");
        cam_ins = this;
        // Stores "MAIN" rather than "CAM" on return from settings, then resets the audio service
        // and voice-call volume to their maximum.
        storeActPrefs("MAIN");
        LinphoneMiniActivity.ctx = CamActivity.this;
        LinphoneMiniActivity.am = (AudioManager) getSystemService(AUDIO_SERVICE);
        LinphoneMiniActivity.am.setMode(AudioManager.STREAM_VOICE_CALL);
        LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        // "FILLED" clears web_status and checks the connection again; any other non-empty code
        // only gets the audio reset above.
        if (!pref_name.equals("")) {
            if (pref_name.equals("FILLED")) {
                LinphoneMiniActivity.web_status = false;
                DetectConnection.checkInternetConnection(this);
            }
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after other windows and dialogs, and the bars may have been shown
        // meanwhile, so they are hidden again each time.
        hideSystemUI();
    }

    /**
     * Plain IMMERSIVE rather than sticky means a user swipe shows the bars and clears these flags;
     * the visibility listener set up in onCreate then calls this again.
     */
    private void hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void showSystemUI() {
        // Keeps the layout-stable and fullscreen layout flags so that content does not resize, but
        // drops the flags that hide the bars.
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, Back included, is reported as consumed and never reaches default handling, so
        // the screen is left only by swipe, timer or settings.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return true;
    }

    private void setState(int swt, int cnt, int source, ImageButton relayObj) {
        // Only the image resource is applied; swt, cnt and source's switch meaning are not read
        // here.
        relayObj.setImageResource(source);
    }

    private void storeActPrefs(String a) {
        // Mode 0 is MODE_PRIVATE; commit() writes synchronously, so a reader right after this sees
        // the new "ACT" value.
        SharedPreferences settings = this.getSharedPreferences(
                "PREF_DATA", 0);
        settings.edit().putString("ACT", a).commit();
    }

    private boolean restoreSetPrefs() {
        SharedPreferences settings = this.getSharedPreferences(
                "PREF_DATA", 0);
        // Returns false if any of USER, DOMAIN, PWD or URL is missing or empty, leaving the shared
        // fields unchanged; otherwise it copies all four plus NUM, which may be empty.
        if (settings.getString("USER", "").equals("")
                || settings.getString("DOMAIN", "").equals("")
                || settings.getString("PWD", "").equals("")
                || settings.getString("URL", "").equals(""))
            return false;
        else {
            LinphoneMiniActivity.acnt = settings.getString("USER", "");
            LinphoneMiniActivity.domain = settings.getString("DOMAIN", "");
            LinphoneMiniActivity.password = settings.getString("PWD", "");
            LinphoneMiniActivity.web_url = settings.getString("URL", "");
            LinphoneMiniActivity.manage_num = settings.getString("NUM", "");
            return true;
        }
    }

    private String restorePrefs(String pref_name) {
        // A missing key and an empty value both give null, so callers cannot tell the two apart.
        String pref_data = null;
        SharedPreferences settings = this.getSharedPreferences("PREF_DATA", 0);
        if (!settings.getString(pref_name, "").equals(""))
            pref_data = settings.getString(pref_name, "");
        return pref_data;
    }

    private void storePrefs(String tag, String source) {
        SharedPreferences settings = this.getSharedPreferences("PREF_DATA", 0);
        // commit() writes synchronously and returns only after the value is stored.
        settings.edit().putString(tag, source).commit();
    }

    public void showToast(String toast) {
        // Uses the application context, so the toast does not depend on this activity's window.
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    }

    /**
     * "3", "4" and "5" post the handler message with the same number; "4" also runs the connection
     * check. Any other string does nothing, and posting lets this be called off the main thread.
     */
    public void setRegis(String rst) {
        if (rst.equals("3")) {
            Message msg = new Message();
            msg.what = 3;
            secHandler.sendMessage(msg);
        }
        if (rst.equals("4")) {
            DetectConnection.checkInternetConnection(this);
            Message msg = new Message();
            msg.what = 4;
            secHandler.sendMessage(msg);
        }
        if (rst.equals("5")) {
            Message msg = new Message();
            msg.what = 5;
            secHandler.sendMessage(msg);
        }
    }

    /**
     * The GestureDetector callbacks from here to onFling report every event as unhandled or do
     * nothing; swipes are detected by OnSwipeTouchListener.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Returns for every view id; the buttons use their own anonymous listeners.
        switch (view.getId()) {
            default:
                return;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Reports every long click as consumed, whatever the view id.
        switch (v.getId()) {
            default:
                return true;
        }
    }

    /**
     * Timeout handed to Mjpeg.open in loadIpCam1, in whatever unit that library uses.
     */
    private static final int TIMEOUT = 5;
    /**
     * Restart semantics: any pending runnable is cancelled, then a new one is posted for 30000 ms,
     * so each call pushes the deadline 30 seconds from now. The handler and runnable are static
     * fields of LinphoneMiniActivity, so the last screen to call this owns the timer.
     */
    private void startSleepMode() {
        if (LinphoneMiniActivity.sleep_handler != null) {
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }
        LinphoneMiniActivity.sleep_handler = new Handler();
        LinphoneMiniActivity.sleep_runnable = new Runnable() {
            @Override public void run() {
                // Runs only while the shared handler is still set; any cancel path elsewhere sets
                // it to null.
                if (LinphoneMiniActivity.sleep_handler != null) {
                    // If SOS or isInvade is set when the timer fires, it only clears the timer and
                    // the screen stays until a later startSleepMode.
                    if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
                        LinphoneMiniActivity.sleep_handler.removeCallbacks(this);
                        LinphoneMiniActivity.sleep_handler = null;
                        Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();
                    } else {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                    }
                }
            }
        };
        LinphoneMiniActivity.sleep_handler.postDelayed(LinphoneMiniActivity.sleep_runnable, 30000L);
    }


    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String callReady() {
            return vid_source;
        }

        @JavascriptInterface
        public void lgtState(int index, int lgtState) {
            Message msg = new Message();
            if (lgtState > 0) {
                if (index == 1) msg.what = 131;
                if (index == 2) msg.what = 132;
                if (index == 3) msg.what = 133;
                if (index == 4) msg.what = 134;
                secHandler.sendMessage(msg);
            } else {
                if (index == 1) msg.what = 135;
                if (index == 2) msg.what = 136;
                if (index == 3) msg.what = 137;
                if (index == 4) msg.what = 138;
                secHandler.sendMessage(msg);
            }
        }
        // JavaScript通知的訊號------------------------------------
    }

    /**
     * Sends one string to a TCP host and port in the background, then closes the connection; the
     * caller runs it with execute(message).
     */
    public class MyClientTask extends AsyncTask<String, Void, Void> {

        String dstAddress;
        int dstPort;
        String response;

        MyClientTask(String addr, int port) {
            dstAddress = addr;
            dstPort = port;
        }

        @Override
        protected Void doInBackground(String... params) {
            org.linphone.mediastream.Log.i("Background--", "YES");
            Socket client = new Socket();
            // InetSocketAddress resolves the host name in its constructor, which here happens on
            // the background thread.
            InetSocketAddress isa = new InetSocketAddress(dstAddress, dstPort);
            try {
                //-----呼叫Socket, 第二個參數: Timeout
                org.linphone.mediastream.Log.i("SOCKET--->", "Try Connect");
                // Waits at most 10000 ms for the connection before connect throws.
                client.connect(isa, 10000);
                //-----取得 Output Stream
                BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream());
                //-----送訊息
                out.write(params[0].getBytes());
                //-----馬上發佈
                out.flush();

                //-----取得 Input
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(
                                client.getInputStream()));
                Log.i("SOCKET-->", "RESPONSE");
                //-----關閉
                br.close();
                out.close();
                client.close();
            } catch (UnknownHostException e) {
                System.out.println("Socket Host問題 !");
                System.out.println("IOException :" + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("Socket連線有問題 !");
                System.out.println("IOException :" + e.toString());
            } finally {
                // Closing in finally also covers failures after connect; closing a socket that is
                // already closed has no effect.
                try {
                    client.close();
                } catch (IOException e) {
                }
            }
            return null;
        }
    }
}
