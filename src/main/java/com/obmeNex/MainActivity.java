/*
 * Main screen of a SIP intercom-style panel built on the Linphone core. onCreate loads the saved
 * account settings, builds LinphoneMiniManager when a connection exists, starts a one-second
 * polling timer and arms a 30-second idle timer. When that timer fires with no call in progress,
 * the activity records "PANEL" as the active screen and finishes. Call progress arrives through
 * getCall as codes "0" to "3", and registration state arrives through setRegis; both post messages
 * to the handlers h and mh, which change the button rows, wake lock, audio mode and video fragment
 * on the main thread. State is shared through static fields of LinphoneMiniActivity and
 * LinphoneMiniManager and through the "PREF_DATA" preferences, so restoreSetPrefs must fill domain
 * and manage_num before callOut can build a SIP address.
 */
package com.obmeNex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sipCall.ehomeSip.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.mediastream.Log;

/**
 * The activity is registered as click, long-click and gesture listener. The gesture callbacks near
 * the end all return false, so they never consume an event.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnLongClickListener {

    /**
     * Used three ways: as the broadcast action MainReceiver listens for, as the value written
     * under the ACT key to mark this screen as active, and as the value stored under INTENT and
     * SERV_INTENT.
     */
    public static final String MAIN_RECV = "MAIN";
    private LinphoneMiniManager mManager;
    private Uri ringtoneUri;
    private Button callBtn, answerBtn, declineBtn, endBtn;
    private TableRow btnRow, callRow, endRow;
    public static Call call = null;
    /**
     * Request code for the settings screen. onActivityResult does not compare it, so any result
     * delivered to this activity is treated as coming from SetActivity.
     */
    private static int REQUEST_CODE = 0;
    private Dialog setdialog, warndialog;
    private BroadcastReceiver mainReceiver;
    private Timer mTimer;
    private int TAG1406 = 1005, TAG1407 = 1006, TAG1408 = 1007;
    /**
     * Static screen-bright wake lock. It is acquired when an incoming or outgoing call starts (h,
     * what 1 and 3) and released when the call ends (what 0).
     */
    public static PowerManager.WakeLock wl;
    public static PowerManager pm;
    /**
     * detection is cleared when a call starts (incoming code "1" or callOut) and set when it ends
     * (code "0" or callEnd).
     */
    public static Boolean main_con = false, detection = false;
    private ImageView btnRegis;
    private String release_sos;
    private static MediaPlayer sound_sos;
    private static Handler sosH;
    private static Runnable sosRunnable;
    /**
     * Counts SOS button presses since the last reset. The SOS listener, the 60-second alarm
     * runnable and the RELEASE broadcast each set it back to 0.
     */
    private static int sos_clicked = 0;
    private static boolean lock = false;
    /**
     * Set to true when an incoming call is reported through getCall("1").
     */
    private static Boolean incoming_this = false;

    private TimerTask callTask;
    /**
     * These tasks are static so the swipe, warning and permission exit paths can cancel the
     * polling task cTask whichever instance scheduled it.
     */
    private static TimerTask cntTask, cTask;
    private MediaPlayer mMediaPlayer;
    /**
     * Points at the latest MainActivity. It is reassigned in onCreate, onResume and
     * onActivityResult so static callers reach the live instance.
     */
    static MainActivity main_ins;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    private static Boolean key_sos;
    /**
     * The overlay inflated from R.layout.receive when video or web content is shown. The call-end
     * branch of h detaches it again.
     */
    public static View tmpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draws the content under a translucent status bar. On API 21 and above the navigation bar
        // is also made transparent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        // host_status stays true while this screen is up. Every exit path below sets it back to
        // false before finishing.
        LinphoneMiniActivity.host_status = true;
        setContentView(R.layout.ehome);
        Factory.instance().setDebugMode(true, "main");
        MainActivity.main_ins = this;
        // Written synchronously under ACT, so PhoneInfo.restoreActPrefs in onPause sees "MAIN"
        // unless another screen name was stored in the meantime.
        storeActPrefs(MAIN_RECV);
        LinphoneMiniActivity.ctx = this;

        final View decorView = getWindow().getDecorView();
        // Starts in low-profile mode. The listener below then replaces this with the immersive
        // flags of hideSystemUI.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Both branches call hideSystemUI, so any change in system UI visibility,
                        // such as a bar revealed by a swipe, reapplies the immersive flags.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            hideSystemUI();
                        } else {
                            hideSystemUI();
                        }
                    }
                });

        Log.i("NN: Main--", "Enter");
        // Normal audio mode with the voice-call stream at its maximum. The same reset runs after
        // settings return and when a call ends.
        LinphoneMiniActivity.am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        LinphoneMiniActivity.am.setMode(AudioManager.MODE_NORMAL);
        LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        btnRow = (TableRow) findViewById(R.id.btnRow);
        callRow = (TableRow) findViewById(R.id.callRow);
        endRow = (TableRow) findViewById(R.id.endRow);
        // Width -1 is MATCH_PARENT and height is 0, so a row's height comes only from its weight.
        // Weight 0.1 shows a row and weight 0 collapses it; the call handlers switch between the
        // three rows by swapping these weights.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(-1, 0, 0.1f);
        btnRow.setLayoutParams(params);

        callBtn = (Button) findViewById(R.id.callBtn);
        callBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dials the stored management number. The idle handler is then cancelled and set
                // to null so the screen is not finished during the call; startSleepMode re-arms it
                // later.
                callOut(LinphoneMiniActivity.manage_num);
                if (LinphoneMiniActivity.sleep_handler != null) {
                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                    LinphoneMiniActivity.sleep_handler = null;
                }
            }
        });
        findViewById(R.id.lockBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reloads the settings and restarts the 30-second idle countdown before playing
                // the door tone.
                restoreSetPrefs();
                startSleepMode();

                // Each press creates its own player. The completion listener releases it once the
                // tone ends.
                MediaPlayer sound_open = MediaPlayer.create(MainActivity.this, R.raw.door_open);
                sound_open.start();
                sound_open.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                // The delayed runnable only logs after 3000 ms; it switches nothing itself.
                Handler hand = new Handler();
                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("DOOR_ACCESS--", "Relay_OFF");
                    }
                }, 3000);

                // Door is opened by sending DTMF over the current call
                Call cCall = LinphoneMiniManager.mLinphoneCore == null ? null : LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                // With no core or no call in progress nothing is sent.
                if (cCall != null) {
                    // Two '#' tones are sent one after the other on the same call.
                    cCall.sendDtmf('#');
                    cCall.sendDtmf('#');
                }
            }
        });
        // The status dot doubles as the settings button. Its image is set to yellow, red or green
        // by mh.
        btnRegis = (ImageView) findViewById(R.id.stateDot);
        btnRegis.setEnabled(true);
        btnRegis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SetActivity.class);
                // "SET" is stored before SetActivity starts, so the ACT check in onPause sees
                // another screen and leaves the idle handler alone. That handler is cancelled here
                // anyway, and onActivityResult writes "MAIN" back.
                storeActPrefs("SET");
                if (LinphoneMiniActivity.sleep_handler != null) {
                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                    LinphoneMiniActivity.sleep_handler = null;
                }
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        // The account and management number the manager and the call button use.
        restoreSetPrefs();
        // With no connection no manager is built here. setRegis("4"), connectThis and
        // onActivityResult try again later.
        if (DetectConnection.checkInternetConnection(MainActivity.this)) {
            mManager = new LinphoneMiniManager(MainActivity.this);
        }
        Log.i("NN: Main--", "mManager");
        // Starts the one-second polling timer that can close this screen when
        // LinphoneMiniActivity.warning is set.
        startListen();
        firstLayer();

        View v = findViewById(R.id.mainPage);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                android.util.Log.i("MAIN_ROOT-- ", "**touch");
                if (LinphoneMiniActivity.sleep_handler != null) {
                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                    LinphoneMiniActivity.sleep_handler = null;
                }
                startSleepMode();
                return false;
            }
        });

        // Any click on the page goes to onClick, which restarts the idle countdown.
        v.setOnClickListener(MainActivity.this);
        // Swipes in either direction leave the main screen unless a call is in progress. Leaving
        // takes the same steps on each path: flags set, polling and idle tasks cancelled, "PANEL"
        // stored, finish.
        v.setOnTouchListener(new OnSwipeTouchListener(this) {
            // There are three ways out: online with no current call, online with no core, and
            // offline. Only an online core with a current call keeps the screen, after the idle
            // timer has been restarted.
            public void onSwipeRight() {
                startSleepMode();
                android.util.Log.i("NN: Main--", "onSwipe Web_Connection OK");

                if (MainActivity.this.isOnline(MainActivity.this)) {
                    if (LinphoneMiniManager.mLinphoneCore != null) {
                        Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                        // During a call the swipe does nothing beyond the startSleepMode call
                        // above.
                        if (cCall != null) {

                        } else {
                            LinphoneMiniActivity.loc = true;
                            LinphoneMiniActivity.warning = false;
                            LinphoneMiniActivity.host_status = false;
                            // Cancelling cTask stops the polling work. The Timer thread itself is
                            // only cancelled in onDestroy.
                            if (cTask != null) {

                                cTask.cancel();
                            }
                            if (cntTask != null) {
                                cntTask.cancel();
                            }
                            if (callTask != null) {
                                callTask.cancel();
                            }
                            if (LinphoneMiniActivity.sleep_handler != null) {
                                LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                                LinphoneMiniActivity.sleep_handler = null;
                            }
                            android.util.Log.i("NN: Main--", "End");
                            // "PANEL" is written before finish, so the next reader of ACT finds
                            // the panel recorded as the active screen.
                            storeActPrefs("PANEL");
                            finish();
                        }
                    } else {
                        LinphoneMiniActivity.loc = true;
                        LinphoneMiniActivity.warning = false;
                        LinphoneMiniActivity.host_status = false;
                        if (cTask != null) {

                            cTask.cancel();
                        }
                        if (cntTask != null) {
                            cntTask.cancel();
                        }
                        if (callTask != null) {
                            callTask.cancel();
                        }
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                        android.util.Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();
                    }

                } else {
                    LinphoneMiniActivity.loc = true;
                    LinphoneMiniActivity.warning = false;
                    LinphoneMiniActivity.host_status = false;
                    if (cTask != null) {
                        cTask.cancel();
                    }
                    if (cntTask != null) {
                        cntTask.cancel();
                    }
                    if (callTask != null) {
                        callTask.cancel();
                    }
                    if (LinphoneMiniActivity.sleep_handler != null) {
                        LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                        LinphoneMiniActivity.sleep_handler = null;
                    }
                    android.util.Log.i("NN: Main--", "End");
                    storeActPrefs("PANEL");
                    finish();
                }
            }

            // Same decision tree as onSwipeRight: the screen stays only while an online core has a
            // current call.
            public void onSwipeLeft() {
                startSleepMode();
                android.util.Log.i("NN: Main--", "onSwipe Web_Connection OK");

                if (MainActivity.this.isOnline(MainActivity.this)) {

                    if (LinphoneMiniManager.mLinphoneCore != null) {
                        Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                        if (cCall != null) {

                        } else {
                            LinphoneMiniActivity.loc = true;
                            LinphoneMiniActivity.warning = false;
                            LinphoneMiniActivity.host_status = false;
                            if (cTask != null) {

                                cTask.cancel();
                            }
                            if (cntTask != null) {
                                cntTask.cancel();
                            }
                            if (callTask != null) {
                                callTask.cancel();
                            }
                            if (LinphoneMiniActivity.sleep_handler != null) {
                                LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                                LinphoneMiniActivity.sleep_handler = null;
                            }
                            android.util.Log.i("NN: Main--", "End");
                            storeActPrefs("PANEL");
                            finish();
                        }
                    } else {
                        LinphoneMiniActivity.loc = true;
                        LinphoneMiniActivity.warning = false;
                        LinphoneMiniActivity.host_status = false;
                        if (cTask != null) {

                            cTask.cancel();
                        }
                        if (cntTask != null) {
                            cntTask.cancel();
                        }
                        if (callTask != null) {
                            callTask.cancel();
                        }
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                        android.util.Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();
                    }

                } else {
                    LinphoneMiniActivity.loc = true;
                    LinphoneMiniActivity.warning = false;
                    LinphoneMiniActivity.host_status = false;
                    if (cTask != null) {
                        cTask.cancel();
                    }
                    if (cntTask != null) {
                        cntTask.cancel();
                    }
                    if (callTask != null) {
                        callTask.cancel();
                    }
                    if (LinphoneMiniActivity.sleep_handler != null) {
                        LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                        LinphoneMiniActivity.sleep_handler = null;
                    }
                    android.util.Log.i("NN: Main--", "End");
                    storeActPrefs("PANEL");
                    finish();
                }
            }
        });
        // Arms the first 30-second idle countdown once the whole screen is set up.
        startSleepMode();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long click as consumed.
        return true;
    }

    /**
     * Returns false when there is no active network (null NetworkInfo) or when the active one is
     * not connected.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reasserts the shared flags on every resume, because other screens may have changed them
        // while this one was in the background.
        LinphoneMiniActivity.isSec = false;
        LinphoneMiniActivity.host_status = true;
        Factory.instance().setDebugMode(true, "main");
        MainActivity.main_ins = this;
        storeActPrefs(MAIN_RECV);
        // Marks MAIN as the receiver for service broadcasts, while onPause stores it under INTENT.
        // The SOS runnable reads INTENT to pick the action of its RELEASE broadcast.
        storePrefs("SERV_INTENT", MainActivity.MAIN_RECV);
        LinphoneMiniActivity.ctx = this;
        Log.i("NN: Main--", "Resume");

        // The receiver listens for broadcasts with action "MAIN", the value stored under
        // SERV_INTENT and INTENT. It is registered once and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(MAIN_RECV);
        // The null check keeps the receiver from being registered again on each resume. It stays
        // registered until onDestroy.
        if (mainReceiver == null) {
            mainReceiver = new MainReceiver();
            registerReceiver(mainReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // PhoneInfo.act is refreshed from preferences before the comparison below.
        PhoneInfo.restoreActPrefs();
        storePrefs("INTENT", MainActivity.MAIN_RECV);
        // If the recorded screen is still MAIN, the idle handler is cancelled so it cannot finish
        // an activity that is only paused. If another screen name was recorded, the handler is not
        // touched here.
        if (PhoneInfo.act.equals(MainActivity.MAIN_RECV)) {
            if (LinphoneMiniActivity.sleep_handler != null) {
                LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                LinphoneMiniActivity.sleep_handler = null;
            }
        }
        Log.i("NN: Main--", "Pause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mainReceiver != null) {
            // Unregisters only when onResume has registered the receiver.
            unregisterReceiver(mainReceiver);
        }
        // mTimer is created in startListen during onCreate, so it is set by the time onDestroy
        // runs. Cancelling it ends the polling thread.
        mTimer.cancel();
        Log.i("NN: Main--", "Destroy");
    }

    /**
     * Sends a broadcast whose action is tag and which carries one string extra, flag mapped to
     * token. The SOS runnable uses it to send COMMAND=RELEASE.
     */
    private void sendMsg(String tag, String flag, String token) {
        Intent intent = new Intent(tag);
        intent.putExtra(flag, token);
        sendBroadcast(intent);
    }

    /**
     * The result Intent must carry extras with a CODE string. Neither requestCode nor resultCode
     * is checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String pref_name = data.getExtras().getString("CODE");
        main_ins = this;
        // Puts MAIN back under ACT, replacing the "SET" stored before the settings screen opened.
        storeActPrefs(MAIN_RECV);

        LinphoneMiniActivity.ctx = this;

        LinphoneMiniActivity.am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        LinphoneMiniActivity.am.setMode(AudioManager.MODE_NORMAL);
        LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

        // Only "FILLED" reloads settings and rebuilds the manager. An empty code or any other
        // value just restores the screen state and audio set above.
        if (!pref_name.equals("")) {
            if (pref_name.equals("FILLED")) {
                restoreSetPrefs();
                LinphoneMiniActivity.web_status = false;
                if (DetectConnection.checkInternetConnection(MainActivity.this)) {
                    // A new manager is built so the changed account, domain and password are used,
                    // but only when the connection check passes.
                    mManager = new LinphoneMiniManager(MainActivity.this);
                }
            }
        }
    }

    /**
     * Maps call-state codes to handler messages: "1" incoming to what 1, "3" outgoing start to
     * what 3, "2" streams running to what 2, "0" ended to what 0. Posting to h moves the UI work
     * onto the main thread, so this method can be called from other threads. Any other code does
     * nothing.
     */
    public void getCall(String cst) {
        android.util.Log.i("NN: Main GetCall--", cst);
        Message msg;

        if (cst.equals("1")) {
            // Each matched code sets cs_state to "8" in LinphoneMiniActivity.
            LinphoneMiniActivity.cs_state = "8";
            cst = "8";
            detection = false;
            incoming_this = true;
            msg = new Message();
            msg.what = 1;
            h.sendMessage(msg);
            android.util.Log.i("NN: Main--", "通話資訊**: 來電** IncomingReceived");
        }
        if (cst.equals("3")) {
            LinphoneMiniActivity.cs_state = "8";
            cst = "8";
            msg = new Message();
            msg.what = 3;
            h.sendMessage(msg);
            android.util.Log.i("NN: Main--", "通話資訊**: 撥出開始** OutgoingInit");
        }
        if (cst.equals("2")) {
            LinphoneMiniActivity.cs_state = "8";
            cst = "8";
            msg = new Message();
            msg.what = 2;
            h.sendMessage(msg);
            android.util.Log.i("NN: Main--", "通話資訊**: 串流** StreamsRunning");
        }
        if (cst.equals("0")) {
            // Ending a call sets detection to true, while starting one clears it.
            detection = true;
            LinphoneMiniActivity.cs_state = "8";
            msg = new Message();
            msg.what = 0;
            h.sendMessage(msg);
            android.util.Log.i("NN: Main--", "通話資訊**: 結束通話** CallEnd / CallReleased");
        }
    }

    /**
     * Created on the thread that builds the activity, so handleMessage runs on the main looper and
     * may touch views.
     */
    Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {

                // The receive layout is added as an extra full-screen content view on top of the
                // main layout. The video fragment then goes into frameContainer under the tag
                // "TAG", which the call-end branch looks up to remove it.
                tmpView = getLayoutInflater().inflate(R.layout.receive, null);
                getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                VideoCallFragment videoCallFragment = new VideoCallFragment();
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.frameContainer, videoCallFragment, "TAG");

                try {
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // state has been saved. Any exception is swallowed, and then the audio changes
                    // below are skipped as well.
                    trans.commitAllowingStateLoss();

                    // Switches to communication mode with the music stream at maximum. The
                    // speakerphone is turned on only if it is off.
                    LinphoneMiniActivity.am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_MUSIC, LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    Boolean if_open = LinphoneMiniActivity.am.isSpeakerphoneOn();
                    if (!if_open) {
                        LinphoneMiniActivity.am.setSpeakerphoneOn(true);

                    }
                } catch (Exception exc) {
                }
            }
            if (msg.what == 1) {
                Log.i("Main Handler--", "來電OK");
                pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A lock that is still held is released first, so only one screen-bright wake lock
                // is held at a time. The new lock has no timeout and stays held until the call-end
                // branch.
                if (wl != null && wl.isHeld())
                    wl.release();
                wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "blk:bright");
                wl.acquire();

                String ids = LinphoneMiniActivity.address.asStringUriOnly();
                ids = ids.replace("sip:", "");
                int pos = ids.indexOf("@");
                ids = ids.substring(0, pos);
                TextView call_info = (TextView) findViewById(R.id.callInfo);
                TextView txt = (TextView) findViewById(R.id.nameTxt);
                TextView txts = (TextView) findViewById(R.id.txts);
                // The name and info fields show a label followed by the caller number, and the
                // status field shows "Calling...".
                txt.setText("來電號碼: " + ids);
                txts.setText("Calling...");
                call_info.setText("SIP / Freephone: " + ids);

                // For an incoming call the idle and end rows collapse to weight 0 and the call row
                // gets weight 0.15, which shows answer and decline.
                TableLayout.LayoutParams params1 = new TableLayout.LayoutParams(-1, 0, 0f);
                TableLayout.LayoutParams params2 = new TableLayout.LayoutParams(-1, 0, 0.15f);
                btnRow.setLayoutParams(params1);
                endRow.setLayoutParams(params1);
                callRow.setLayoutParams(params2);

                answerBtn = (Button) findViewById(R.id.answerBtn);
                declineBtn = (Button) findViewById(R.id.declineBtn);
                // Answering cancels the idle countdown so the screen stays for the call.
                // callAnswer only sets state strings in LinphoneMiniActivity.
                answerBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                        callAnswer();
                    }
                });
                // Declining sets the decline state and restarts the idle countdown, so the screen
                // finishes 30 s later unless there is more activity.
                declineBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        callsDecline();
                        startSleepMode();
                    }
                });
            }
            if (msg.what == 0) {
                if (MainActivity.wl != null) {
                    android.util.Log.v("Screen lgt--", "Releasing wakelock");
                    // Releasing a wake lock that is no longer held throws a RuntimeException, for
                    // example when a second end message arrives. The catch of Throwable absorbs
                    // that.
                    try {
                        MainActivity.wl.release();
                    } catch (Throwable th) {
                    }
                } else {
                    android.util.Log.e("Screen lgt", "Wakelock reference is null");
                }
                // Restores normal mode with the voice stream at maximum and turns the speakerphone
                // off if it is on, undoing the what-2 settings.
                LinphoneMiniActivity.am.setMode(AudioManager.MODE_NORMAL);
                LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

                Boolean if_open = LinphoneMiniActivity.am.isSpeakerphoneOn();
                if (if_open) {
                    LinphoneMiniActivity.am.setSpeakerphoneOn(false);

                }

                // Back to the idle layout: the button row gets weight 0.1, and the end and call
                // rows collapse to 0.
                TableLayout.LayoutParams params1 = new TableLayout.LayoutParams(-1, 0, 0.1f);
                TableLayout.LayoutParams params2 = new TableLayout.LayoutParams(-1, 0, 0f);
                btnRow.setLayoutParams(params1);
                endRow.setLayoutParams(params2);
                callRow.setLayoutParams(params2);

                // The video fragment is removed only when one was added under "TAG". The commit
                // also allows state loss.
                Fragment vid_fragment = getSupportFragmentManager().findFragmentByTag("TAG");
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

                if (vid_fragment != null) {

                    trans.remove(vid_fragment);
                    Log.i("YES REMOVED *");

                    try {

                        trans.commitAllowingStateLoss();

                        Log.i("COMMIT SUCCESS *");

                    } catch (Exception exc) {

                    }
                }
                // Detaches the receive overlay from its parent when it is attached, so the next
                // call inflates a fresh one.
                if (tmpView != null && tmpView.getParent() != null) {
                    ((ViewGroup) tmpView.getParent()).removeView(tmpView);
                }
                TextView call_info = (TextView) findViewById(R.id.callInfo);
                TextView txt = (TextView) findViewById(R.id.nameTxt);
                TextView txts = (TextView) findViewById(R.id.txts);
                call_info.setText("");
                txt.setText("");
                txts.setText("");
            }
            // Outgoing call start: takes a new screen-bright wake lock as in what 1, shows only
            // the end row, and labels the call with manage_num, the number callOut dialled.
            if (msg.what == 3) {
                pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (wl != null && wl.isHeld())
                    wl.release();
                wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "blk:bright");
                wl.acquire();

                TableLayout.LayoutParams params1 = new TableLayout.LayoutParams(-1, 0, 0.1f);
                TableLayout.LayoutParams params2 = new TableLayout.LayoutParams(-1, 0, 0f);
                btnRow.setLayoutParams(params2);
                endRow.setLayoutParams(params1);
                callRow.setLayoutParams(params2);
                TextView call_info = (TextView) findViewById(R.id.callInfo);
                TextView txt = (TextView) findViewById(R.id.nameTxt);
                TextView txts = (TextView) findViewById(R.id.txts);
                txt.setText("撥出號碼: " + LinphoneMiniActivity.manage_num);
                txts.setText("Calling...");
                call_info.setText("SIP / Freephone: " + LinphoneMiniActivity.manage_num);
                endBtn = (Button) findViewById(R.id.endBtn);
                // Ending sets the end state, clears the labels at once and restarts the idle
                // countdown.
                endBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        callEnd();
                        startSleepMode();
                    }
                });
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Handles registration state and dialogs on the main thread: 3 sets the status dot yellow, 4
     * red and 5 green. 73 cancels the polling and call tasks, 17 opens the warning dialog and 23
     * opens the SOS password dialog. Other codes fall through to super.
     */
    public Handler mh = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                ImageView stv = (ImageView) findViewById(R.id.stateDot);
                stv.setImageResource(R.drawable.yellow48);
            }
            if (msg.what == 4) {
                ImageView stv = (ImageView) findViewById(R.id.stateDot);
                stv.setImageResource(R.drawable.red48);
            }
            if (msg.what == 5) {
                ImageView stv = (ImageView) findViewById(R.id.stateDot);
                stv.setImageResource(R.drawable.green48);
            }
            if (msg.what == 73) {
                if (MainActivity.cTask != null) {
                    MainActivity.cTask.cancel();
                }
                if (cntTask != null) {
                    cntTask.cancel();
                }
                if (callTask != null) {
                    callTask.cancel();
                }
            }
            if (msg.what == 17) {
                // The idle countdown is cancelled while the warning dialog is open. Either dialog
                // button re-arms it.
                if (LinphoneMiniActivity.sleep_handler != null) {
                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                    LinphoneMiniActivity.sleep_handler = null;
                }
                warndialog = new Dialog(MainActivity.this);
                warndialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                warndialog.setContentView(R.layout.warn);
                Window dialogWindow = warndialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                // Window width is set to 400 pixels; the height fills the parent.
                lp.width = 400; // 宽度
                lp.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度
                dialogWindow.setAttributes(lp);
                Button sos_cancel = (Button) warndialog.findViewById(R.id.sos_cancel);
                Button sos_submit = (Button) warndialog.findViewById(R.id.sos_submit);
                sos_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startSleepMode();
                        warndialog.dismiss();
                    }
                });
                // Submit uses sosFreeOnClickListener, which only restarts the idle countdown.
                // sosdialog only writes a log line.
                sos_submit.setOnClickListener(sosFreeOnClickListener);
                sosdialog(warndialog);
                warndialog.show();
            }

            if (msg.what == 23) {
                // Unlike the warning dialog, this branch keeps the idle countdown running while
                // the dialog is open.
                startSleepMode();
                setdialog = new Dialog(MainActivity.this);
                setdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setdialog.setContentView(R.layout.warn);
                Window dialogWindow = setdialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                lp.width = 400; // 宽度
                lp.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度
                dialogWindow.setAttributes(lp);

                TextView sos_name = (TextView) setdialog.findViewById(R.id.sos_name);
                TextView sos_txt01 = (TextView) setdialog.findViewById(R.id.sos_txt01);
                TextView sos_txt02 = (TextView) setdialog.findViewById(R.id.sos_txt02);
                // Reuses the warn layout and replaces its title and prompt texts with the
                // password-setup wording. The second text is cleared.
                sos_name.setText("SOS密碼設定");
                sos_txt01.setText("請輸入目前密碼");
                sos_txt02.setText("");

                Button sos_cancel = (Button) setdialog.findViewById(R.id.sos_cancel);
                Button sos_submit = (Button) setdialog.findViewById(R.id.sos_submit);
                sos_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startSleepMode();
                        setdialog.dismiss();
                    }
                });
                // The submit button only restarts the idle countdown.
                sos_submit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        startSleepMode();
                    }
                });
                sosdialog(setdialog);
                setdialog.show();
            }
            int what = msg.what;
            super.handleMessage(msg);
        }
    };

    public Handler sh = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Shows a WebFragment in a newly inflated receive overlay under the tag "TAG03". The
            // call-end branch of h looks up only "TAG", so it does not find this fragment.
            if (msg.what == 1) {
                tmpView = getLayoutInflater().inflate(R.layout.receive, null);
                android.util.Log.i("INFLATE**", "OK");
                getWindow().addContentView(tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                WebFragment webFragment = new WebFragment();
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.frameContainer, webFragment, "TAG03");

                try {
                    trans.commitAllowingStateLoss();
                } catch (Exception exc) {
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Submit handler for the warning dialog; it only restarts the idle countdown.
     */
    View.OnClickListener sosFreeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            startSleepMode();
        }
    };

    /**
     * SOS button logic. On the first press with isSos false, sos_clicked becomes 1, the looping
     * alarm starts, a 60-second auto-stop is scheduled, the idle countdown is cancelled and isSos
     * is set. On the next press isSos is true, so the warning dialog (what 17) opens and the
     * counter returns to 0.
     */
    View.OnClickListener buttonConnectOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            sos_clicked++;
            if (LinphoneMiniManager.isSos) {

                Log.i("SOS clicked--", "SECOND");
                Message msg = new Message();
                msg.what = 17;
                mh.sendMessage(msg);

                sos_clicked = 0;

            } else if (sos_clicked > 1) {
                Log.i("SOS clicked--", "SECOND");
                Message msg = new Message();
                msg.what = 17;
                mh.sendMessage(msg);
                sos_clicked = 0;
            } else {

                // The previous alarm player is released before a new one is created, so only one
                // alarm player exists at a time.
                if (sound_sos != null) {
                    sound_sos.release();
                }
                sound_sos = MediaPlayer.create(MainActivity.this, R.raw.alarm);
                sound_sos.setLooping(true);
                sound_sos.start();

                // The handler and runnable are kept in static fields so a RELEASE broadcast can
                // remove the pending auto-stop before it runs.
                sosH = new Handler();
                sosRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i("CLOSE_SOS--", "SOS_OFF");
                        if (MainActivity.sound_sos != null) {
                            MainActivity.sound_sos.stop();
                        }
                        // restorePrefs returns null when INTENT is unset or empty, and then no
                        // RELEASE broadcast is sent. onPause stores "MAIN" there, so the broadcast
                        // usually reaches MainReceiver.
                        String recv = restorePrefs("INTENT");
                        if (recv != null) {
                            sendMsg(recv, "COMMAND", "RELEASE");
                        }
                        sos_clicked = 0;
                        LinphoneMiniManager.isSos = false;
                        startSleepMode();
                    }
                };
                // The alarm stops on its own 60000 ms (one minute) after it starts, unless RELEASE
                // arrives first.
                sosH.postDelayed(sosRunnable, 60000);
                if (LinphoneMiniActivity.sleep_handler != null) {
                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                    LinphoneMiniActivity.sleep_handler = null;
                }
                LinphoneMiniManager.isSos = true;
            }
        }
    };

    /**
     * Forwards registration codes "3", "4" and "5" to mh as the same message numbers to recolour
     * the status dot. "4" also rebuilds the manager when a connection exists. Other values are
     * ignored.
     */
    public void setRegis(String rst) {

        Message msg;
        if (rst.equals("3")) {
            msg = new Message();
            msg.what = 3;
            mh.sendMessage(msg);
        }
        if (rst.equals("4")) {
            if (DetectConnection.checkInternetConnection(MainActivity.this)) {
                mManager = new LinphoneMiniManager(MainActivity.this);
            }
            msg = new Message();
            msg.what = 4;
            mh.sendMessage(msg);
        }
        if (rst.equals("5")) {
            msg = new Message();
            msg.what = 5;
            mh.sendMessage(msg);
        }
    }


    /**
     * Handles the COMMAND extra of "MAIN" broadcasts. RELEASE stops the SOS alarm and clears its
     * state. CALL_END and SLEEP_MODE only restart the idle countdown.
     */
    public class MainReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("COMMAND");
            android.util.Log.i("MAIN_RECV--", "main** " + command);

            // A null or empty command is ignored.
            if ((command != null) && (command.length() > 0) && (command != "")) {

                if (command.equals("RELEASE")) {
                    if (MainActivity.sosH != null) {
                        // The pending auto-stop is removed and the handler set to null, so the
                        // 60-second runnable cannot run after a manual release.
                        MainActivity.sosH.removeCallbacks(MainActivity.sosRunnable);
                        MainActivity.sosH = null;
                    }
                    if (MainActivity.sound_sos != null) {
                        // The player is only stopped, not released. The next SOS press releases it
                        // before creating a new one.
                        MainActivity.sound_sos.stop();
                    }
                    LinphoneMiniManager.isSos = false;
                    sos_clicked = 0;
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
    }

    /**
     * Rebuilds the manager when a connection is available; otherwise it does nothing beyond the
     * log line.
     */
    public void connectThis() {
        android.util.Log.i("NN: Panel --", "Web_Connection Failed");

        if (DetectConnection.checkInternetConnection(MainActivity.this)) {
            mManager = new LinphoneMiniManager(MainActivity.this);
        }
    }

    /**
     * Every second, the task starts a WarnTask with "C" and then checks
     * LinphoneMiniActivity.warning. The flag is read right after execute returns, while that
     * WarnTask is still running in the background.
     */
    private void startListen() {
        cTask = new TimerTask() {
            public void run() {
                WarnTask warnTask = new WarnTask();
                warnTask.execute(new String[]{"C"});
                if (LinphoneMiniActivity.warning) {

                    // Leaving on a warning clears the flag, cancels all tasks and the idle
                    // handler, then returns CODE "CATCH" to the caller before finishing.
                    LinphoneMiniActivity.loc = true;
                    LinphoneMiniActivity.warning = false;
                    LinphoneMiniActivity.host_status = false;
                    // Cancelling cTask from its own run stops further ticks. The timer thread ends
                    // in onDestroy.
                    if (MainActivity.cTask != null) {
                        MainActivity.cTask.cancel();
                    }
                    if (MainActivity.cntTask != null) {
                        MainActivity.cntTask.cancel();
                    }
                    if (callTask != null) {
                        callTask.cancel();
                    }
                    if (LinphoneMiniActivity.sleep_handler != null) {
                        LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                        LinphoneMiniActivity.sleep_handler = null;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("CODE", "CATCH");

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    storeActPrefs("PANEL");
                    android.util.Log.i("Main--", "End");
                    finish();

                } else {

                    android.util.Log.i("Enter-- ", "NN");
                }
            }
        };
        // The first tick runs immediately (delay 0), then every 1000 ms on the Timer's own thread,
        // not on the main thread.
        mTimer = new Timer("LinphoneMini scheduler");
        mTimer.schedule(cTask, 0, 1000);
    }

    /**
     * One-shot socket client: it connects to dstAddress:dstPort, writes the first argument's bytes
     * and closes. The response field is never assigned.
     */
    public class MyClientTask extends AsyncTask<String, Void, Void> {

        String response;
        String dstAddress;
        int dstPort;

        MyClientTask(String addr, int port) {
            dstAddress = addr;
            dstPort = port;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            Log.i("Background--", "YES");
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(dstAddress, dstPort);
            try {
                Log.i("SOCKET--->", "Try Connect");
                // The connect attempt gives up after 10000 ms with an IOException, which is caught
                // below.
                socket.connect(isa, 10000);

                BufferedOutputStream dataOutput = new BufferedOutputStream(socket.getOutputStream());
                // arg0 must contain at least one string. getBytes uses the platform default
                // charset.
                dataOutput.write(arg0[0].getBytes());
                dataOutput.flush();

                // The reader is opened and closed without reading, so the peer's reply is not
                // consumed.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                android.util.Log.i("SOCKET-->", "RESPONSE");
                in.close();


                dataOutput.close();
                socket.close();
            } catch (UnknownHostException e) {
                System.out.println("Socket Host問題 !");
                System.out.println("IOException :" + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("Socket連線有問題 !");
                System.out.println("IOException :" + e.toString());
            } finally {
                try {
                    // The finally block closes the socket again on every path. Closing an already
                    // closed Socket has no effect.
                    socket.close();
                } catch (IOException e) {
                }
            }
            return null;
        }
    }

    /**
     * Only records the answer request in LinphoneMiniActivity (answer_state "1", cs_state "2"); it
     * does not call the core itself.
     */
    public void callAnswer() {
        LinphoneMiniActivity.answer_state = "1";
        LinphoneMiniActivity.cs_state = "2";
        Log.i("NN: Main--", "Answer Call");
    }

    /**
     * Synchronized with callsDecline and callEnd on this instance. It returns early without a
     * core, without a reachable network or without a default proxy config.
     */
    public synchronized void callOut(String numbers) {
        detection = false;
        if (LinphoneMiniManager.mLinphoneCore == null) {
            Log.e("NN: Main Error-- no core");
            return;
        }

        String to = "sip:" + numbers + "@" + LinphoneMiniActivity.domain;
        ProxyConfig lpc = LinphoneMiniManager.mLinphoneCore.getDefaultProxyConfig();
        Address toAddress = Factory.instance().createAddress(to);

        if (LinphoneMiniManager.mLinphoneCore.isNetworkReachable()) {
            if (lpc != null) {
                // The invite is skipped for an empty number or when the target URI equals the
                // account's own identity URI, so the panel never calls itself.
                if (!numbers.equals("") && !toAddress.asStringUriOnly().equals(lpc.getIdentityAddress().asStringUriOnly())) {
                    // Video display and VGA size are set on the core before the invite. The call
                    // params enable video and set an audio bandwidth limit of 200.
                    CallParams params = LinphoneMiniManager.mLinphoneCore.createCallParams(null);
                    LinphoneMiniManager.mLinphoneCore.enableVideoDisplay(true);
                    LinphoneMiniManager.mLinphoneCore.setPreferredVideoSizeByName("vga");
                    // In Linphone the in-call timeout is given in seconds, so 36000 allows calls
                    // of up to ten hours.
                    LinphoneMiniManager.mLinphoneCore.setInCallTimeout(36000);
                    params.enableVideo(true);
                    params.setAudioBandwidthLimit(200);
                    LinphoneMiniManager.mLinphoneCore.inviteAddressWithParams(toAddress, params);
                    Log.i("NN: Main Call**", "Invited");

                } else {
                    Log.i("ERROE VID CALL");
                }
            }
        } else {
            Log.e("NN: Main Error-- no network");
        }
    }

    /**
     * Only sets answer_state "0" and end_state "1" in LinphoneMiniActivity. The UI switches back
     * when getCall("0") arrives.
     */
    public synchronized void callsDecline() {
        LinphoneMiniActivity.answer_state = "0";
        LinphoneMiniActivity.end_state = "1";
        Log.i("NN: Main--", "Decline Call");
    }

    /**
     * Sets the same end state as callsDecline, and also sets detection and clears the three labels
     * at once, before the call-end message is handled.
     */
    public synchronized void callEnd() {
        detection = true;
        LinphoneMiniActivity.answer_state = "0";
        LinphoneMiniActivity.end_state = "1";
        TextView call_info = (TextView) findViewById(R.id.callInfo);
        TextView txt = (TextView) findViewById(R.id.nameTxt);
        TextView txts = (TextView) findViewById(R.id.txts);
        call_info.setText("");
        txt.setText("");
        txts.setText("");
    }

    public Core getLc() {
        // Returns the core held by LinphoneMiniActivity.lc, not LinphoneMiniManager.mLinphoneCore,
        // which the rest of this class uses.
        return LinphoneMiniActivity.lc;
    }

    @Override
    public void onClick(View view) {
        // Clicks on the page restart the 30-second idle countdown.
        startSleepMode();
    }

    public void firstLayer() {
    }

    public void sosdialog(Dialog view) {
        // Only writes a log line. Both dialog builders call it before show().
        Log.i("SOS_DIAL--", "DIALOG");
    }

    /**
     * Returns true and copies the value into release_sos only when RELEASE is stored and
     * non-empty. Otherwise release_sos is left as it was.
     */
    private boolean restoreSosPrefs() {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        if (!settings.getString("RELEASE", "").equals("")) {
            release_sos = settings.getString("RELEASE", "");
            return true;
        } else {
            return false;
        }
    }

    private void storeSosPrefs() {
    }

    private void storeInstEinsPrefs() {
    }

    private void storeInstTweiPrefs() {
    }

    /**
     * All four of USER, DOMAIN, PWD and URL must be non-empty, or nothing is copied and the
     * statics keep their previous values. NUM is copied even when empty, and callOut then skips
     * the invite.
     */
    private boolean restoreSetPrefs() {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        if (!settings.getString("USER", "").equals("") && !settings.getString("DOMAIN", "").equals("")
                && !settings.getString("PWD", "").equals("")
                && !settings.getString("URL", "").equals("")) {
            LinphoneMiniActivity.acnt = settings.getString("USER", "");
            LinphoneMiniActivity.domain = settings.getString("DOMAIN", "");
            LinphoneMiniActivity.password = settings.getString("PWD", "");
            LinphoneMiniActivity.web_url = settings.getString("URL", "");
            LinphoneMiniActivity.manage_num = settings.getString("NUM", "");
            return true;
        } else {
            return false;
        }
    }

    private void storeActPrefs(String act) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        // commit() writes synchronously, so the screen name is on disk before the startActivity or
        // finish that follows.
        settings.edit().putString("ACT", act).commit();
    }

    /**
     * An empty stored string is treated as absent, and the method returns null.
     */
    private String restorePrefs(String pref) {
        String pref_name = null;
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        if (!settings.getString(pref, "").equals("")) {
            pref_name = settings.getString(pref, "");
        }
        return pref_name;
    }

    private void storePrefs(String pref, String inst) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        settings.edit().putString(pref, inst).commit();
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // A grant does nothing. A denial, or an empty result array from a cancelled
                // request, closes the screen with CODE "CATCH" like the warning exit. Other
                // request codes are ignored.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    LinphoneMiniActivity.host_status = false;

                    if (cTask != null) {
                        cTask.cancel();
                    }
                    if (cntTask != null) {
                        cntTask.cancel();
                    }
                    if (callTask != null) {
                        callTask.cancel();
                    }
                    if (LinphoneMiniActivity.sleep_handler != null) {
                        LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                        LinphoneMiniActivity.sleep_handler = null;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("CODE", "CATCH");

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    android.util.Log.i("Main--", "End");
                    storeActPrefs("PANEL");
                    finish();
                }
                return;
            }
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied whenever the window gains or loses focus, for example
        // after a dialog closes.
        hideSystemUI();
    }

    private void hideSystemUI() {
        // SYSTEM_UI_FLAG_IMMERSIVE (not sticky) leaves bars that a swipe reveals visible until the
        // flags are set again, which the visibility listener and onWindowFocusChanged do.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void showSystemUI() {
        View decorView = getWindow().getDecorView();
        // Clears the hide flags but keeps the layout flags, so the content does not move when the
        // bars come back.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * None of the gesture and double-tap callbacks consume their events; each returns false or
     * does nothing.
     */
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent motionEvent) {
        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    public void onShowPress(MotionEvent motionEvent) {
    }

    public boolean onSingleTapUp(MotionEvent motionEvent) {

        return false;
    }

    public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float v, float v1) {
        return false;
    }

    public void onLongPress(MotionEvent motionEvent) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    // All hardware keys are swallowed
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The call to super is skipped, so Back and the other keys do nothing here. The screen is
        // left by swipe, idle timeout, warning or permission denial.
        return true;
    }

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the caller's looper; every
     * caller shown runs on the main thread. Any earlier countdown is removed first, so only one
     * countdown is pending, and it fires after 30000 ms.
     */
    public void startSleepMode() {
        if (LinphoneMiniActivity.sleep_handler != null) {
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }
        LinphoneMiniActivity.sleep_handler = new Handler();
        LinphoneMiniActivity.sleep_runnable = new Runnable() {
            @Override
            public void run() {
                // If another path has already cancelled the countdown and set the handler to null,
                // the runnable does nothing.
                if (LinphoneMiniActivity.sleep_handler != null) {
                    if (LinphoneMiniManager.mLinphoneCore != null) {
                        Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                        // With a call in progress the countdown is dropped without finishing and
                        // without re-arming. A later touch, button press or CALL_END broadcast
                        // starts it again.
                        if (cCall != null) {
                            if (LinphoneMiniActivity.sleep_handler != null) {
                                LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                                LinphoneMiniActivity.sleep_handler = null;
                            }
                        } else {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(this);
                            LinphoneMiniActivity.sleep_handler = null;

                            // The idle exit sets the same flags and stores "PANEL" like the swipe
                            // exit, but leaves cTask running. The timer is then stopped by
                            // onDestroy.
                            LinphoneMiniActivity.loc = true;
                            LinphoneMiniActivity.warning = false;
                            LinphoneMiniActivity.host_status = false;
                            android.util.Log.i("NN: Main--", "End");
                            storeActPrefs("PANEL");
                            finish();
                        }
                    } else {
                        LinphoneMiniActivity.sleep_handler.removeCallbacks(this);
                        LinphoneMiniActivity.sleep_handler = null;

                        LinphoneMiniActivity.loc = true;
                        LinphoneMiniActivity.warning = false;
                        LinphoneMiniActivity.host_status = false;
                        android.util.Log.i("NN: Main--", "End");
                        storeActPrefs("PANEL");
                        finish();
                    }
                }
            }
        };
        LinphoneMiniActivity.sleep_handler.postDelayed(LinphoneMiniActivity.sleep_runnable, 30000);
    }

    public void showToast(String toast) {
        // Uses the application context and a long duration.
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
    }

}
