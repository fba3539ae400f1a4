/*
 * Runs a security-panel screen that shows an MJPEG camera feed, eight alarm-zone indicators, four
 * light relays, an arm/disarm button and an SOS button, and finishes after a 30-second idle timer
 * while recording PANEL as the current screen. Zone states arrive as broadcasts to mUsbReceiver,
 * which starts the looping intrusion alarm while the system is armed. SOS taps start a separate
 * looping alarm, released with a four-digit key that is checked against SharedPreferences and
 * reported to a host over a TCP socket. Linphone call and registration callbacks, WebView
 * JavaScript calls and dialog requests all become Message codes handled by secHandler on the main
 * thread. Static fields and LinphoneMiniActivity/LinphoneMiniManager flags carry the WebView,
 * timers, sounds and SOS/intrusion state across instances, so onResume and onPause add and remove
 * the core listener and cancel the idle timer in pairs.
 */
package com.obmeNex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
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

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * Implements the click, gesture and long-click interfaces itself. Only onClick, the keypad digits,
 * and onLongClick, the SOS button, do work. Each GestureDetector callback below returns false or
 * does nothing, because swipes are handled by the OnSwipeTouchListener set in onCreate.
 */
public class SecureActivity extends AppCompatActivity implements View.OnClickListener,
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        View.OnLongClickListener {
    /**
     * Bound by ButterKnife.bind in onCreate and null before that call. Playback stops in onPause,
     * and the view is hidden while a call's media is running (code 2).
     */
    @BindView(R.id.mjpegViewDefault1) MjpegView mjpegView1;
    /**
     * The four one-digit boxes of whichever key dialog was opened last, because sosdialog rebinds
     * them on each dialog. They stay null until the first dialog opens, which is why onClick
     * checks input_1 for null.
     */
    private TextView input_1, input_2, input_3, input_4;
    /**
     * Static, so one hidden WebView outlives activity instances. It is created only when the field
     * is null and is set back to null in onDestroy after being destroyed.
     */
    private static WebView sec_web = null;
    private Dialog dialog;
    private Dialog warndialog;
    private Dialog setdialog;
    /**
     * Counts short taps on the SOS button; every release path and the 60-second cutoff reset it to
     * 0.
     */
    private static int sos_clicked;
    /**
     * Handlers and runnables of the 60-second SOS and intrusion cutoffs. A non-null handler means
     * a cutoff is pending, so the release paths remove the runnable and null the handler.
     */
    private static Handler sosH, invadeH;
    private static Runnable sosRunnable, invadeRunnable;
    /**
     * Timeout handed to Mjpeg.open when connecting to the camera stream.
     */
    private static final int TIMEOUT = 5;
    /**
     * Broadcast action this screen's receiver listens for. It is written into the INTENT and
     * SERV_INTENT preferences, so that RELEASE commands sent to the stored action reach
     * mUsbReceiver.
     */
    public static final String SEC_RECV = "SEC";
    private static Dialog notidialog;
    private static RelativeLayout root;
    private LayoutInflater inflater;
    private String release_sos;
    /**
     * Indicator views for zones ExtAlarm1 to ExtAlarm8, with index i showing zone i+1.
     */
    private TextView pts[] = new TextView[8];
    private static ImageView setBtn;
    /**
     * Eight slots, but only indexes 0 to 3 are filled, one per light relay.
     */
    private ImageButton mrelay[] = new ImageButton[8];
    /**
     * Result of the last restoreSosPrefs call: true when a non-empty RELEASE key is stored.
     */
    private static Boolean key_sos;
    /**
     * Static players. sound_sos and sound_invade loop until stopped, while sound_on and sound_err
     * release themselves through a completion listener.
     */
    private static MediaPlayer sound_on,sound_err,sound_invade, sound_sos;
    /**
     * Per-zone state from the last broadcast: 0 counts as open and is painted red, anything else
     * as closed and painted blue. Java starts every entry at 0, so each new instance treats all
     * eight zones as open until broadcasts report otherwise.
     */
    private int alarm_state[] = new int[8];
    /**
     * Relay on/off flags, static so that onCreate can restore the relay icons after the activity
     * is recreated.
     */
    private static boolean swt01 = false, swt02 = false, swt03 = false, swt04 = false, swt05 = false;
    //------------------------------------------------------
    private CoreListenerStub mCoreListener;
    //------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws the status bar translucent over the layout, and makes the navigation bar
        // transparent on API 21 and up, where setNavigationBarColor exists.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        //---------------------------------------
        final View decorView = getWindow().getDecorView();
        // Starts with dimmed system bars; the listener below and onWindowFocusChanged then switch
        // to full immersive mode.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);
        // Both branches call hideSystemUI, so any visibility change, including bars revealed by a
        // swipe, ends with the bars hidden again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                //Hide NavigationBar
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                } else {
                    hideSystemUI();
                }
            }
        });
        //---------------------------------------
        setContentView(R.layout.sec_frame);
        // Publishes this activity as LinphoneMiniActivity.ctx. onResume repeats the assignment so
        // that it points here again whenever the screen returns.
        LinphoneMiniActivity.ctx = SecureActivity.this;
        // Putting a null value removes the SEC_SLEEP key from PREF_DATA, as
        // SharedPreferences.Editor treats null like remove.
        storePrefs("SEC_SLEEP", null);
        //---------------------------------------
        ButterKnife.bind(this);
        //⬇︎------- custom Dialog -------⬇︎
        inflater = LayoutInflater.from(this);
        // root hosts the hidden WebView and every overlay added by showDialog, setDia and
        // invadeDialog. The field is static and is reassigned here, so it refers to the layout of
        // the latest created instance.
        root = (RelativeLayout) findViewById(R.id.relative_root);
        //⬇︎------- WEB-View -------⬇︎
        if(sec_web==null) {
            //------------------------------------
            sec_web = new WebView(this);
            // Zero height, bottom-aligned and then made invisible, so the page runs its script and
            // can call lgtState without taking screen space.
            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The addView below appends the view: its int argument is a child index, so
            // MATCH_PARENT (-1) means "at the end", and these layout params stay in force.
            sec_web.setLayoutParams(webViewParams);
            //------------------------------------
            sec_web.setVisibility(View.INVISIBLE);
            //------------------------------------
            root.addView(sec_web, ViewGroup.LayoutParams.MATCH_PARENT);
            //------------------------------------
        }
        //⬇︎------- SOS Btn -------⬇︎
        findViewById(R.id.sosBtn).setOnLongClickListener(this);
        //⬇︎------- OnClickListener -------⬇︎
        findViewById(R.id.sosBtn).setOnClickListener(buttonConnectOnClickListener);
        //⬇︎------- setBtn -------⬇︎
        setBtn = (ImageView)findViewById(R.id.setBtn);
        // Toggles arming, and every tap first restarts the idle timer. Disarming shows the off
        // overlay, plays the off sound and silences a running intrusion alarm. Arming sets isSetOn
        // and lets checkState decide whether it sticks.
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSleepMode();
                if(LinphoneMiniActivity.isSetOn) {
                    LinphoneMiniActivity.isSetOn = false;
                    setDia(0);
                    setBtn.setImageResource(R.drawable.set_off_bg);
                    //------- Play SOUND -------
                    sound_err = MediaPlayer.create(SecureActivity.this, R.raw.set_off);
                    // Each tap creates a new MediaPlayer; the completion listener releases it once
                    // the sound ends.
                    sound_err.start();
                    //-------- Recycle Sound resources -------
                    sound_err.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    // Disarming also ends an intrusion: the 60-second cutoff is cancelled and the
                    // looping sound stopped before isInvade is cleared.
                    if(LinphoneMiniManager.isInvade) {
                        if (invadeH != null) {
                            invadeH.removeCallbacks(invadeRunnable);
                            invadeH = null;
                        }
                        if (sound_invade != null)
                            sound_invade.stop();
                        //-----------------------------------
                        LinphoneMiniManager.isInvade = false;
                    }
                }
                else {
                    // isSetOn is set before checkState runs. checkState resets it to false, shows
                    // the error overlay and plays the error sound when any zone is open.
                    LinphoneMiniActivity.isSetOn = true;
                    setBtn.setImageResource(R.drawable.set_on_bg);
                    checkState();
                }
            }
        });
        //---------------------------------
        pts[0] = (TextView)findViewById(R.id.pt01);
        pts[1] = (TextView)findViewById(R.id.pt02);
        pts[2] = (TextView)findViewById(R.id.pt03);
        pts[3] = (TextView)findViewById(R.id.pt04);
        pts[4] = (TextView)findViewById(R.id.pt05);
        pts[5] = (TextView)findViewById(R.id.pt06);
        pts[6] = (TextView)findViewById(R.id.pt07);
        pts[7] = (TextView)findViewById(R.id.pt08);
        //---------------------------------
        mrelay[0] = (ImageButton)findViewById(R.id.lgt01);
        mrelay[1] = (ImageButton)findViewById(R.id.lgt02);
        mrelay[2] = (ImageButton)findViewById(R.id.lgt03);
        mrelay[3] = (ImageButton)findViewById(R.id.lgt04);
        //⬇︎------- Check ALARM State ⬇︎
        for(int cnt = 0; cnt < 8; cnt++) {
            // Paints each zone from alarm_state: 0 gives red, anything else blue. Because the
            // array starts zeroed, a freshly created instance paints all eight red.
            int red = 0;
            if(alarm_state[cnt] == 0)
                red = R.drawable.red_48;
            else
                red = R.drawable.blue_48;
            if(red != 0)
                pts[cnt].setBackgroundResource(red);
        }
        //------------------------------------
        IntentFilter iFilter = new IntentFilter(SEC_RECV);
        // The filter takes SEC_RECV for COMMAND extras and the external input action for zone name
        // and state extras. On API 33 and up the receiver is registered as not exported, so other
        // apps cannot deliver to it.
        iFilter.addAction("android.intent.action.ExtInput");
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mUsbReceiver, iFilter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mUsbReceiver, iFilter);
        //⬇︎------- check SET is ON or OFF -------⬇︎
        if(LinphoneMiniActivity.isSetOn) {
            // Restores the armed icon after recreation. When no intrusion is flagged,
            // startCheckState starts one if any zone reads open, which with the zeroed array means
            // all eight.
            setBtn.setImageResource(R.drawable.set_on_bg);
            // With an intrusion already flagged, the overlay and alarm restart only when the
            // looping sound is absent or not playing, so a still-running alarm is not restarted on
            // top of itself.
            if(LinphoneMiniManager.isInvade) {
                // set Invade dialog.
                if (sound_invade != null) {
                    if (!sound_invade.isPlaying())
                        invadeDia(1);
                }
                else
                    invadeDia(1);
            }
            else
                startCheckState();
        }
        else {
            setBtn.setImageResource(R.drawable.set_off_bg);
        }
        //⬇︎------- Initial Relay Image-------⬇︎
        for(int cnt=0; cnt<4; cnt++) {
            // Restores relay icons from the static swt flags. Only source reaches the screen,
            // because setState applies nothing else.
            int source = 0;
            boolean on_off = false;
            if(cnt==0) {
                if(swt01) {
                    on_off = true;
                    source = R.drawable.lgt01t_bg;
                } else {
                    on_off = false;
                    source = R.drawable.lgt01f_bg;
                }
            }
            if(cnt==1) {
                if(swt02) {
                    on_off = true;
                    source = R.drawable.lgt02t_bg;
                } else {
                    on_off = false;
                    source = R.drawable.lgt02f_bg;
                }
            }
            if(cnt==2) {
                if(swt03) {
                    on_off = true;
                    source = R.drawable.lgt03t_bg;
                } else {
                    on_off = false;
                    source = R.drawable.lgt03f_bg;
                }
            }
            if(cnt==3) {
                if(swt04) {
                    on_off = true;
                    source = R.drawable.lgt04t_bg;
                } else {
                    on_off = false;
                    source = R.drawable.lgt04f_bg;
                }
            }
            setState(cnt, on_off, source, mrelay[cnt]);
        }
        //⬇︎------- Light-Relay -------⬇︎
        mrelay[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the static flag, restarts the idle timer and swaps the icon. The web
                // page's lgtState calls (codes 131 to 138) can later change the icon without
                // touching this flag.
                if(!swt01) {
                    swt01 = true;
                    startSleepMode();
                    mrelay[0].setImageResource(R.drawable.lgt01t_bg);
                } else {
                    swt01 = false;
                    startSleepMode();
                    mrelay[0].setImageResource(R.drawable.lgt01f_bg);
                }
            }
        });
        //------------------------------------
        mrelay[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!swt02) {
                    swt02 = true;
                    startSleepMode();
                    mrelay[1].setImageResource(R.drawable.lgt02t_bg);
                } else {
                    swt02 = false;
                    startSleepMode();
                    mrelay[1].setImageResource(R.drawable.lgt02f_bg);
                }
            }
        });
        //------------------------------------
        mrelay[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!swt03) {
                    swt03 = true;
                    startSleepMode();
                    mrelay[2].setImageResource(R.drawable.lgt03t_bg);
                } else {
                    swt03 = false;
                    startSleepMode();
                    mrelay[2].setImageResource(R.drawable.lgt03f_bg);
                }
            }
        });
        //------------------------------------
        mrelay[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!swt04) {
                    swt04 = true;
                    startSleepMode();
                    mrelay[3].setImageResource(R.drawable.lgt04t_bg);
                } else {
                    swt04 = false;
                    startSleepMode();
                    mrelay[3].setImageResource(R.drawable.lgt04f_bg);
                }
            }
        });
        //------------------------------------
        mCoreListener = new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String Message) {
                // Shown by secHandler: 3 registering, 4 failed, 5 registered.
                if (state == RegistrationState.Progress) {
                    secHandler.sendEmptyMessage(3);
                } else if (state == RegistrationState.Failed) {
                    secHandler.sendEmptyMessage(4);
                } else if (state == RegistrationState.Ok) {
                    secHandler.sendEmptyMessage(5);
                }
            }

            @Override
            public void onCallStateChanged(Core lc, Call call, Call.State cstate, String message) {
                // One Message per callback; the tested states are distinct, so it is sent at most
                // once. End and Released both map to 0, so the call-ended cleanup in secHandler
                // can run twice for one call.
                Message msg = new Message();
                if (cstate == Call.State.IncomingReceived) {
                    msg.what = 1;
                    secHandler.sendMessage(msg);
                }
                if (cstate == Call.State.StreamsRunning) {
                    msg.what = 2;
                    secHandler.sendMessage(msg);
                }
                if (cstate.equals(Call.State.OutgoingProgress)) {
                }
                if (cstate == Call.State.End || cstate == Call.State.Released) {
                    msg.what = 0;
                    secHandler.sendMessage(msg);
                }
            }
        };
        //------------------------------------
        View v = findViewById(R.id.sec_root);
        v.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                // Both connectivity branches, and both swipe directions, take the same steps. The
                // screen is left only when there is no SOS, no intrusion and no current call. In
                // that case the LinphoneMiniActivity flags are reset, the idle timer is cancelled,
                // ACT is set to PANEL and the activity finishes; otherwise the swipe does nothing.
                // mLinphoneCore is dereferenced without a null check here.
                Boolean if_online = isOnline(SecureActivity.this);
                if(if_online) {
                    if(!LinphoneMiniManager.isSos) {
                        if(!LinphoneMiniManager.isInvade) {
                            Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                            if (cCall == null) {
                                LinphoneMiniActivity.loc = true;
                                LinphoneMiniActivity.warning = false;
                                LinphoneMiniActivity.host_status = false;
                                if( LinphoneMiniActivity.sleep_handler != null) {
                                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                                    LinphoneMiniActivity.sleep_handler = null;
                                }
                                Log.i("NN: Main--","End");
                                storeActPrefs("PANEL");
                                finish();
                            }
                        }
                    }
                } else {
                    if(!LinphoneMiniManager.isSos) {
                        if (!LinphoneMiniManager.isInvade) {
                            Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                            if (cCall == null) {
                                LinphoneMiniActivity.loc = true;
                                LinphoneMiniActivity.warning = false;
                                LinphoneMiniActivity.host_status = false;
                                if( LinphoneMiniActivity.sleep_handler != null) {
                                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                                    LinphoneMiniActivity.sleep_handler = null;
                                }
                                Log.i("NN: Main--","End");
                                storeActPrefs("PANEL");
                                finish();
                            }
                        }
                    }
                }

            }
            @Override
            public void onSwipeLeft() {
                Log.i("NN: Main--", "onSwipe Web_Connection OK");
                Boolean if_online = isOnline(SecureActivity.this);
                if(if_online) {
                    if(!LinphoneMiniManager.isSos) {
                        if(!LinphoneMiniManager.isInvade) {
                            Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                            if (cCall == null) {
                                LinphoneMiniActivity.loc = true;
                                LinphoneMiniActivity.warning = false;
                                LinphoneMiniActivity.host_status = false;
                                if( LinphoneMiniActivity.sleep_handler != null) {
                                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                                    LinphoneMiniActivity.sleep_handler = null;
                                }
                                Log.i("NN: Main--","End");
                                storeActPrefs("PANEL");
                                finish();
                            }
                        }
                    }
                } else {
                    if(!LinphoneMiniManager.isSos) {
                        if (!LinphoneMiniManager.isInvade) {
                            Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                            if (cCall == null) {
                                LinphoneMiniActivity.loc = true;
                                LinphoneMiniActivity.warning = false;
                                LinphoneMiniActivity.host_status = false;
                                if( LinphoneMiniActivity.sleep_handler != null) {
                                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                                    LinphoneMiniActivity.sleep_handler = null;
                                }
                                Log.i("NN: Main--","End");
                                storeActPrefs("PANEL");
                                finish();
                            }}
                    }
                }

            }
        });
        //------------------------------------
        Message msg = new Message();
        // Posts code 37, so secHandler configures and loads the WebView once the main loop reaches
        // the message, after onCreate has returned.
        msg.what = 37;
        secHandler.sendMessage(msg);

    }

    /**
     * True only when an active network exists and reports connected; with no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Opens the MJPEG stream and, on success, feeds it into mjpegView1 with best-fit scaling and
     * no FPS overlay; a failure is logged and shown as a toast. It is called on each resume and
     * after a call ends, while onPause and code 2 stop the playback.
     */
    private void loadIpCam1() {
        // The camera's address is the "IPCAM" setting, or the built-in one when none is stored.
        String url = restorePrefs("IPCAM");
        // Mjpeg.open returns an RxJava Observable, so nothing connects until subscribe. The first
        // lambda receives the stream and the second any error.
        Mjpeg.newInstance()
                .open(url != null ? url : "http://203.0.113.10:8090/monitoring1.mjpg", TIMEOUT)
                .subscribe(
                        inputStream -> {
                            mjpegView1.setSource(inputStream);
                            mjpegView1.setDisplayMode(DisplayMode.BEST_FIT);
                            mjpegView1.showFps(false);
                        },
                        throwable -> {
                            Log.e(getClass().getSimpleName(), "mjpeg error", throwable);
                            Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
                        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //------------------------------------
        LinphoneMiniActivity.ctx = SecureActivity.this;
        // ACT records SECURE as the current screen, and SERV_INTENT records the action of this
        // screen's receiver.
        storeActPrefs("SECURE");
        storePrefs("SERV_INTENT",SEC_RECV);
        // The listener is added here and removed in onPause, so call and registration callbacks
        // reach secHandler only while this screen is in front.
        LinphoneMiniManager.mLinphoneCore.addListener(mCoreListener);
        loadIpCam1();
        //------------------------------------
        if(sec_web==null) {
            //------------------------------------
            sec_web = new WebView(this);
            // Rebuilds the hidden WebView when an onDestroy has cleared the static field. Unlike
            // onCreate, it posts code 37 right here to configure and load the new view.
            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            sec_web.setLayoutParams(webViewParams);
            //------------------------------------
            sec_web.setVisibility(View.INVISIBLE);
            //------------------------------------
            root.addView(sec_web, ViewGroup.LayoutParams.MATCH_PARENT);
            //------------------------------------
            Message msg = new Message();
            msg.what = 37;
            secHandler.sendMessage(msg);
        }
        //--------------------------------
        if(LinphoneMiniManager.isSos) {
            // While an SOS is active, showDialog adds the SOS overlay with its release button
            // again on return to the screen.
            if(notidialog != null) {
                if(!notidialog.isShowing())
                    showDialog();
            }
            else {
                showDialog();
            }
        }
        //------------------------------------
        if(LinphoneMiniManager.isSos || LinphoneMiniManager.isInvade) {
            // There is no idle timeout while an SOS or intrusion is active; otherwise a fresh
            // 30-second timer starts.
            if( LinphoneMiniActivity.sleep_handler != null) {
                LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                LinphoneMiniActivity.sleep_handler = null;
            }
        }
        else
            startSleepMode();
    }

    @Override
    protected void onPause() {
        // After the base call, INTENT is set to SEC_RECV, which makes later RELEASE broadcasts
        // from the release buttons reach this screen's own receiver.
        super.onPause();
        //------------------------------------
        storePrefs("INTENT", SEC_RECV);
        LinphoneMiniManager.mLinphoneCore.removeListener(mCoreListener);
        //------------------------------------
        mjpegView1.stopPlayback();
        // Stops the camera and the WebView while hidden. pauseTimers is process-wide for WebViews
        // and is undone by resumeTimers in code 37.
        sec_web.onPause();
        sec_web.pauseTimers();
        //------------------------------------
        if( LinphoneMiniActivity.sleep_handler != null) {
            // Cancelling here keeps the idle timer from finishing the activity while it is in the
            // background.
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Blanks the page, drops history, detaches and destroys the shared WebView, then nulls the
        // static field so that the next instance builds a new one.
        if(sec_web != null){
            sec_web.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            sec_web.clearHistory();
            root.removeView(sec_web);
            sec_web.destroy();
            sec_web = null;
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    /**
     * Counts open zones (state 0) and starts an intrusion for any count above zero, unless one is
     * already running; onCreate calls it when already armed. Example: zones 2 and 5 open, the rest
     * closed, gives cks = 2 and invadeDia(2).
     */
    private void startCheckState() {
        int cks = 0;
        for(int cnt = 0; cnt < 8; cnt++) {
            if (alarm_state[cnt] == 0)
                cks++;
        }
        if (cks > 0) {
            if(!LinphoneMiniManager.isInvade) {
                // set Invade dialog.
                invadeDia(cks);
            }
        }
    }
    /**
     * Same count, used when arming: stateDia refuses to arm if any zone is open.
     */
    private void checkState() {
        int cks = 0;
        for(int cnt = 0; cnt < 8; cnt++) {
            if(alarm_state[cnt] == 0)
                cks++;
        }
        stateDia(cks);
    }
    /**
     * With cks above 0, arming is undone: isSetOn becomes false, and the code shows the error
     * overlay (code 7) and the off icon and plays the error sound. With 0, the system is armed and
     * the on overlay (code 1), sound and icon are shown. Each MediaPlayer.create gives a new
     * player that releases itself on completion.
     */
    private void stateDia(int cks) {
        if(cks > 0) {
            // error sound-state checking.
            LinphoneMiniActivity.isSetOn = false;
            setDia(7);
            setBtn.setImageResource(R.drawable.set_off_bg);
            //------- Play SOUND -------
            sound_err = MediaPlayer.create(SecureActivity.this, R.raw.set_err);
            sound_err.start(); // no need to call prepare(); create() does that for you
            //-------- Recycle Sound resources -------
            sound_err.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } else {
            LinphoneMiniActivity.isSetOn = true;
            setDia(1);
            //------- Play SOUND -------
            sound_on = MediaPlayer.create(SecureActivity.this, R.raw.set_on);
            sound_on.start(); // no need to call prepare(); create() does that for you
            //-------- Recycle Sound resources -------
            sound_on.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            setBtn.setImageResource(R.drawable.set_on_bg);
        }
    }
    /**
     * For a positive count, sets isInvade and shows the intrusion overlay. It also starts a
     * looping sound that the runnable stops after 60000 ms, clearing isInvade and restarting the
     * idle timer. A count of 0 does nothing. Callers check isInvade first, so a running alarm is
     * not stacked.
     */
    private void invadeDia(int cks) {
        if (cks > 0) {
            LinphoneMiniManager.isInvade = true;
            invadeDialog(11);
            //------- Play SOUND -------
            if (sound_invade != null)
                sound_invade.release();
            // Any previous player was released just above, so the field can take the new one
            // without holding two.
            sound_invade = MediaPlayer.create(SecureActivity.this, R.raw.set_invade);
            sound_invade.setLooping(true);
            sound_invade.start(); // no need to call prepare(); create() does that for you
            //-------- Handler-Runnable, Let Sound play 60 seconds. -------
            invadeH = new Handler();
            // The cutoff only stops the sound and clears the flag; the intrusion overlay stays
            // until its own button is pressed.
            invadeRunnable = new Runnable() {
                public void run() {
                    org.linphone.mediastream.Log.i("CLOSE_SOS--", "SOS_OFF");
                    if (sound_invade != null)
                        sound_invade.stop();
                    //------------------------------
                    LinphoneMiniManager.isInvade = false;
                    startSleepMode();
                }
            };
            // The 60-second limit on the looping sound. Disarming and the overlay button cancel it
            // by removing invadeRunnable from invadeH.
            invadeH.postDelayed(invadeRunnable, 60000);
            //--------------------------------------------------
            LinphoneMiniManager.isInvade = true;
        }
    }

    //---------
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Handles two independent parts of one intent: a zone name with an int state, and a
        // COMMAND string. An intent may carry either part or both.
        @Override
        public void onReceive(Context context, Intent intent) {
            String if_cmd = intent.getStringExtra("COMMAND");
            String device_name = intent.getStringExtra("name");
            // A missing state extra reads as 0, which counts as an open zone.
            int recv_data = intent.getIntExtra("state", 0);
            // switch State
            if (device_name != null) {
                // Updates the named zone, repaints it, and counts open zones across all eight in
                // the same pass; unknown names update nothing but are still counted. Example: name
                // ExtAlarm3 with state 0, all other zones 1, gives alarm_state[2] = 0, pts[2] red
                // and cks = 1.
                int cks = 0;
                Log.d("TAG", "onReceive: " + device_name + ","+recv_data);
                for (int i=0; i<8; i++) {
                    // Names are matched exactly against ExtAlarm1 to ExtAlarm8, for indexes 0 to
                    // 7.
                    String name = "ExtAlarm"+(i+1);
                    if(device_name.equals(name)) {
                        alarm_state[i] =  recv_data;
                        // Get Alarm State
                        int red = 0;
                        if(alarm_state[i] == 0) {
                            red = R.drawable.red_48;
                            ++cks;
                        } else {
                            red = R.drawable.blue_48;
                        }
                        if(red != 0) {
                            pts[i].setBackgroundResource(red);
                        }
                    } else {
                        // Get Alarm State
                        if(alarm_state[i] == 0)
                            ++cks;
                    }
                }
                // Only an armed system reacts: it shows a toast and then starts an intrusion
                // unless one is running. invadeDia ignores cks = 0, so a report that leaves every
                // zone closed starts nothing.
                if(LinphoneMiniActivity.isSetOn) {
                    Toast.makeText(SecureActivity.this, "DIA_RECV", Toast.LENGTH_SHORT).show();
                    if(!LinphoneMiniManager.isInvade) {
                        // set Invade dialog.
                        invadeDia(cks);
                    }
                }
            }
            // CMD
            if (if_cmd != null) {
                // RELEASE ends the SOS alarm: the cutoff is cancelled, the sound stopped, and the
                // flag and tap count reset. CALL_END and SLEEP_MODE only restart the idle timer,
                // CALL_END with a toast.
                if (if_cmd.length() > 0 && if_cmd != "") {
                    if (if_cmd.equals("RELEASE")) {
                        if (sosH != null) {
                            sosH.removeCallbacks(sosRunnable);
                            sosH = null;
                        }
                        if (sound_sos != null)
                            sound_sos.stop();
                        LinphoneMiniManager.isSos = false;
                        sos_clicked = 0;
                        startSleepMode();
                    }
                    if (if_cmd.equals("CALL_END")) {
                        Toast.makeText(SecureActivity.this, "SEC_CALL_END", Toast.LENGTH_SHORT).show();
                        startSleepMode();
                    }
                    if (if_cmd.equals("SLEEP_MODE")) {
                        startSleepMode();
                    }
                }

            }
        }
    };

    /**
     * Short tap on the SOS button, traced from idle. Tap 1 sets sos_clicked to 1 and, with no SOS
     * active, adds the SOS overlay, starts the looping alarm with its 60-second cutoff and sets
     * isSos. Tap 2 finds isSos set, posts code 17 for the key dialog and resets the count to 0. If
     * the count passes 1 while no SOS is active, code 17 is posted as well.
     */
    View.OnClickListener buttonConnectOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            sos_clicked++;
            if(LinphoneMiniManager.isSos) {
                org.linphone.mediastream.Log.i("SOS clicked--", "SECOND");
                Message msg = new Message();
                msg.what = 17;
                secHandler.sendMessage(msg);
                // msg obj
                sos_clicked = 0;
            } else {
                if(sos_clicked > 1) {
                        org.linphone.mediastream.Log.i("SOS clicked--", "SECOND");
                        Message msg = new Message();
                        msg.what = 17;
                        secHandler.sendMessage(msg);
                        // msg obj
                        sos_clicked = 0;
                } else {
                    //-------- SOS clicked once. --------
                    showDialog();
                    //-------- Play SOUND -------
                    if (sound_sos != null)
                        sound_sos.release();
                    // Any previous SOS player was released just above; the new one loops until a
                    // release path or the cutoff stops it.
                    sound_sos = MediaPlayer.create(SecureActivity.this, R.raw.alarm);
                    sound_sos.setLooping(true);  // set looping
                    sound_sos.start(); // no need to call prepare(); create() does that for you
                    //-------- Handler-Runnable, Let Sound play 60 seconds. -------
                    sosH = new Handler();
                    // The cutoff stops the sound and clears isSos and the tap count, but leaves
                    // the SOS overlay in place.
                    sosRunnable = new Runnable() {
                        public void run() {
                            org.linphone.mediastream.Log.i("CLOSE_SOS--", "SOS_OFF");
                            if (sound_sos != null)
                                sound_sos.stop();
                            //------------------------------
                            sos_clicked = 0;
                            LinphoneMiniManager.isSos = false;
                            startSleepMode();
                        }
                    };
                    // The 60-second limit. The release paths remove sosRunnable from sosH to
                    // cancel it.
                    sosH.postDelayed(sosRunnable, 60000);
                    //--------------------------------------------------
                    LinphoneMiniManager.isSos = true;
                    }
            }
        }
    };
    /**
     * Broadcasts an intent whose action is tag and which carries token under the extra named flag.
     * It is used to send COMMAND=RELEASE to the action stored as INTENT.
     */
    private void sendMsg(String tag, String flag, String token) {
        Intent intent = new Intent(tag);
        intent.putExtra(flag, token);
        sendBroadcast(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies immersive mode on every focus change, whether focus is gained or lost.
        super.onWindowFocusChanged(hasFocus);
        hideSystemUI();
    }
    private void hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        View decorView = getWindow().getDecorView();
        // setSystemUiVisibility replaces the whole flag set, so the dim flag set in onCreate no
        // longer applies after this call.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
    /**
     * Keeps the layout-behind-bars flags but drops the hide flags, so the bars show while the
     * content still lays out as if they were hidden.
     */
    private void showSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    /**
     * Reports every key-down as handled and never calls super, so no key press reaches the
     * Activity's default handling. In this code the screen is left through a swipe or the idle
     * timer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow all key presses
        return true;
    }

    /**
     * Only source is applied to the button.
     */
    private void setState(int cnt, boolean on_off, int source, ImageButton relayObj ) {
        relayObj.setImageResource(source);

    }
    /**
     * Records the current screen under ACT in PREF_DATA with a synchronous commit: SECURE on
     * resume, PANEL just before finishing.
     */
    private void storeActPrefs(String state) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        settings.edit().putString("ACT", state).commit();
    }
    /**
     * Returns null both for a missing key and for an empty stored string, so callers need only a
     * null check.
     */
    private String restorePrefs(String tag) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        String str = null;
        if (!settings.getString(tag, "").equals("")) {
            str = settings.getString(tag, "");
        }
        return str;
    }
    /**
     * A null src removes the key, which is how SEC_SLEEP and INVADE_ID are cleared.
     */
    private void storePrefs(String tag, String src) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        settings.edit().putString(tag, src).commit();
    }
    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    public void showToast(String str) {
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
    }
    /**
     * Adds the SOS overlay from the notify layout to root as a view, not a Dialog window. Its
     * generated id is saved as SOS_VIEW so that the key-release path in sosFreeOnClickListener can
     * find and remove it. The overlay's own release button needs no key and performs the SOS
     * teardown directly.
     */
    private void showDialog() {
        //-------- Custom Dialog --------
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.notify, null, false);
        int id = ViewCompat.generateViewId();
        layout.setId(id);
        storePrefs("SOS_VIEW", String.valueOf(id)); // removed again when SOS is released
        root.addView(layout);
        View diaView = findViewById(id);
        // The cast holds because root.addView gave the parentless inflated layout RelativeLayout
        // default params; the rules then place it centered at the top.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)diaView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        diaView.setLayoutParams(layoutParams);
        diaView.findViewById(R.id.releaseSOSBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends RELEASE to the action stored as INTENT, which is SEC_RECV once this screen
                // has paused, so mUsbReceiver may repeat the teardown below. Each teardown step
                // checks for null, so a second run is harmless.
                String recv = restorePrefs("INTENT");
                if (recv != null) {
                    Log.i("RECV--", "** "+recv);
                    sendMsg(recv, "COMMAND", "RELEASE");
                } else
                    Log.i("RECV--", "EMP");
                root.removeView(findViewById(id));
                if (sosH != null) {
                    sosH.removeCallbacks(sosRunnable);
                    sosH = null;
                }
                if (sound_sos != null)
                    sound_sos.stop();
                //----------------------------------
                LinphoneMiniManager.isSos = false;
                sos_clicked = 0;
                startSleepMode();
            }
        });

    }
    /**
     * Maps a code to a background and text: 0 (disarmed) and 7 (arming refused) on blue, 1 (armed)
     * and 11 (intrusion) on red; any other code leaves both ids at 0. Each call adds a new
     * top-centered overlay to root that its own button removes, so repeated calls stack overlays.
     */
    private void setDia(int source) {
        int int_txt = 0;
        int ft_bg = 0;
        if(source==0) {
            ft_bg = R.drawable.rect_blue;
            int_txt = R.string.set_off;
        }
        if(source==7) {
            ft_bg = R.drawable.rect_blue;
            int_txt = R.string.set_err;
        }
        if(source==1) {
            ft_bg = R.drawable.rect_red;
            int_txt = R.string.set_on;
        }
        if(source==11) {
            ft_bg = R.drawable.rect_red;
            int_txt = R.string.set_invade;
        }
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.set_dia, null, false);
        layout.setBackgroundResource(ft_bg);
        int id = ViewCompat.generateViewId();
        layout.setId(id);
        root.addView(layout);
        View diaView = findViewById(id);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)diaView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        diaView.setLayoutParams(layoutParams);
        Button button = (Button)diaView.findViewById(R.id.releaseSetBtn);
        TextView cxtTxt = (TextView)diaView.findViewById(R.id.cxtTxt);
        cxtTxt.setText(int_txt);
        diaView.findViewById(R.id.releaseSetBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(findViewById(id));
            }
        });

    }
    /**
     * Builds the same overlay as setDia but maps only code 11, and stores the id as INVADE_ID. Its
     * button ends the intrusion: it cancels the cutoff, stops the looping sound, clears isInvade,
     * removes the overlay, deletes INVADE_ID by putting null and restarts the idle timer.
     */
    private void invadeDialog(int source) {
        int int_txt = 0;
        int ft_bg = 0;
        if(source==11) {
            ft_bg = R.drawable.rect_red;
            int_txt = R.string.set_invade;
        }
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.set_dia, null, false);
        layout.setBackgroundResource(ft_bg);
        int id = ViewCompat.generateViewId();
        layout.setId(id);
        storePrefs("INVADE_ID", String.valueOf(id)); // remove INVADE_ID when release.
        root.addView(layout);
        View diaView = findViewById(id);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)diaView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        diaView.setLayoutParams(layoutParams);
        Button button = (Button)diaView.findViewById(R.id.releaseSetBtn);
        TextView cxtTxt = (TextView)diaView.findViewById(R.id.cxtTxt);
        cxtTxt.setText(int_txt);
        diaView.findViewById(R.id.releaseSetBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (invadeH != null) {
                    invadeH.removeCallbacks(invadeRunnable);
                    invadeH = null;
                }
                if (sound_invade != null)
                    sound_invade.stop();
                //----------------------------------
                LinphoneMiniManager.isInvade = false;
                root.removeView(findViewById(id));
                storePrefs("INVADE_ID", null); // remove INVADE_ID when release.
                startSleepMode();
            }
        });
    }
    //------------------------------------
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }
    //------------------------------------
    @Override
    public void onClick(View view) {
        // Keypad for the buttons wired by sosdialog. A digit fills the first empty box of input_1
        // to input_4 and is dropped when all four are full; del clears the last filled box.
        // Example: boxes 1, 2, empty, empty; pressing 7 fills input_3, and del then clears input_3
        // again. Before any key dialog exists the boxes are null and presses are ignored.
        String sos_num = null;
        switch (view.getId()) {
            case R.id.sos0:
                sos_num = "0";
                break;
            case R.id.sos1:
                sos_num = "1";
                break;
            case R.id.sos2:
                sos_num = "2";
                break;
            case R.id.sos3:
                sos_num = "3";
                break;
            case R.id.sos4:
                sos_num = "4";
                break;
            case R.id.sos5:
                sos_num = "5";
                break;
            case R.id.sos6:
                sos_num = "6";
                break;
            case R.id.sos7:
                sos_num = "7";
                break;
            case R.id.sos8:
                sos_num = "8";
                break;
            case R.id.sos9:
                sos_num = "9";
                break;
            case R.id.sos_del:
                sos_num = "del";
                break;
        }
        if(input_1!=null) {
            int len_1 = input_1.getText().length();
            int len_2 = input_2.getText().length();
            int len_3 = input_3.getText().length();
            int len_4 = input_4.getText().length();
            if (sos_num != null) {
                if (sos_num.equals("del") || sos_num.equals("submit") || sos_num.equals("cancel")) {
                    if (sos_num.equals("del")) {
                        if (len_4 > 0)
                            input_4.setText("");
                        else {
                            if (len_3 > 0) {
                                input_3.setText("");
                            } else {
                                if (len_2 > 0) {
                                    input_2.setText("");
                                } else {
                                    if (len_1 > 0) {
                                        input_1.setText("");
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Log.i("Num--", sos_num);
                    if (len_1 <= 0) {
                        input_1.setText(sos_num);
                    } else {
                        if (len_2 <= 0) {
                            input_2.setText(sos_num);
                        } else {
                            if (len_3 <= 0) {
                                input_3.setText(sos_num);
                            } else {
                                if (len_4 <= 0) {
                                    input_4.setText(sos_num);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the SOS button's short-click listener does
        // not also count a tap.
        switch (v.getId()) {
            case R.id.sosBtn:
                // Open the SOS password dialog unless the release dialog is showing.
                if(warndialog != null) {
                    if(!warndialog.isShowing()) {
                        Message msg = new Message();
                        msg.what = 23;
                        secHandler.sendMessage(msg);
                    }
                }
                else {
                    Message msg = new Message();
                    msg.what = 23;
                    secHandler.sendMessage(msg);
                }
                break;
            default:
                break;
        }

        return true;
    }
    //------------------------------------
    private void startSleepMode() {
        // Restarts the 30-second idle timer: the pending runnable is removed, and a new handler
        // and runnable go into LinphoneMiniActivity's static fields, giving one shared timer. When
        // it fires, an active SOS or intrusion just drops the timer. Otherwise, with no Linphone
        // core or no current call, it resets the LinphoneMiniActivity flags, records PANEL and
        // finishes; during a call it drops the timer without leaving.
        if(LinphoneMiniActivity.sleep_handler != null) {
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }
        LinphoneMiniActivity.sleep_handler = new Handler();
        LinphoneMiniActivity.sleep_runnable = new Runnable() {
            public void run() {
                // A cleared handler means the timer was cancelled after this runnable was queued,
                // so it does nothing.
                if(LinphoneMiniActivity.sleep_handler != null) {
                    if (LinphoneMiniManager.isSos || LinphoneMiniManager.isInvade) {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                    } else {
                        if (LinphoneMiniManager.mLinphoneCore != null) {
                            Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                            if (cCall == null) {
                                LinphoneMiniActivity.sleep_handler.removeCallbacks(this);
                                LinphoneMiniActivity.sleep_handler = null;
                                LinphoneMiniActivity.loc = true;
                                LinphoneMiniActivity.warning = false;
                                LinphoneMiniActivity.host_status = false;
                                Log.i("NN: Main--", "End");
                                storeActPrefs("PANEL");
                                finish();
                            } else {
                                if (LinphoneMiniActivity.sleep_handler != null) {
                                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                                    LinphoneMiniActivity.sleep_handler = null;
                                }
                            }
                        } else {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(this);
                            LinphoneMiniActivity.sleep_handler = null;
                            LinphoneMiniActivity.loc = true;
                            LinphoneMiniActivity.warning = false;
                            LinphoneMiniActivity.host_status = false;
                            Log.i("NN: Main--", "End");
                            storeActPrefs("PANEL");
                            finish();
                        }
                    }
                }

            }
        };
        // 30000 ms of inactivity. User actions call startSleepMode again to push the deadline
        // back.
        LinphoneMiniActivity.sleep_handler.postDelayed(LinphoneMiniActivity.sleep_runnable, 30000);
    }
    //------------------------------------
    private boolean restoreSosPrefs() {
        // Loads RELEASE into release_sos and returns true when a non-empty key is stored.
        // Otherwise it leaves release_sos unchanged and returns false.
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        if (!settings.getString("RELEASE", "").equals("")) {
            release_sos = settings.getString("RELEASE", "");
            return true;
        }
        return  false;
    }
    private void storeSosPrefs() {
        // Saves the four boxes concatenated as the new RELEASE key; for example, 5, 0, 7, 2
        // becomes 5072. Callers check that all four are non-empty first.
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        String key_1 = input_1.getText().toString();
        String key_2 = input_2.getText().toString();
        String key_3 = input_3.getText().toString();
        String key_4 = input_4.getText().toString();
        String key = key_1+key_2+key_3+key_4;
        settings.edit().putString("RELEASE", key).commit();
    }
    /**
     * Binds the shared input fields to the given dialog's four boxes and routes its digit and del
     * buttons to this activity's onClick. It must run before the dialog's submit handler reads the
     * boxes, and each new dialog rebinds the fields to itself.
     */
    public void sosdialog(Dialog view){
        //------------------------------------
        input_1 = (TextView) view.findViewById(R.id.input_1);
        input_2 = (TextView) view.findViewById(R.id.input_2);
        input_3 = (TextView) view.findViewById(R.id.input_3);
        input_4 = (TextView) view.findViewById(R.id.input_4);
        //------------------------------------
        Button del = (Button) view.findViewById(R.id.sos_del);
        del.setOnClickListener((View.OnClickListener) this);
        Button sos_zero = (Button) view.findViewById(R.id.sos0);
        sos_zero.setOnClickListener((View.OnClickListener) this);
        Button sos_ein = (Button) view.findViewById(R.id.sos1);
        sos_ein.setOnClickListener((View.OnClickListener) this);
        Button sos_two = (Button) view.findViewById(R.id.sos2);
        sos_two.setOnClickListener((View.OnClickListener) this);
        Button sos_drei = (Button) view.findViewById(R.id.sos3);
        sos_drei.setOnClickListener((View.OnClickListener) this);
        Button sos_four = (Button) view.findViewById(R.id.sos4);
        sos_four.setOnClickListener((View.OnClickListener) this);
        Button sos_five = (Button) view.findViewById(R.id.sos5);
        sos_five.setOnClickListener((View.OnClickListener) this);
        Button sos_six = (Button) view.findViewById(R.id.sos6);
        sos_six.setOnClickListener((View.OnClickListener) this);
        Button sos_seven = (Button) view.findViewById(R.id.sos7);
        sos_seven.setOnClickListener((View.OnClickListener) this);
        Button sos_acht = (Button) view.findViewById(R.id.sos8);
        sos_acht.setOnClickListener((View.OnClickListener) this);
        Button sos_neun = (Button) view.findViewById(R.id.sos9);
        sos_neun.setOnClickListener((View.OnClickListener) this);
    }
    //------------------------------------
    View.OnClickListener sosFreeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Submit handler of the SOS release dialog; it acts only when all four boxes are
            // filled. The key is compared with the stored RELEASE value or, when none is stored,
            // with the built-in default assigned below. A match sends the release command to the
            // host over TCP and broadcasts RELEASE. It also cancels the SOS cutoff and sound,
            // clears the SOS flags, removes the SOS overlay by its stored id and closes the
            // dialog. A mismatch shows a toast and empties the boxes.
            startSleepMode();
            int len_1 = input_1.getText().length();
            int len_2 = input_2.getText().length();
            int len_3 = input_3.getText().length();
            int len_4 = input_4.getText().length();
            if(len_1>0 && len_2>0 && len_3>0 && len_4>0) {
                String key_1 = input_1.getText().toString();
                String key_2 = input_2.getText().toString();
                String key_3 = input_3.getText().toString();
                String key_4 = input_4.getText().toString();
                String key = key_1+key_2+key_3+key_4;
                key_sos = restoreSosPrefs();
                if(key_sos) {
                    if(release_sos.equals(key)) {
                        // host part of web_url
                        String cks_url = LinphoneMiniActivity.web_url;
                        cks_url = cks_url.replaceFirst("http://","");
                        String substring = ":";
                        if (cks_url.contains(substring)) {
                            System.out.println("Eureka we've found Java!");
                            int chr_index = cks_url.indexOf(substring);
                            cks_url = cks_url.substring(0, chr_index + substring.length() - 1);
                            Log.i("Main Release Url--", cks_url);
                        }
                        {
                            // AsyncTask runs the socket write off the main thread; cks_port is the
                            // target port.
                            MyClientTask myfreeTask = new MyClientTask(
                                    cks_url,
                                    LinphoneMiniActivity.cks_port);
                            myfreeTask.execute("#9004$");  // SOS release command
                            org.linphone.mediastream.Log.i("SOCKET Release--->","OK #9004");
                        }
                        //-------------------------------------------------
                        String str = restorePrefs("INTENT");
                        // Same RELEASE broadcast as the overlay button, so the receiver's teardown
                        // can run as well.
                        if(str != null)
                            sendMsg(str, "COMMAND", "RELEASE");
                        //------------------------------------
                        if (sosH != null) {
                            sosH.removeCallbacks(sosRunnable);
                            sosH = null;
                        }
                        if (sound_sos != null)
                            sound_sos.stop();
                        //------------------------------------
                        LinphoneMiniManager.isSos = false;
                        sos_clicked = 0;
                        startSleepMode();
                        //------------------------------------
                        String sos_view = restorePrefs("SOS_VIEW");
                        // SOS_VIEW holds the overlay id saved by showDialog as a decimal string,
                        // which parseInt turns back into the view id.
                        if(sos_view != null)
                            root.removeView(findViewById(Integer.parseInt(sos_view)));
                        //------------------------------------
                        showToast("SOS解除");
                        warndialog.dismiss();
                    } else  {
                        showToast("密碼錯誤");
                        startSleepMode();
                        input_1.setText("");
                        input_2.setText("");
                        input_3.setText("");
                        input_4.setText("");
                    }
                } else {
                    // This branch is used only when no RELEASE key is stored; after a key is saved
                    // through the change dialog, the stored one applies. The steps that follow
                    // match the stored-key branch.
                    release_sos = "1234";
                    if(release_sos.equals(key)) {
                        // host part of web_url
                        String cks_url = LinphoneMiniActivity.web_url;
                        cks_url = cks_url.replaceFirst("http://","");
                        String substring = ":";
                        if (cks_url.contains(substring)) {
                            System.out.println("Eureka we've found Java!");
                            int chr_index = cks_url.indexOf(substring);
                            cks_url = cks_url.substring(0, chr_index + substring.length() - 1);
                            Log.i("Main Release Url--", cks_url);
                        }
                        {
                            MyClientTask myfreeTask = new MyClientTask(
                                    cks_url,
                                    LinphoneMiniActivity.cks_port);
                            myfreeTask.execute("#9004$");  // SOS release command
                            org.linphone.mediastream.Log.i("SOCKET--->","OK #9004");
                        }
                        //-------------------------------------------------
                        String str = restorePrefs("INTENT");
                        if(str != null)
                            sendMsg(str, "COMMAND", "RELEASE");
                        //------------------------------------
                        if (sosH != null) {
                            sosH.removeCallbacks(sosRunnable);
                            sosH = null;
                        }
                        if (sound_sos != null)
                            sound_sos.stop();
                        //------------------------------------
                        LinphoneMiniManager.isSos = false;
                        sos_clicked = 0;
                        startSleepMode();
                        //------------------------------------
                        String sos_view = restorePrefs("SOS_VIEW");
                        if(sos_view != null)
                            root.removeView(findViewById(Integer.parseInt(sos_view)));
                        //------------------------------------
                        showToast("SOS解除");
                        warndialog.dismiss();
                    } else {
                        showToast("密碼錯誤");
                        startSleepMode();
                        input_1.setText("");
                        input_2.setText("");
                        input_3.setText("");
                        input_4.setText("");
                    }
                }
            }
        }
    };
    //------------------------------------
    public Handler secHandler = new Handler() {
        // Single main-thread dispatch point keyed by msg.what: 0 call ended, 1 incoming call, 2
        // media running, 3 to 5 registration display, 17 SOS release dialog, 23 key-change dialog,
        // 37 WebView setup, 131 to 134 light icons on and 135 to 138 off. It is built in a field
        // initializer with no Looper argument, so it binds to the thread that constructs the
        // activity.
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                // Incoming call: a held wake lock is released before a new bright, wake-causing
                // one is acquired, so only one is held. The receive layout is then laid over the
                // window, and PanelCallFragment, tagged TAG, replaces the content of
                // frameContainer.
                MainActivity.pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (MainActivity.wl != null && MainActivity.wl.isHeld())
                    MainActivity.wl.release();
                MainActivity.wl = MainActivity.pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "blk:bright");
                MainActivity.wl.acquire();
                // incoming call
                MainActivity.tmpView = getLayoutInflater().inflate(R.layout.receive, null);
                Log.i("INFLATE**","OK");
                getWindow().addContentView(MainActivity.tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                //----------------------------
                PanelCallFragment newFragment = new PanelCallFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameContainer, newFragment, "TAG");
                // Commit the transaction
                try {
                    // commitAllowingStateLoss lets the commit proceed even after the state is
                    // saved, and any exception is swallowed.
                    transaction.commitAllowingStateLoss();
                } catch(Exception e) {}
            }
            if(msg.what == 0) {
                // Call ended. The try absorbs the exception WakeLock.release throws when the lock
                // is no longer held, which matters because End and Released both send code 0.
                if (MainActivity.wl != null) {
                    Log.v("Screen lgt--", "Releasing wakelock");
                    try {
                        MainActivity.wl.release();
                    } catch (Throwable th) {

                    }
                } else {
                    Log.e("Screen lgt", "Wakelock reference is null");
                }
                //-----------------------
                LinphoneMiniActivity.am.setMode(AudioManager.MODE_NORMAL);
                // Resets audio to normal mode with voice-call volume at maximum and the speaker
                // off, undoing what code 2 set.
                LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                Boolean if_open = LinphoneMiniActivity.am.isSpeakerphoneOn();
                if (if_open) {
                    LinphoneMiniActivity.am.setSpeakerphoneOn(false);
                }
                //------------------------------------
                Fragment vid_fragment = getSupportFragmentManager().findFragmentByTag("TAG");
                // Removes both call fragments by tag (TAG from code 1, TAG02 from code 2) and the
                // receive overlay, then restarts the camera if code 2 hid it.
                Fragment sec_fragment = getSupportFragmentManager().findFragmentByTag("TAG02");
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if(vid_fragment != null) {
                    transaction.remove(vid_fragment);
                    org.linphone.mediastream.Log.i( "YES REMOVED *");
                    try {
                        transaction.commitAllowingStateLoss();
                        org.linphone.mediastream.Log.i( "COMMIT SUCCESS *");
                    } catch (Exception e) {

                    }
                }
                //------------------------------------
                if(sec_fragment != null) {
                    transaction.remove(sec_fragment);
                    org.linphone.mediastream.Log.i( "YES REMOVED * 02");
                    try {
                        transaction.commitAllowingStateLoss();
                        org.linphone.mediastream.Log.i( "COMMIT SUCCESS * 02");
                    } catch (Exception e) {
                    }
                }
                if (MainActivity.tmpView != null && MainActivity.tmpView.getParent() != null) {
                    ((ViewGroup) MainActivity.tmpView.getParent()).removeView(MainActivity.tmpView);
                }
                //------------------------------------
                if(((View) mjpegView1).getVisibility() != View.VISIBLE) {
                    ((View) mjpegView1).setVisibility(View.VISIBLE);
                    loadIpCam1();
                }
            }
            // Media running: the camera stream is stopped and hidden, and PanelVideoFragment,
            // tagged TAG02, is shown. Audio then switches to communication mode, with music volume
            // at maximum and the speaker on.
            if(msg.what == 2) {
                // Stop IP-CAM stream
                if(((View) mjpegView1).getVisibility() == View.VISIBLE) {
                    mjpegView1.stopPlayback();
                    mjpegView1.clearStream();
                    ((View) mjpegView1).setVisibility(View.GONE);
                }
                //-----------------------
                PanelVideoFragment newFragment = new PanelVideoFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameContainer, newFragment, "TAG02");
                // Commit the transaction
                try {
                    transaction.commitAllowingStateLoss();
                    LinphoneMiniActivity.am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_MUSIC, LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    Boolean if_open = LinphoneMiniActivity.am.isSpeakerphoneOn();
                    if (!if_open) {
                        //turn on the speakers:
                        LinphoneMiniActivity.am.setSpeakerphoneOn(true);
                    }
                } catch(Exception e) {

                }
            }
            // Codes 3, 4 and 5 update the registration text and dot: yellow while in progress, red
            // on failure, green once registered.
            if(msg.what == 3) {
                TextView regis_state = (TextView) findViewById(R.id.regis_state);
                ImageView regis_dot = (ImageView) findViewById(R.id.state_dot);
                regis_state.setText("未註冊");
                regis_dot.setBackgroundResource(R.drawable.yellow48);
            }
            if(msg.what == 4) {
                // Failed to register
                TextView regis_state = (TextView) findViewById(R.id.regis_state);
                ImageView regis_dot = (ImageView) findViewById(R.id.state_dot);
                regis_state.setText("未註冊");
                regis_dot.setBackgroundResource(R.drawable.red48);
            }
            if(msg.what == 5) {
                // Registered successfully.
                TextView regis_state = (TextView) findViewById(R.id.regis_state);
                ImageView regis_dot = (ImageView) findViewById(R.id.state_dot);
                regis_state.setText("註冊成功");
                regis_dot.setBackgroundResource(R.drawable.green48);
            }
            //----- SOS release dialog -----
            if(msg.what == 17) {
                // Key dialog for releasing an SOS. The idle timer is cancelled rather than
                // restarted, so the screen stays while a key is typed, and cancel restarts it. The
                // window is 400 px wide and fills the height.
                if( LinphoneMiniActivity.sleep_handler != null) {
                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                    LinphoneMiniActivity.sleep_handler = null;
                }
                warndialog = new Dialog(SecureActivity.this);
                warndialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                warndialog.setContentView(R.layout.warn);
                Window dialogWindow = warndialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                lp.width = 400;
                lp.height = ViewGroup.LayoutParams.FILL_PARENT;
                dialogWindow.setAttributes(lp);

                Button sos_cancel = (Button) warndialog.findViewById(R.id.sos_cancel);
                Button sos_submit = (Button) warndialog.findViewById(R.id.sos_submit);
                sos_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSleepMode();
                        warndialog.dismiss();
                    }

                });
                // Submit uses sosFreeOnClickListener. sosdialog runs before show so that the input
                // fields point at this dialog's boxes.
                sos_submit.setOnClickListener(sosFreeOnClickListener);
                sosdialog(warndialog);
                warndialog.show();
            }
            //----- SOS password change dialog -----
            if(msg.what == 23) {
                // Key-change dialog reusing the warn layout with new titles. It works in two
                // stages: the first submit checks the current key, either the stored RELEASE or
                // the built-in default. On a match the boxes are cleared, and the submit listener
                // is replaced by one that stores the four new digits via storeSosPrefs and closes
                // the dialog.
                startSleepMode();
                setdialog = new Dialog(SecureActivity.this);
                setdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                setdialog.setContentView(R.layout.warn);
                Window dialogWindow = setdialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                lp.width = 400;
                lp.height = ViewGroup.LayoutParams.FILL_PARENT;
                dialogWindow.setAttributes(lp);
                TextView sos_name = (TextView)setdialog.findViewById(R.id.sos_name);
                TextView sos_txt01 = (TextView)setdialog.findViewById(R.id.sos_txt01);
                TextView sos_txt02 = (TextView)setdialog.findViewById(R.id.sos_txt02);
                sos_name.setText("SOS密碼設定");
                sos_txt01.setText("請輸入目前密碼");
                sos_txt02.setText("");

                Button sos_cancel = (Button) setdialog.findViewById(R.id.sos_cancel);
                Button sos_submit = (Button) setdialog.findViewById(R.id.sos_submit);
                sos_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSleepMode();
                        setdialog.dismiss();
                    }

                });
                sos_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSleepMode();
                        int len_1 = input_1.getText().length();
                        int len_2 = input_2.getText().length();
                        int len_3 = input_3.getText().length();
                        int len_4 = input_4.getText().length();
                        if (len_1 > 0 && len_2 > 0 && len_3 > 0 && len_4 > 0) {
                            String key_1 = input_1.getText().toString();
                            String key_2 = input_2.getText().toString();
                            String key_3 = input_3.getText().toString();
                            String key_4 = input_4.getText().toString();
                            String key = key_1 + key_2 + key_3 + key_4;
                            key_sos = restoreSosPrefs();
                            if (key_sos) {
                                if (release_sos.equals(key)) {
                                    showToast("密碼正確。");
                                    sos_txt01.setText("請輸入新密碼");
                                    sos_txt02.setText("");
                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");
                                    //------------------
                                    sos_submit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //------------------
                                            if (input_1.length() > 0 && input_2.length() > 0 && input_3.length() > 0 && input_4.length() > 0) {
                                                storeSosPrefs();
                                                showToast("密碼修改完成。");
                                                startSleepMode();
                                                setdialog.dismiss();
                                            }
                                        }
                                    });
                                    //------------------
                                } else {
                                    showToast("密碼錯誤");
                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");
                                }
                            } else {
                                release_sos = "1234";
                                if (release_sos.equals(key)) {
                                    showToast("密碼正確。");
                                    sos_txt01.setText("請輸入新密碼");
                                    sos_txt02.setText("");
                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");
                                    //------------------
                                    sos_submit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //------------------
                                            if (input_1.length() > 0 && input_2.length() > 0 && input_3.length() > 0 && input_4.length() > 0) {
                                                storeSosPrefs();
                                                showToast("密碼修改完成。");
                                                startSleepMode();
                                                setdialog.dismiss();
                                            }
                                        }
                                    });
                                    //------------------
                                } else {
                                    showToast("密碼錯誤");
                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");
                                }
                            }
                        }
                    }
                });
                sosdialog(setdialog);
                setdialog.show();
            }
            //----- web-view init. -----
            if(msg.what == 37) {
                //------------------------------------
                WebSettings webSettings = sec_web.getSettings();
                // Turns JavaScript on and allows media to autoplay on API 17 and up. The page
                // reaches this activity through the object named Android, whose showToast and
                // lgtState methods carry the JavaScript annotation. resumeTimers undoes the
                // process-wide pauseTimers from onPause.
                webSettings.setJavaScriptEnabled(true);
                if (Build.VERSION.SDK_INT >= 17)
                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                sec_web.addJavascriptInterface(new WebAppInterface(SecureActivity.this), "Android");
                sec_web.setWebViewClient(new WebViewClient());
                sec_web.setWebChromeClient(new WebChromeClient());
                //------------------------------------
                sec_web.loadUrl(LinphoneMiniActivity.web_url);    // web-url
                //------------------------------------
                sec_web.resumeTimers();
            }
            //----- Lgt -----
            if(msg.what == 131) {
                // Codes 131 to 134 show relays 1 to 4 as on, and 135 to 138 as off. They change
                // only the icons, not the swt flags used by the relay buttons.
                mrelay[0].setImageResource(R.drawable.lgt01t_bg);
            }
            if(msg.what == 132) {
                mrelay[1].setImageResource(R.drawable.lgt02t_bg);
            }
            if(msg.what == 133) {
                mrelay[2].setImageResource(R.drawable.lgt03t_bg);
            }
            if(msg.what == 134) {
                mrelay[3].setImageResource(R.drawable.lgt04t_bg);
            }
            if(msg.what == 135) {
                mrelay[0].setImageResource(R.drawable.lgt01f_bg);
            }
            if(msg.what == 136) {
                mrelay[1].setImageResource(R.drawable.lgt02f_bg);
            }
            if(msg.what == 137) {
                mrelay[2].setImageResource(R.drawable.lgt03f_bg);
            }
            if(msg.what == 138) {
                mrelay[3].setImageResource(R.drawable.lgt04f_bg);
            }
            //------------------------------------
            super.handleMessage(msg);
        }

    };
    /**
     * Methods exposed to the page as the Android object. JavaScript calls them on a WebView
     * background thread rather than the main thread, so lgtState hands its work to secHandler
     * instead of touching views.
     */
    public class WebAppInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        WebAppInterface (Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
        @JavascriptInterface
        public void lgtState(int ulgt_index, int ulgt_state) {
            // Maps relay index 1 to 4 and a state to a code: a state above 0 gives 130 + index,
            // otherwise 134 + index. Example: index 3 with state 0 gives 137. An index outside 1
            // to 4 leaves what at its default 0, which secHandler handles as call ended.
            Message msg = new Message();
            if(ulgt_state > 0) {
                if(ulgt_index==1)
                    msg.what = 131;
                if(ulgt_index==2)
                    msg.what = 132;
                if(ulgt_index==3)
                    msg.what = 133;
                if(ulgt_index==4)
                    msg.what = 134;
                secHandler.sendMessage(msg);
            } else {
                if(ulgt_index==1)
                    msg.what = 135;
                if(ulgt_index==2)
                    msg.what = 136;
                if(ulgt_index==3)
                    msg.what = 137;
                if(ulgt_index==4)
                msg.what = 138;
                secHandler.sendMessage(msg);
            }
        }
    }
    /**
     * One-shot AsyncTask that opens a TCP connection to dstAddress:dstPort with a 10000 ms connect
     * timeout, writes the first argument's bytes in the platform default charset and closes. The
     * reader is opened but nothing is read from it, so response stays null. Errors are printed and
     * swallowed, so callers get no failure signal.
     */
    public class MyClientTask extends AsyncTask<String, Void, Void> {
        String dstAddress;
        int dstPort;
        String response;
        MyClientTask(String addr, int port){
            dstAddress = addr;
            dstPort = port;
        }

        @Override
        protected Void doInBackground(String... arg0) {
            org.linphone.mediastream.Log.i("Background--","YES");
            Socket socket = new Socket();
            InetSocketAddress isa = new InetSocketAddress(dstAddress, dstPort);
            try {
                org.linphone.mediastream.Log.i("SOCKET--->","Try Connect");
                // Blocks for up to 10 seconds; this runs in doInBackground, off the main thread,
                // where network calls are allowed.
                socket.connect(isa, 10000);
                // 將String 轉成 bytes[] ,再轉成 BufferedOutputStream
                BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
                bos.write(arg0[0].getBytes());
                bos.flush();  // 強迫緩衝區內的資料輸出傳送
                // RESPONSE
                BufferedReader bReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                Log.i("SOCKET-->", "RESPONSE");
                bReader.close();
                bos.close();
                socket.close();
            } catch (UnknownHostException e) {
                System.out.println("Socket Host問題 !");
                System.out.println("IOException :" + e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("Socket連線有問題 !");
                System.out.println("IOException :" + e.toString());
            } finally {
                // Closes again in every outcome, including after a failed connect; closing an
                // already closed socket has no further effect.
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
            return null;
        }
    }
}
