/*
 * Drives a wall-panel home screen. It combines SIP intercom registration, incoming-call and video
 * fragments, a burglar alarm and an SOS alarm with looping sounds, a doorbell and siren board, and
 * a line-based TCP link to a cloud server. onCreate and onResume restore settings from the
 * PREF_DATA preferences through restoreInstPrefs, which opens the socket reader thread and starts
 * SIP registration. Once connected, a one-second timer task writes one status or heartbeat line
 * per tick. UI work goes through three main-thread handlers: mh for the home screen (43 binds
 * buttons, 47 updates the clock), msh for call fragments driven by getCall, and mch for sensor
 * values and web pages. Much shared state sits in static fields and in preference keys such as
 * Sec, SecAlarm and SosAlarm, which separate callbacks read and write to keep screen, sounds and
 * cloud reports in step.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obmeNex.tool.RelayService;
import com.obmeNex.tool.SleepActivity;
import com.sipCall.ehomeSip.R;
import com.brirolor.board.callback.OnDoorBellCallBack;
import com.brirolor.board.client.BoardClient;
import com.brirolor.board.client.IBoardClient;
import com.brirolor.unittest.Siren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

public class LinphoneMiniActivity extends AppCompatActivity implements View.OnClickListener {
    public static File directory;
    public static File directory_mutter;
    public static String path;
    public static FetchImg fetchImg;
    public static File files[];
    public static File files_mutter[];
    public static String img_path;
    public static LinphoneMiniActivity INS;

    public static String regist_state = "0";

    public static Boolean loc = false;
    public static Boolean dis_loc = false;
    public static Boolean warning = false;
    public static String ServerIP = "";
    public static String ReaderID = "";
    /**
     * Last status code reported by the board's doorbell callback. SecLayout arms the alarm only
     * while this is 0. It starts at 1, so arming is refused until the board has reported a status.
     */
    private static Integer doorbellstate = 1;
    public static AudioManager am;
    private static Button camBtn;
    /**
     * warndialog is the SOS release keypad opened by mh message 17, and setdialog is the SOS code
     * change keypad opened by message 23. Both inflate the same warn layout.
     */
    private Dialog warndialog, setdialog;

    public static Context getCtx() {
        return ctx;
    }


    /**
     * Main-looper handler used by toastMsg, so the socket thread and timer threads can show toasts
     * without touching views themselves.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static boolean swt01 = false;
    private static boolean swt02 = false;
    private static boolean swt03 = false;
    private static boolean swt04 = false;
    private static Intent intent = null;
    private static PowerManager pm;
    private static PowerManager.WakeLock wl;

    private static Handler secHandler;
    private static Runnable secRunnable;
    private static Handler invadeH;
    private static Runnable invadeRunnable;
    private static Handler sosHandler;
    private static Runnable sosRunnable;
    private static Boolean dialogOn = false;
    private static Button setBtn;
    private static Button outIcon;
    private static Button sipIcon;
    private static ImageView mediaIcon;
    private static ImageView notifyIcon;
    private static ImageView managerIcon;
    private static ImageView secureIcon;
    private static ImageView sosIcon;
    public static String acnt = "";
    public static String domain = "";
    public static String domainIP = "";
    public static String domainPort = "";
    /**
     * SOS release code loaded by restoreSosPrefs. When no code is stored, the submit listeners set
     * it to "1234" before comparing.
     */
    private String release_sos;
    /**
     * Result of the latest restoreSosPrefs call: true when a release code is stored in the RELEASE
     * preference.
     */
    private static Boolean key_sos;
    public static int cks_port = 4660;
    /**
     * Idle delay in milliseconds before startSleepMode opens SleepActivity; 15000 gives 15
     * seconds.
     */
    public static int sleep_sec=15000;

    public static String password = "";
    public static WebView webview = null;
    public static String web_url = "";
    public static String manage_num = "";
    /**
     * Call state string that getCall sets back to "8" after each handled state.
     */
    public static String cs_state = "8";
    public static String answer_state = "0";
    public static String end_state = "0";
    private static final int PERMISSION_ALL = 1;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    public static Boolean isSec = false;
    /**
     * Clock timer and task created together by timeTimer. onResume cancels both before making a
     * new pair, so repeated resumes never leave two one-second ticks running.
     */
    private static Timer clockTimer = null;
    private static TimerTask timeTask = null;
    private static int secCnt = 0;
    private static int secImg = 0;
    private LayoutInflater inflater;
    private ImageView buttonRegis, buttonRefresh;
    private LinearLayout root, SipLayout, CloudLayout, OutLayout, SecLayout, CallelevLayout, SosLayout, IpcamLayout;
    /**
     * Pending idle-screen timer, shared by every instance because it is static. A null
     * sleep_handler means nothing is scheduled, and the runnable checks this before it launches
     * SleepActivity.
     */
    public static Runnable sleep_runnable = null;
    public static Handler sleep_handler = null;
    /**
     * Port text taken from the stored URL by restoreInstPrefs. initSocket turns it into a number
     * with Integer.parseInt.
     */
    private String ServerPort = "";
    /**
     * Socket reader thread. initSocket starts a new one only while both this and clientSocket are
     * null, and the teardown methods null both so a reconnect can pass that check.
     */
    private Thread thread;
    private Socket clientSocket;
    private BufferedReader br;
    private BufferedWriter bw;
    /**
     * Heartbeat timer and task. sendBeatData recreates either one when releaseSocket or stopSocket
     * has nulled it.
     */
    private Timer timerEM = new Timer();
    private TimerTask taskEM;
    /**
     * Last line read from the server by the reader thread, or null once the stream has ended.
     */
    private String tmp;
    private Handler mHandler;
    private MediaPlayer mMediaPlayer;
    private Uri ringtoneUri;
    private JSONObject jsonRead, jsonWrite;
    private Timer msTimer;

    /**
     * When true, releaseSocket reconnects after its teardown. onDestroy clears it, so a later
     * releaseSocket from a timer or the reader thread only tears down.
     */
    private boolean isReConnect = true;
    /**
     * Heartbeat budget. Each HP reply and each reconnect reset it to 10, and countonline takes 1
     * off per idle heartbeat or failed send. With no replies it falls 10, 9, …, 0, -1 over 11
     * ticks, about 11 s, and at -1 the link is released. The reader loop also stops once it is no
     * longer above 0.
     */
    private int online = 10;
    private String tmp_Msg = "";

    /**
     * Delayed reconnect created by timerecon. A non-null taskRE means a retry is already pending,
     * so further timerecon calls do nothing.
     */
    private Timer timerRE = new Timer();
    private TimerTask taskRE;

    private TimerTask task_OD;
    private Timer timer_OD = new Timer();

    private MediaPlayer sound_open;
    /**
     * Siren toggle state for OutLayout: 0 means off, 1 means on. Each click flips it along with
     * the icon and the siren.
     */
    private int isOpen = 0;
    private TimerTask taskSEC, taskSOS;
    private Timer timerSEC = new Timer();
    private Timer timerSOS = new Timer();
    private Button[] mrelay = new Button[8];
    private int[] alarm_state = new int[8];
    private int[] pir_state = new int[2];

    /**
     * Request code 0, used by every startActivityForResult call here. onActivityResult does not
     * check it.
     */
    private static int REQUEST_CODE = 0;
    /**
     * Alarm players are static so that a player started by one path can be stopped or released by
     * another. sound_err is replaced on each SecLayout press and releases itself when it
     * completes.
     */
    private static MediaPlayer sound_err;
    private static MediaPlayer sound_sec;
    private static MediaPlayer sound_invade;
    private static MediaPlayer sound_sos;
    private static MediaPlayer sound_bell;
    /**
     * Pending status codes for the cloud heartbeat. sendBeatData sends the first non-empty one, in
     * the order SO, IA, PV, EL, every second until the server echoes the matching code and the
     * reader thread clears the field.
     */
    private String tmp_SecState = "", tmp_SecAlarm = "", tmp_CallElev = "", tmp_SosState = "";

    /**
     * Board client singleton. A background thread in onCreate initialises it about 30 s after
     * start. onResume sets its doorbell callback and starts its loop.
     */
    IBoardClient boardClient = BoardClient.getInstance();
    /**
     * Siren driver, created and initialised anew on each onResume. The OutLayout button switches
     * it on and off.
     */
    Siren siren;

    /**
     * Appends fileName straight onto the cache directory path with no separator, so callers must
     * pass a name that starts with "/", as "/MyPersonalAppFolder" does.
     */
    public static File filePath(Context context, String fileName) {
        return new File(context.getExternalCacheDir() + fileName);
    }

    /**
     * Starts a logcat process that writes to logcats<millis>.txt under MyPersonalAppFolder/log in
     * the external cache. The two folders are created one level at a time because mkdir does not
     * create missing parents. The method returns without waiting for the process, and a failure to
     * start it is only logged.
     */
    public static void saveLogcatToFile(Context context) {
        File appDirectory = filePath(context, "/MyPersonalAppFolder");
        File logDirectory = new File(appDirectory + "/log");
        File logFile = new File(logDirectory, "logcats" + System.currentTimeMillis() + ".txt");

        // create app folder
        if (!appDirectory.exists()) {
            appDirectory.mkdir();
        }

        // create log folder
        if (!logDirectory.exists()) {
            logDirectory.mkdir();
        }
        final String FILTER = "logcat_" + System.currentTimeMillis() + ".txt";

        try {
            Runtime.getRuntime().exec("logcat -f " + logFile.getAbsolutePath());
        } catch (IOException e) {
            Log.i("File_Out--", String.valueOf(e));
        }
    }

    /**
     * Latest live instance, refreshed in onCreate, onResume and onActivityResult.
     */
    static LinphoneMiniActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status bar plus low-profile system UI. The listener registered below hides
        // the bars again whenever the system changes their visibility.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                } else {
                    hideSystemUI();
                }
            }
        });

        setContentView(R.layout.main_iaq);

        // panel and ctx are static, so other classes can reach this activity as a Context after it
        // is created.
        LinphoneMiniActivity.panel = this;
        ctx = this;

        inflater = LayoutInflater.from(this);
        root = (LinearLayout) findViewById(R.id.main_root);


        LinphoneMiniActivity.instance = this;

        host_status = false;

        // Cancels any idle timer left by an earlier instance. Because sleep_handler is static, it
        // can outlive the activity that scheduled it.
        if (LinphoneMiniActivity.sleep_handler != null) {
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }

        View v = findViewById(R.id.webview);
        // Returning false leaves every touch on the web view to its normal handling.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        String[] PERMISSIONS = {
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // hasPermissions checks all three permissions together, so the loop makes at most one
        // request for the whole set and then breaks. When everything is already granted, nothing
        // is requested.
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
                break;
            }
        }

        storeActPrefs("PANEL");
        NetworkService.startNetworkService(this);
        // Normal audio mode with the voice-call stream at its maximum volume. onResume and the
        // call-end branch of msh repeat the same setup.
        am = (AudioManager)getSystemService(AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(
                am.STREAM_VOICE_CALL), 0);


        SharedPreferences settings = getSharedPreferences("PREFERENCE", 0);
        boolean isFirstRun = settings.getBoolean("isFirstRun", true);
        Boolean done=false;
        if (isFirstRun) {
            storeActPrefs("SET");
            for (int k = 0; k < 1; k++) {
            }
            // The intent is kept in the static field intent. onResume sets that field back to
            // null.
            startActivity(intent = new Intent(this, RegistrationActivity.class));
        } else {
            // restoreInstPrefs returns false, and does nothing else, when any required setting is
            // empty. Message 43 still runs so the home buttons are bound either way.
            done = restoreInstPrefs();
            Message msg = new Message();
            new Message();
            msg.what = 43;
            mh.sendMessage(msg);

            if (DetectConnection.checkInternetConnection(this)) {
            }
        }
        // commit writes synchronously, so the flag is on disk before the activity continues.
        SharedPreferences perfs = getSharedPreferences("PREFERENCE", 0);
        perfs.edit().putBoolean("isFirstRun", false).commit();

        loc=false;

        // Board bring-up runs off the main thread. It waits 30 s, inits, waits 1 s, de-inits and
        // inits again, waits 1 s more, then shows a toast through runOnUiThread. An interrupt at
        // any sleep skips the remaining steps, including the toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(30000);

                    boardClient.init();
                    Thread.sleep(1000);
                    boardClient.deInit();
                    boardClient.init();

                    System.out.println("board init");
                    Thread.sleep(1000);
                    LinphoneMiniActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("初始化完畢");
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resets the SOS latch so the next SOS press starts its sounds. The SosLayout click
        // handler calls equals on this stored value, so it has to be written before any press.
        storePrefs("SosAlarm", "off");
        // When isReConnect holds and ServerIP is set, this teardown ends by calling initSocket.
        // The initSocket call inside restoreInstPrefs below then finds a thread already set and
        // does nothing.
        releaseSocket();

        // Registered on every resume and unregistered in onPause, so each registration has a
        // matching removal.
        registerReceiver(mConnReceiver, new IntentFilter("com.tc.sipintercom.sipregister"));
        // Both a trigger and a recovery start the burglar alarm when it is armed and no alarm is
        // running, an unset SecAlarm counting as off. SecAlarm then stores on, which blocks
        // repeats until its 10-minute stop, disarming or isonSec resets it to off.
        boardClient.setOnDoorBellCallBack(new OnDoorBellCallBack() {
            @Override
            public void onTrigger() {
                Log.i("msg", "DoorBellonTrigger" + isSetOn);

                String secAlarm = restorePrefs("SecAlarm");
                // an alarm state that was never stored counts as "off"
                if (isSetOn == true && (secAlarm == null || secAlarm.equals("off"))) {
                    storePrefs("SecAlarm", "on");
                    SecAlarm();
                }
            }

            @Override
            public void onRecover() {
                Log.i("msg", "DoorBellonRecover" + isSetOn);
                String secAlarm = restorePrefs("SecAlarm");
                if (isSetOn == true && (secAlarm == null || secAlarm.equals("off"))) {
                    storePrefs("SecAlarm", "on");
                    SecAlarm();
                }
            }

            @Override
            public void onStatus(int i) {

                // Stores the board's status for the arming check in SecLayout.
                doorbellstate = i;
            }
        });
        boardClient.startLoop();
        siren = new Siren();
        siren.init();


        intent = null;
        isSec = false;
        LinphoneMiniActivity.instance = this;

        // timeTask and clockTimer are always created together in timeTimer, so a non-null timer
        // means the task exists as well.
        if (clockTimer != null) {
            timeTask.cancel();
            clockTimer.cancel();
        }
        timeTimer();
        storePrefs("SERV_INTENT", "LIN");
        // Message 43 binds the home views again on every resume. setOnClickListener replaces the
        // old listeners, so they do not pile up.
        Message msg = new Message();
        new Message();
        msg.what = 43;
        mh.sendMessage(msg);

        Boolean done = restoreInstPrefs();

        if (LinphoneMiniActivity.sleep_handler != null) {
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }

        am = (AudioManager)getSystemService(AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(
                AudioManager.STREAM_VOICE_CALL), 0);
        Log.i("NN: Panel", "onResume");
        // Starts a fresh idle countdown of sleep_sec ms each time the panel comes to the front.
        startSleepMode();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i("NN: Panel", "onPause");
        PhoneInfo.restoreActPrefs();
        storePrefs("INTENT", "LIN");
        unregisterReceiver(mConnReceiver);
    }

    @Override
    protected void onDestroy() {
        Log.i("MAINACT", "onDestroy!");
        Log.i("NN: Panel", "onDestroy");
        isReConnect = false;
        stopSocket();
        super.onDestroy();

    }

    /**
     * Schedules SleepActivity sleep_sec ms ahead on a new main-thread handler, replacing any
     * pending one. The runnable clears sleep_handler after launching, and the cancel blocks
     * elsewhere remove the callback and null the handler, so null always means nothing is pending.
     */
    private void startSleepMode() {
        if (LinphoneMiniActivity.sleep_handler != null) {
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }
        LinphoneMiniActivity.sleep_handler = new Handler();
        LinphoneMiniActivity.sleep_runnable = new Runnable() {
            @Override
            public void run() {
                // The launch happens only while sleep_handler is still set. A cancel that nulls
                // the handler therefore stops the sleep screen.
                if (LinphoneMiniActivity.sleep_handler!=null) {
                    Intent dialogIntent = new Intent(LinphoneMiniActivity.this, SleepActivity.class);
                    // NEW_TASK lets SleepActivity start from a plain runnable, outside any result
                    // flow.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialogIntent);
                    LinphoneMiniActivity.sleep_handler.removeCallbacks(this);
                    LinphoneMiniActivity.sleep_handler = null;
                }
            }
        };
        LinphoneMiniActivity.sleep_handler.postDelayed(LinphoneMiniActivity.sleep_runnable, sleep_sec);
    }

    /**
     * Sends a broadcast on the given action carrying a single string extra.
     */
    private void sendMsg(String act, String msg_name, String msg_cnt) {
        Intent msg_intent = new Intent(act);
        msg_intent.putExtra(msg_name, msg_cnt);
        sendBroadcast(msg_intent);
    }

    /**
     * Records the active screen under key ACT in PREF_DATA, for example PANEL, SET, WEB or CAM.
     * commit makes the write synchronous.
     */
    private void storeActPrefs(String s) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        settings.edit().putString("ACT", s).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("LIN_START-- ", "START");
        if (RelayService.isReady()) {
            onServiceReady();
        } else {
            startService(new Intent().setClass(this, RelayService.class));
        }
    }

    private class WebAppInterface {
        MyTtsTalker talker = new MyTtsTalker(LinphoneMiniActivity.this);

        @JavascriptInterface
        public void speak(String word) {
            talker.speak(word, false);
        }
    }

    /**
     * Polls RelayService.isReady every 30 ms, then posts onServiceReady to mHandler so it runs on
     * that handler's thread. An interrupt ends the wait with a RuntimeException.
     */
    private class ServiceWaitThread extends Thread {
        public void run() {
            while (!RelayService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServiceReady();
                }
            });
        }
    }

    private void onServiceReady() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        host_status = false;
        instance = this;
        storeActPrefs("PANEL");
        ctx = this;


        if (data != null) {
            Bundle bundle = data.getExtras();
            String pref_name = bundle.getString("CODE");
            if (!pref_name.equals("")) {
                Log.i("Return--", "" + pref_name);

                if (pref_name.equals("FILLED") || pref_name.equals("SET")) {
                    restoreInstPrefs();
                    web_status = false;
                    Message msg = new Message();
                    Message msg2 = new Message();
                    msg.what = 43;
                    mh.sendMessage(msg);
                    msg2.what = 37;
                    mh.sendMessage(msg2);
                }

                // CATCH, also sent by this activity when permissions are denied, takes the same
                // path as FILLED and SET.
                if (pref_name.equals("CATCH")) {
                    restoreInstPrefs();
                    web_status = false;
                    Message msg = new Message();
                    Message msg2 = new Message();
                    msg.what = 43;
                    mh.sendMessage(msg);
                    msg2.what = 37;
                    mh.sendMessage(msg2);
                }
            }
        }
    }


    /**
     * Maps call states from the SIP side to msh messages: "1" (incoming) shows the receive overlay
     * and call fragment, "2" (streams running) shows the video fragment, and "0" (ended) tears
     * both down. cs_state is set to "8" in each of these cases; other codes are only logged.
     */
    public void getCall(String cst) {
        Log.i("NN: Panel GetCall--", cst);


        if (cst.equals("1")) {
            cs_state = "8";
            cst = "8";
            Message msg = new Message();
            msg.what = 1;
            msh.sendMessage(msg);
            Log.i("NN: Panel--", "通話資訊**: 來電** IncomingReceived");
        }

        if (cst.equals("2")) {
            cs_state = "8";
            cst = "8";
            Log.i("NN: Panel--", "通話資訊**: 串流** StreamsRunning");
            Message msg = new Message();
            msg.what = 2;
            msh.sendMessage(msg);

        }

        if (cst.equals("0")) {
            cs_state = "8";
            Message msg = new Message();
            msg.what = 0;
            msh.sendMessage(msg);
            Log.i("NN: Panel--", "通話資訊**: 結束通話** CallEnd / CallReleased");
        }

        Log.i("NN: Panel----", "Alive");
    }

    /**
     * Applies the call UI changes that getCall requests. It is created on the main thread, so the
     * view and fragment work here runs there.
     */
    public Handler msh = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                // Any earlier wake lock still held is released first. A new bright wake lock then
                // turns the screen on for the incoming call; message 0 releases it.
                pm = (PowerManager) LinphoneMiniActivity.this.getSystemService(LinphoneMiniActivity.POWER_SERVICE);
                if (wl != null && wl.isHeld())
                    wl.release();
                wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "blk:bright");
                wl.acquire();


                // The receive layout is laid over the whole window and kept in tmpView, so the
                // end-of-call branch can remove it later.
                tmpView = LinphoneMiniActivity.this.getLayoutInflater().inflate(R.layout.receive, null);
                Log.i("INFLATE**", "OK");


                LinphoneMiniActivity.this.getWindow().addContentView(tmpView,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                // The call fragment replaces whatever is in frameContainer under tag TAG.
                // commitAllowingStateLoss lets this run even after the activity state is saved,
                // and any exception is ignored.
                PanelCallFragment panelCallFragment = new PanelCallFragment();
                FragmentTransaction transaction = LinphoneMiniActivity.this.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameContainer, panelCallFragment, "TAG");
                try {
                    transaction.commitAllowingStateLoss();
                } catch (Exception ex) {

                }
            }

            // Call ended: release the wake lock, return audio to normal mode, and remove both call
            // fragments and the receive layout.
            if (msg.what == 0) {
                // release throws when the lock is no longer held, so any failure is swallowed and
                // the rest of the teardown still runs.
                if (wl != null) {
                    Log.v("Screen lgt--", "Releasing wakelock");
                    try {
                        wl.release();
                    } catch (Throwable th) {
                        // ignore failure, it's OK
                    }
                } else {
                    Log.e("Screen lgt", "Wakelock reference is null");
                }
                // Returns audio to normal mode at full voice-call volume and turns the
                // speakerphone off if message 2 turned it on.
                am.setMode(AudioManager.MODE_NORMAL);
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(
                        am.STREAM_VOICE_CALL), 0);
                Boolean if_open = am.isSpeakerphoneOn();
                if (if_open == true) {
                    am.setSpeakerphoneOn(false);
                }

                // TAG is the call fragment from message 1 and TAG02 the video fragment from
                // message 2. Each one is removed only if it is found.
                Fragment vid_fragment = LinphoneMiniActivity.this.getSupportFragmentManager().findFragmentByTag("TAG");
                Fragment sec_fragment = LinphoneMiniActivity.this.getSupportFragmentManager().findFragmentByTag("TAG02");


                FragmentTransaction transaction = LinphoneMiniActivity.this.getSupportFragmentManager().beginTransaction();


                if (vid_fragment != null) {
                    transaction.remove(vid_fragment);
                    org.linphone.mediastream.Log.i("YES REMOVED *");
                    try {
                        transaction.commitAllowingStateLoss();
                        org.linphone.mediastream.Log.i("COMMIT SUCCESS *");
                    } catch (Exception ex) {

                    }
                }

                if (sec_fragment != null) {
                    transaction.remove(sec_fragment);
                    org.linphone.mediastream.Log.i("YES REMOVED * 02");
                    try {
                        transaction.commitAllowingStateLoss();
                        org.linphone.mediastream.Log.i("COMMIT SUCCESS * 02");
                    } catch (Exception ex) {

                    }
                }
                // Detaches the receive overlay only while it is still attached. A repeated end
                // message therefore does nothing here.
                if (tmpView != null && tmpView.getParent() != null) {
                    ((ViewGroup) tmpView.getParent()).removeView(tmpView);
                }
            }

            // Streams running: the video fragment replaces the call fragment. Audio then switches
            // to communication mode with music volume at its maximum and the speaker on. These
            // audio steps run only if the commit did not throw.
            if (msg.what == 2) {


                PanelVideoFragment panelVideoFragment = new PanelVideoFragment();
                FragmentTransaction transaction2 = LinphoneMiniActivity.this.getSupportFragmentManager().beginTransaction();
                transaction2.replace(R.id.frameContainer, panelVideoFragment, "TAG02");
                try {
                    transaction2.commitAllowingStateLoss();
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    am.setStreamVolume(am.STREAM_MUSIC, am.getStreamMaxVolume(
                            am.STREAM_MUSIC), 0);
                    Boolean if_open = am.isSpeakerphoneOn();
                    if (if_open == false) {
                        am.setSpeakerphoneOn(true);
                    }

                } catch (Exception ex) {

                }
            }

        }
    };


    public static Context ctx;
    public static Context panel;

    /**
     * Maps registration codes "3", "4" and "5" to the mh messages of the same numbers, which set
     * the status dot yellow, red or green. Other codes are ignored.
     */
    public void setRegis(String rst) {

        if (rst.equals("3")) {
            Message msg = new Message();
            msg.what = 3;
            mh.sendMessage(msg);
            Log.i("NN: Panel--", "註冊中>>>");

        }

        if (rst.equals("4")) {
            Message msg = new Message();
            msg.what = 4;
            mh.sendMessage(msg);
            Log.i("NN: Panel--", "註冊失敗>>>");

        }

        if (rst.equals("5")) {
            Message msg = new Message();
            msg.what = 5;
            mh.sendMessage(msg);
            Log.i("NN: Panel--", "註冊成功>>>");

        }
    }


    /**
     * Receivers added through mainRegisterReceiver are registered and also kept in this static
     * list, which outlives any single instance.
     */
    private static ArrayList<BroadcastReceiver> receivers = new ArrayList<>();

    public void mainRegisterReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /**
     * Returns false as soon as one permission is not granted. A null context or null array counts
     * as all granted.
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    host_status = false;
                    if (cntTask != null) {
                        cntTask.cancel();
                    }
                    if (lsTask != null) {
                        lsTask.cancel();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("CODE", "CATCH");
                    Intent intent = new Intent();
                    intent.putExtras(bundle);

                    LinphoneMiniActivity.this.setResult(RESULT_OK, intent);
                    Log.i("Main--", "End");
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUI();

    }

    /**
     * IMMERSIVE keeps the bars hidden until the user swipes them in. The visibility listener and
     * focus changes then hide them again.
     */
    private void hideSystemUI() {
        // Enables regular immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);

    }

    /**
     * Keeps the layout flags but drops FULLSCREEN and HIDE_NAVIGATION, so the bars can show
     * without the content moving.
     */
    private void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (true);
    }


    /**
     * Loads SIP and cloud settings only when USER, DOMAIN, PWD, URL and READERID are all
     * non-empty; otherwise it returns false and changes nothing. On success it splits the SIP
     * domain into host and port, opens the cloud socket and starts SIP registration.
     */
    private boolean restoreInstPrefs() {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        if (!settings.getString("USER", "").equals("") && !settings.getString("DOMAIN", "").equals("") && !settings.getString("PWD", "").equals("") &&
                !settings.getString("URL", "").equals("") && !settings.getString("READERID", "").equals("")) {
            acnt = settings.getString("USER", "");
            domain = settings.getString("DOMAIN", "");
            // "host:5080" has its colon at index 4, giving domainIP "host" and domainPort "5080"
            // from index 5 on. With no colon, the port defaults to "5060".
            if (domain.indexOf(":") >= 0) {
                domainIP = domain.substring(0, domain.indexOf(":"));
                domainPort = domain.substring(domain.substring(0, domain.indexOf(":")).length() + 1, domain.length());
            } else {
                domainIP = domain;
                domainPort = "5060";
            }
            password = settings.getString("PWD", "");
            web_url = settings.getString("URL", "");
            ReaderID = settings.getString("READERID", "");
            // A scheme such as "http://" is dropped first, as the web pages keep it. The colon must
            // come after at least one character. "http://host:8080" or "host:8080" gives ServerIP
            // "host" and ServerPort "8080". With no colon, ServerIP and ServerPort keep their
            // earlier values.
            String server = web_url.replaceFirst("^[A-Za-z]+://", "");
            if (server.indexOf(":") > 0) {
                ServerIP = server.substring(0, server.indexOf(":"));
                ServerPort = server.substring(server.substring(0, server.indexOf(":")).length() + 1, server.length());
            }
            // An empty ServerIP means the URL held no colon and nothing set it before. In that
            // case only a toast about missing cloud settings is shown.
            if (!ServerIP.equals("")) {
                initSocket();
            } else {
                showToast("雲端服務參數尚未設定");
            }

            // openSipIntercomService passes the port through Integer.valueOf, so a non-numeric
            // value after the domain's colon throws there.
            openSipIntercomService();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the stored release code into release_sos and returns true. With no code stored, it
     * returns false and leaves release_sos untouched.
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

    /**
     * Joins the four digit fields into the new release code, so fields 5, 0, 7 and 1 store "5071".
     * The fields are those last bound by sosdialog.
     */
    private void storeSosPrefs() {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        String key1 = input_1.getText().toString();
        String key2 = input_2.getText().toString();
        String key3 = input_3.getText().toString();
        String key4 = input_4.getText().toString();

        String input_key = key1 + key2 + key3 + key4;
        settings.edit().putString("RELEASE", input_key).commit();
    }

    /**
     * Returns null both for a missing key and for an empty stored string, so callers test for null
     * rather than for "".
     */
    private String restorePrefs(String key) {
        String v = null;
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        if (!settings.getString(key, "").equals("")) {
            v = settings.getString(key, "");
        }
        return v;
    }

    /**
     * Synchronous commit, so a value stored here is visible to the next restorePrefs on any
     * thread.
     */
    private void storePrefs(String key, String v) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        settings.edit().putString(key, v).commit();
    }

    /**
     * Shows the custom toast layout at the bottom right for the short duration. It touches views,
     * so it must run on the main thread, which is why toastMsg posts to handler.
     */
    public void showToast(String v) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.custom_toast));

        TextView message = (TextView) layout.findViewById(com.brirolor.board.R.id.message);
        message.setText(v);
        Toast realtoast = new Toast(this);
        realtoast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        realtoast.setDuration(Toast.LENGTH_SHORT);
        realtoast.setView(layout);
        realtoast.show();
    }

    /**
     * Starts the burglar alarm. It loops the invasion voice and the alarm tone, marks IA for the
     * cloud heartbeat, and schedules a stop 600000 ms (10 minutes) later that halts both sounds
     * and resets SecAlarm to off. A new call replaces both players and the timer, so the 10
     * minutes count from the latest trigger.
     */
    public void SecAlarm() {
        Log.i("msg","where:SecAlarm");
        tmp_SecAlarm = "IA";
        if (sound_invade != null)
            sound_invade.release();
        sound_invade = MediaPlayer.create(this, R.raw.set_invade);
        sound_invade.setLooping(true);
        sound_invade.start();

        if (sound_sec != null)
            sound_sec.release();
        sound_sec = MediaPlayer.create(this, R.raw.alarm);
        sound_sec.setLooping(true);
        sound_sec.start();


        taskSEC = new TimerTask() {
            @Override
            public void run() {
                // The scheduled stop also drops any pending secHandler callback before it silences
                // the sounds.
                if (secHandler != null) {
                    secHandler.removeCallbacks(secRunnable);
                    secHandler = null;
                }

                if (sound_sec != null)
                    sound_sec.stop();

                if (sound_invade != null)
                    sound_invade.stop();

                storePrefs("SecAlarm", "off");
            }
        };
        // A cancelled Timer takes no new tasks, so a fresh one is made. Cancelling the old one
        // first drops any earlier pending stop.
        timerSEC.cancel();
        timerSEC = new Timer();
        timerSEC.schedule(taskSEC, (1000 * 60) * 10);

    }

    /**
     * Maps an English weekday name to its Chinese form and returns null for any other input,
     * including weekday names in other languages.
     */
    public String weekDayZH(String day) {
        String v = null;

        if (day.equals("Monday")) {
            v = "星期一";
        }

        if (day.equals("Tuesday")) {
            v = "星期二";
        }

        if (day.equals("Wednesday")) {
            v = "星期三";
        }

        if (day.equals("Thursday")) {
            v = "星期四";
        }

        if (day.equals("Friday")) {
            v = "星期五";
        }

        if (day.equals("Saturday")) {
            v = "星期六";
        }

        if (day.equals("Sunday")) {
            v = "星期日";
        }


        return v;
    }

    private static ImageView icon_sec, icon_out;

    /**
     * Release keypad submit. It does nothing until all four fields hold a digit, then compares
     * them with the stored code, or with "1234" when none is stored. A match shows a toast and
     * dismisses warndialog; a mismatch shows an error and clears all four fields.
     */
    View.OnClickListener sosFreeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // show error
            int len_1 = input_1.getText().length();
            int len_2 = input_2.getText().length();
            int len_3 = input_3.getText().length();
            int len_4 = input_4.getText().length();

            if (len_1 > 0 && len_2 > 0 && len_3 > 0 && len_4 > 0) {

                String key1 = input_1.getText().toString();
                String key2 = input_2.getText().toString();
                String key3 = input_3.getText().toString();
                String key4 = input_4.getText().toString();

                String input_key = key1 + key2 + key3 + key4;

                key_sos = restoreSosPrefs();

                if (key_sos == true) {
                    if (release_sos.equals(input_key)) {

                        String cks_url = web_url;
                        cks_url = cks_url.replaceFirst("http://", "");
                        String cks_sign = ":";
                        if (cks_url.contains(cks_sign)) {
                            System.out.println("Eureka we've found Java!");
                            int chr_index = cks_url.indexOf(cks_sign);
                            // The added and subtracted lengths cancel out, so the cut ends at the
                            // colon: "host:8080" has its colon at index 4 and becomes "host". The
                            // result is only logged.
                            cks_url = cks_url.substring(0, chr_index + (cks_sign.length()) - (cks_sign.length()));
                            Log.i("Panel Url--", cks_url);
                        }
                        org.linphone.mediastream.Log.i("SOCKET--->", "OK #9004");

                        showToast("SOS解除");
                        dialogOn = false;
                        warndialog.dismiss();
                    } else {
                        showToast("密碼錯誤");

                        input_1.setText("");
                        input_2.setText("");
                        input_3.setText("");
                        input_4.setText("");
                    }
                } else {
                    // Default code used whenever no RELEASE preference has been stored.
                    release_sos = "1234";
                    if (release_sos.equals(input_key)) {

                        String cks_url = web_url;
                        cks_url = cks_url.replaceFirst("http://", "");
                        String cks_sign = ":";
                        if (cks_url.contains(cks_sign)) {
                            System.out.println("Eureka we've found Java!");
                            int chr_index = cks_url.indexOf(cks_sign);
                            cks_url = cks_url.substring(0, chr_index + (cks_sign.length()) - (cks_sign.length()));
                            Log.i("Panel Url--", cks_url);
                        }
                        org.linphone.mediastream.Log.i("SOCKET--->", "OK #9004");

                        showToast("SOS解除");
                        dialogOn = false;
                        warndialog.dismiss();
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
    };

    /**
     * Armed flag. isonSec loads it from the Sec preference and SecLayout flips it; the doorbell
     * callbacks read it to decide whether to sound the alarm.
     */
    public static boolean isSetOn;


    /**
     * Sensor views and their latest values. The reader thread writes the values and mch copies
     * them into the views on the main thread.
     */
    private static TextView txt_sec, dateTxt, timeTxt, hchoTxt, co2Txt, pm25Txt, coTxt, levelVal, tvocTxt, moistTxt, tempVal;
    private static String moistV, tempV, levelV, tvocV, hchoV, co2V, pm25V, coV;


    /**
     * Digit fields of whichever keypad dialog sosdialog bound most recently. onClick fills them
     * left to right and clears them right to left.
     */
    private TextView input_1, input_2, input_3, input_4;

    /**
     * Home-screen handler. 3, 4 and 5 set the registration dot; 2 cancels lsTask and cntTask
     * before another screen opens; 17 and 23 open SOS keypads; 43 binds the home views; 47
     * refreshes the clock.
     */
    public Handler mh = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            if (msg.what == 12) {
                ImageView stateDot = (ImageView) findViewById(R.id.stateDot);
                stateDot.setImageResource(R.drawable.show_pt);
            }

            if (msg.what == 3) {
                ImageView stateDot = (ImageView) findViewById(R.id.stateDot);
                stateDot.setImageResource(R.drawable.yellow48);
                Log.i("Panel_Handler--", "註冊中>>>");
            }

            if (msg.what == 4) {
                ImageView stateDot = (ImageView) findViewById(R.id.stateDot);
                stateDot.setImageResource(R.drawable.red_dot);
                Log.i("Panel_Handler--", "註冊失敗>>>");
            }

            if (msg.what == 5) {
                ImageView stateDot = (ImageView) findViewById(R.id.stateDot);
                stateDot.setImageResource(R.drawable.green_dot);
                Log.i("Panel_Handler--", "註冊成功>>>");
            }

            if (msg.what == 2) {


                if (lsTask != null) {
                    Log.i("lsTask 關閉", "Yes");
                    lsTask.cancel();
                } else {
                    Log.i("lsTask 關閉", "Failed");
                }

                if (cntTask != null) {
                    Log.i("cntTask 關閉", "Yes");
                    cntTask.cancel();
                } else {
                    Log.i("cntTask 關閉", "failed");
                }


            }
            // SOS release keypad, 400 px wide and full height, centred. sosdialog routes its digit
            // keys to this activity's onClick, and cancel only closes it.
            if (msg.what == 17) {
                warndialog = new Dialog(LinphoneMiniActivity.this);
                warndialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                warndialog.setContentView(R.layout.warn);
                Window dialogWindow = warndialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                lp.width = 400; // 宽度
                lp.height = WindowManager.LayoutParams.MATCH_PARENT; // 高度
                dialogWindow.setAttributes(lp);

                Button sos_cancel = (Button) warndialog.findViewById(R.id.sos_cancel);
                Button sos_submit = (Button) warndialog.findViewById(R.id.sos_submit);
                sos_submit.setOnClickListener(sosFreeOnClickListener);


                sos_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialogOn = false;
                        warndialog.dismiss();
                    }
                });

                sosdialog(warndialog);
                warndialog.show();
            }

            // Two-step code change on the same layout. The first submit checks the current code,
            // stored or the default "1234". A match clears the fields and swaps in a submit
            // listener that stores the next four digits.
            if (msg.what == 23) {

                setdialog = new Dialog(LinphoneMiniActivity.this);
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

                sos_name.setText("SOS密碼設定");
                sos_txt01.setText("請輸入目前密碼");
                sos_txt02.setText("");

                Button sos_cancel = (Button) setdialog.findViewById(R.id.sos_cancel);
                Button sos_submit = (Button) setdialog.findViewById(R.id.sos_submit);


                sos_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setdialog.dismiss();
                    }
                });


                sos_submit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // show error
                        int len_1 = input_1.getText().length();
                        int len_2 = input_2.getText().length();
                        int len_3 = input_3.getText().length();
                        int len_4 = input_4.getText().length();

                        if (len_1 > 0 && len_2 > 0 && len_3 > 0 && len_4 > 0) {

                            String key1 = input_1.getText().toString();
                            String key2 = input_2.getText().toString();
                            String key3 = input_3.getText().toString();
                            String key4 = input_4.getText().toString();

                            String input_key = key1 + key2 + key3 + key4;

                            key_sos = restoreSosPrefs();

                            if (key_sos == true) {
                                if (release_sos.equals(input_key)) {

                                    showToast("密碼正確。");
                                    sos_txt01.setText("請輸入新密碼");
                                    sos_txt02.setText("");

                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");

                                    // Replaces this listener, so the next press saves a new code
                                    // instead of checking the old one. The dialog closes only once
                                    // all four fields are filled.
                                    sos_submit.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (input_1.length() > 0 && input_2.length() > 0 && input_3.length() > 0 && input_4.length() > 0) {
                                                storeSosPrefs();
                                                showToast("密碼修改完成。");
                                                setdialog.dismiss();
                                            }
                                        }
                                    });

                                } else {
                                    showToast("密碼錯誤");

                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");
                                }
                            } else {
                                release_sos = "1234";
                                if (release_sos.equals(input_key)) {

                                    showToast("密碼正確。");
                                    sos_txt01.setText("請輸入新密碼");
                                    sos_txt02.setText("");

                                    input_1.setText("");
                                    input_2.setText("");
                                    input_3.setText("");
                                    input_4.setText("");

                                    sos_submit.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (input_1.length() > 0 && input_2.length() > 0 && input_3.length() > 0 && input_4.length() > 0) {
                                                storeSosPrefs();
                                                showToast("密碼修改完成。");
                                                setdialog.dismiss();
                                            }
                                        }
                                    });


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


            int bttWhat = msg.what;
            // Finds the home views again and sets their listeners. Sent from onCreate, onResume
            // and onActivityResult.
            if (msg.what == 43) {
                Log.i("HANDLE-- ", "** 43");
                // Loads the armed state and sets the security icon and label before the buttons
                // are bound.
                isonSec();

                dateTxt = (TextView) findViewById(R.id.dateTxt);
                timeTxt = (TextView) findViewById(R.id.timeTxt);
                hchoTxt = (TextView) findViewById(R.id.hchoTxt);
                co2Txt = (TextView) findViewById(R.id.co2Txt);
                pm25Txt = (TextView) findViewById(R.id.pm25Txt);
                txt_sec = (TextView) findViewById(R.id.txt_sec);
                icon_sec = (ImageView) findViewById(R.id.icon_sec);
                icon_out = (ImageView) findViewById(R.id.icon_out);
                buttonRegis = (ImageView) findViewById(R.id.stateDot);

                SosLayout = (LinearLayout) findViewById(R.id.SosLayout);
                SipLayout = (LinearLayout) findViewById(R.id.SipLayout);
                CloudLayout = (LinearLayout) findViewById(R.id.CloudLayout);
                OutLayout = (LinearLayout) findViewById(R.id.OutLayout);
                SecLayout = (LinearLayout) findViewById(R.id.SecLayout);
                CallelevLayout = (LinearLayout) findViewById(R.id.CallelevLayout);
                IpcamLayout = (LinearLayout) findViewById(R.id.IpcamLayout);


                // Tapping the status dot tears down the socket, and restoreInstPrefs opens a new
                // one when settings are complete. Message 2 then stops the pending tasks before
                // SetActivity opens for a result.
                if (buttonRegis != null) {
                    buttonRegis.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            Log.i("SET--", "onClick");
                            stopSocket();
                            Intent intent = new Intent(LinphoneMiniActivity.this, SetActivity.class);
                            web_status = false;
                            storeActPrefs("SET");
                            restoreInstPrefs();
                            Message msg = new Message();
                            msg.what = 2;
                            mh.sendMessage(msg);

                            startActivityForResult(intent, REQUEST_CODE);
                        }
                    });
                }

                if (SipLayout != null) {
                    // Opens the external intercom package's home activity through its explicit
                    // component name, with methodId 0.
                    SipLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            intent = new Intent();
                            intent.putExtra("methodId", 0);
                            intent.setClassName("com.tc.sipintercom", "com.tc.sipintercom.ui.activity.HomeActivity");
                            startActivity(intent);
                        }
                    });
                }


                // The shared touch listener swaps pressed and normal backgrounds. It returns
                // false, so clicks still fire.
                SipLayout.setOnTouchListener(touchListener);

                CloudLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens WebActivity for a result after recording WEB as the active screen.
                        // Message 2 cancels the pending tasks first.
                        Intent intent = new Intent(LinphoneMiniActivity.this, WebActivity.class);
                        storeActPrefs("WEB");
                        Message msg = new Message();
                        msg.what = 2;
                        mh.sendMessage(msg);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });
                CloudLayout.setOnTouchListener(touchListener);

                if (IpcamLayout != null) {
                    IpcamLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Same flow as the cloud button, recording CAM and opening
                            // CamActivity.
                            Intent intent = new Intent(LinphoneMiniActivity.this, CamActivity.class);
                            storeActPrefs("CAM");
                            Message msg = new Message();
                            msg.what = 2;
                            mh.sendMessage(msg);
                            startActivityForResult(intent, REQUEST_CODE);

                        }
                    });
                }


                IpcamLayout.setOnTouchListener(touchListener);


                OutLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Each click flips the siren together with its icon, driven by the isOpen
                        // counter.
                        if (isOpen == 0) {
                            icon_out.setImageResource(R.drawable.icon_out);

                            siren.setSirenStatus(true);
                            isOpen = 1;
                        } else {
                            icon_out.setImageResource(R.drawable.icon_out_off);

                            siren.setSirenStatus(false);
                            isOpen = 0;
                        }

                    }
                });


                OutLayout.setOnTouchListener(touchListener);


                SecLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Disarming stores Sec=false and tmp_SecState "0", stops any alarm sounds
                        // and resets SecAlarm to off. Arming needs doorbellstate 0, stores
                        // Sec=true and tmp_SecState "1", and otherwise only plays an error tone.
                        // The heartbeat reports "0" and "1" as PV0 and PV1.
                        if (isSetOn) {
                            tmp_SecState = "0";

                            isSetOn = false;
                            storePrefs("tmp_SecState", "0");
                            storePrefs("Sec", "false");
                            icon_sec.setImageResource(R.drawable.icon_sec_unlock);
                            txt_sec.setText("防 盜 設 定");
                            // Each tone player releases itself on completion, so sound_err may
                            // point to a released player afterwards.
                            sound_err = MediaPlayer.create(LinphoneMiniActivity.this, R.raw.sec_off);
                            sound_err.start();
                            sound_err.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    mediaPlayer.release();
                                }
                            });
                            if (secHandler != null) {
                                secHandler.removeCallbacks(secRunnable);
                                secHandler = null;
                            }

                            if (sound_sec != null)
                                sound_sec.stop();

                            if (sound_invade != null)
                                sound_invade.stop();

                            storePrefs("SecAlarm", "off");
                        } else {
                            if (doorbellstate == 0) {
                                isSetOn = true;
                                tmp_SecState = "1";
                                storePrefs("tmp_SecState", "1");
                                storePrefs("Sec", "true");
                                icon_sec.setImageResource(R.drawable.icon_sec_lock);
                                txt_sec.setText("防 盜 解 除");
                                sound_err = MediaPlayer.create(LinphoneMiniActivity.this, R.raw.sec_on);
                                sound_err.start();
                                sound_err.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        mediaPlayer.release();
                                    }
                                });
                            } else {

                                sound_err = MediaPlayer.create(LinphoneMiniActivity.this, R.raw.set_err);
                                sound_err.start();
                                sound_err.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        mediaPlayer.release();
                                    }
                                });
                            }
                        }
                    }
                });

                SecLayout.setOnTouchListener(touchListener);

                CallelevLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only shows a toast and marks EL for the heartbeat; nothing is sent here
                        // directly.
                        Toast.makeText(getApplicationContext(), "已呼叫電梯", Toast.LENGTH_LONG).show();
                        tmp_CallElev = "EL";
                    }
                });

                CallelevLayout.setOnTouchListener(touchListener);

                SosLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        tmp_SosState = "SO";
                        String tmp_SosAlarm = restorePrefs("SosAlarm");

                        // Sounds start only when the latch is "off", so repeated presses never
                        // stack players. A player left from an earlier alarm is released first.
                        if (tmp_SosAlarm.equals("off")) {
                            if (sound_sos != null)
                                sound_sos.release();
                            sound_sos = MediaPlayer.create(LinphoneMiniActivity.this, R.raw.sos);
                            sound_sos.setLooping(true);
                            sound_sos.start();

                            if (sound_sec != null)
                                sound_sec.release();
                            sound_sec = MediaPlayer.create(LinphoneMiniActivity.this, R.raw.alarm);
                            sound_sec.setLooping(true);
                            sound_sec.start();
                            storePrefs("SosAlarm", "on");
                        }
                        // Every press marks SO for the heartbeat and restarts a 30 s stop. The
                        // sounds therefore run until 30 s after the last press, when both stop and
                        // the latch returns to off.
                        taskSOS = new TimerTask() {
                            @Override
                            public void run() {
                                if (sound_sec != null)
                                    sound_sec.stop();
                                if (sound_sos != null)
                                    sound_sos.stop();
                                storePrefs("SosAlarm", "off");
                            }
                        };
                        if (timerSOS != null){
                            // reset timer when next alarm is triggered
                            timerSOS.purge();
                            timerSOS.cancel();
                            timerSOS = null;

                            timerSOS = new Timer();
                            timerSOS.schedule(taskSOS, 1000 * 30);
                        } else {
                            timerSOS = new Timer();
                            timerSOS.schedule(taskSOS, 1000 * 30);
                        }
                    }
                });
                SosLayout.setOnTouchListener(touchListener);

                // Stops both sounds and resets the latch at once, but leaves the 30 s stop
                // pending. Returning true consumes the long press, so the click handler does not
                // also fire.
                SosLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // when back to nomal we must release the alarm
                        if (sound_sec != null)
                            sound_sec.stop();
                        if (sound_sos != null)
                            sound_sos.stop();
                        storePrefs("SosAlarm", "off");
                        return true;
                    }
                });

            }
            // Clock tick. The date is shown as the year, a dot and "MM.dd", and the time as the
            // am/pm marker followed by the 12-hour "hh:mm", both in the default locale. Views not
            // yet found by message 43 are skipped.
            if (msg.what == 47) {
                Date date = new Date();

                SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
                SimpleDateFormat dateDateFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
                SimpleDateFormat timeDateFormat = new SimpleDateFormat("a   hh:mm", Locale.getDefault());

                String cYear = yearDateFormat.format(date);
                String cDate = dateDateFormat.format(date);
                String cTime = timeDateFormat.format(date);


                //Get day
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
                Date d = new Date();
                String sdfD = sdf.format(d);

                // The weekday is converted but not shown in any view.
                sdfD = weekDayZH(sdfD);

                int y = Integer.parseInt(cYear);
                String sDate = (y) + "." + cDate;
                if (dateTxt != null) dateTxt.setText(sDate);
                if (timeTxt != null) timeTxt.setText(cTime);
            }
        }
    };


    /**
     * Binds the given dialog's four fields to input_1 through input_4 and routes its digit and
     * delete keys to onClick. It must run before the dialog's submit listener reads the fields.
     */
    public void sosdialog(Dialog view) {

        input_1 = (TextView) view.findViewById(R.id.input_1);
        input_2 = (TextView) view.findViewById(R.id.input_2);
        input_3 = (TextView) view.findViewById(R.id.input_3);
        input_4 = (TextView) view.findViewById(R.id.input_4);
        Button del = (Button) view.findViewById(R.id.sos_del);
        del.setOnClickListener(LinphoneMiniActivity.this);
        Button sos_zero = (Button) view.findViewById(R.id.sos0);
        sos_zero.setOnClickListener(LinphoneMiniActivity.this);
        Button sos_ein = (Button) view.findViewById(R.id.sos1);
        sos_ein.setOnClickListener(LinphoneMiniActivity.this);
        Button sos_two = (Button) view.findViewById(R.id.sos2);
        sos_two.setOnClickListener(LinphoneMiniActivity.this);
        Button sos_drei = (Button) view.findViewById(R.id.sos3);
        sos_drei.setOnClickListener(LinphoneMiniActivity.this);
        Button sos_four = (Button) view.findViewById(R.id.sos4);
        sos_four.setOnClickListener(LinphoneMiniActivity.this);

        Button sos_five = (Button) view.findViewById(R.id.sos5);
        sos_five.setOnClickListener(LinphoneMiniActivity.this);
        Button sos_six = (Button) view.findViewById(R.id.sos6);
        sos_six.setOnClickListener(LinphoneMiniActivity.this);
        Button sos_seven = (Button) view.findViewById(R.id.sos7);
        sos_seven.setOnClickListener(LinphoneMiniActivity.this);
        Button sos_acht = (Button) view.findViewById(R.id.sos8);
        sos_acht.setOnClickListener(LinphoneMiniActivity.this);
        Button sos_neun = (Button) view.findViewById(R.id.sos9);
        sos_neun.setOnClickListener(LinphoneMiniActivity.this);


    }

    @Override
    public void onClick(View view) {


        int btn_id = view.getId();

        String sos_num = null;

        switch (btn_id) {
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
            default:
                break;
        }

        // input_1 stays null until a keypad dialog has been bound, so key presses before that do
        // nothing.
        if (input_1 != null) {

            int len_1 = input_1.getText().length();
            int len_2 = input_2.getText().length();
            int len_3 = input_3.getText().length();
            int len_4 = input_4.getText().length();

            if (sos_num != null) {
                if (!sos_num.equals("del") && !sos_num.equals("submit") && !sos_num.equals("cancel")) {

                    Log.i("Num--", sos_num);

                    if (len_1 <= 0) {
                        input_1.setText(sos_num);
                    } else if (len_2 <= 0) {
                        input_2.setText(sos_num);
                    } else if (len_3 <= 0) {
                        input_3.setText(sos_num);
                    } else if (len_4 <= 0) {
                        input_4.setText(sos_num);
                    }


                } else if (sos_num.equals("del")) {

                    if (len_4 > 0) {
                        input_4.setText("");
                    } else if (len_3 > 0) {
                        input_3.setText("");
                    } else if (len_2 > 0) {
                        input_2.setText("");
                    } else if (len_1 > 0) {
                        input_1.setText("");
                    }

                }
            }

        }


    }

    /**
     * Ticks every 1000 ms starting at once. Each tick only posts message 47, so the timer thread
     * never touches views and the clock text changes on the main thread.
     */
    private void timeTimer() {
        timeTask = new TimerTask() {
            public void run() {

                Message msg = new Message();
                msg.what = 47;
                mh.sendMessage(msg);
            }
        };
        clockTimer = new Timer("LinphoneMini scheduler");
        clockTimer.schedule(timeTask, 0, 1000);
    }


    /**
     * Adds a banner to root: blue for mode 0 (off) and mode 7 (error), red for mode 1 (on) and
     * mode 11 (invasion). A generated id lets its release button remove exactly this banner even
     * when several are shown.
     */
    private void setDia(int mode) {
        int rect = 0, str = 0, viewId;
        if (mode == 0) {
            rect = R.drawable.rect_blue;
            str = R.string.set_off;
        }
        if (mode == 7) {
            rect = R.drawable.rect_blue;
            str = R.string.set_err;
        }
        if (mode == 1) {
            rect = R.drawable.rect_red;
            str = R.string.set_on;
        }
        if (mode == 11) {
            rect = R.drawable.rect_red;
            str = R.string.set_invade;
        }

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.set_dia, null, false);
        layout.setBackgroundResource(rect);
        viewId = ViewCompat.generateViewId();
        layout.setId(viewId);

        root.addView(layout);
        View diaView = findViewById(viewId);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) diaView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        diaView.setLayoutParams(layoutParams);

        Button button = (Button) diaView.findViewById(R.id.releaseSetBtn);
        TextView cxtTxt = (TextView) diaView.findViewById(R.id.cxtTxt);
        cxtTxt.setText(str);

        diaView.findViewById(R.id.releaseSetBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                root.removeView(findViewById(viewId));
            }
        });
    }


    /**
     * Starts one reader thread per connection. It connects with a 10 s timeout, opens the streams,
     * starts the heartbeat, then reads server lines. Only while thread and clientSocket are null
     * and ServerIP is set does it do anything.
     */
    private void initSocket() {
        if (clientSocket == null && thread == null && !ServerIP.equals("")) {
            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    clientSocket = new Socket();
                    try {

                        clientSocket.connect(new InetSocketAddress(ServerIP, Integer.parseInt(ServerPort)), (1000 * 10));
                        if (clientSocket.isConnected()) {
                            // Streams and heartbeat start only while the budget is positive.
                            // releaseSocket resets it to 10 before it calls here.
                            if (online > 0) {
                                bw = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
                                br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                                toastMsg("雲端已連線");
                                sendBeatData();
                            }
                        }
                        // Each line read must start with ReaderID left-padded to 10 characters,
                        // followed by a two-letter code. Lines shorter than 12 characters are
                        // skipped. A ReaderID longer than 10 characters never matches. The loop
                        // ends with the stream, or once releaseSocket has dropped the reader.
                        while (online > 0) {
                            tmp = null;
                            if (br != null) {
                                tmp = br.readLine();
                            }
                            if (tmp != null) {
                                if (tmp.length() >= 12) {
                                    if (tmp.substring(0, 10).equals(addZeroForNum(ReaderID, 10))) {
                                        // An echoed code clears its pending field, so the
                                        // heartbeat stops resending it. HP is the server's reply
                                        // and carries three comma-separated readings:
                                        // "0000000042HP12,450,8" sets hcho "12", co2 "450" and
                                        // pm25 "8". HP resets online even when the reading count
                                        // is not 3.
                                        switch (tmp.substring(10, 12)) {
                                            case "PV":
                                                tmp_SecState = "";
                                                break;
                                            case "IA":
                                                tmp_SecAlarm = "";
                                                break;
                                            case "EL":
                                                tmp_CallElev = "";
                                                break;
                                            case "SO":
                                                tmp_SosState = "";
                                                break;
                                            case "HP":
                                                online = 10;
                                                String[] IAQ = tmp.substring(12).split(",");
                                                if (IAQ.length == 3) {
                                                    Message msg = new Message();
                                                    hchoV = IAQ[0];
                                                    co2V = IAQ[1];
                                                    pm25V = IAQ[2];

                                                    // Messages 9, 11 and 12 make mch copy the three
                                                    // readings into their views.
                                                    msg.what = 9;
                                                    mch.sendMessage(msg);

                                                    msg = new Message();
                                                    msg.what = 11;
                                                    mch.sendMessage(msg);

                                                    msg = new Message();
                                                    msg.what = 12;
                                                    mch.sendMessage(msg);
                                                }
                                                break;

                                        }
                                    }
                                }

                            } else {
                                // A null line means the server closed the stream, or the reader
                                // was dropped, so the loop ends.
                                break;
                            }

                        }
                    } catch (IOException be) {
                        be.printStackTrace();
                        // A timeout reconnects immediately. An unreachable, unknown or refusing
                        // host retries after 10 s through timerecon. Closing the socket from
                        // another thread also ends a blocked readLine with an IOException, which
                        // lands here.
                        if (be instanceof SocketTimeoutException) {
                            Log.i("msg--", "雲端連線超時，正在重連");
                            toastMsg("雲端連線超時，正在重連");
                            releaseSocket();
                        } else if (be instanceof NoRouteToHostException) {
                            Log.i("msg--", "雲端該地址不存在，請檢查");
                            toastMsg("雲端該地址不存在，請檢查");
                            timerecon();
                        } else if (be instanceof ConnectException) {
                            Log.i("msg--", "雲端連線異常或被拒絕，請檢查");
                            toastMsg("雲端連線異常或被拒絕，請檢查");
                            timerecon();
                        } else if (be instanceof UnknownHostException) {
                            timerecon();
                        }
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Schedules taskEM every 1000 ms on timerEM, recreating either one if a teardown nulled it. A
     * TimerTask can be scheduled only once, so this relies on releaseSocket or stopSocket having
     * nulled taskEM since the last call.
     */
    private void sendBeatData() {
        if (timerEM == null) {
            timerEM = new Timer();
        }
        if (taskEM == null) {
            taskEM = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (clientSocket.isConnected() && online > 0) {
                            tmp_Msg = "";
                            // Priority order SO, IA, PV, EL. With ReaderID "42" and tmp_SecState
                            // "1", the line sent is "0000000042PV1". A tick with no pending code
                            // sends HP and counts against online.
                            if (!tmp_SosState.equals("")) {
                                tmp_Msg = "SO";
                            } else if (!tmp_SecAlarm.equals("")) {
                                tmp_Msg = "IA";
                            } else if (!tmp_SecState.equals("")) {
                                if (tmp_SecState.equals("1")) {
                                    tmp_Msg = "PV1";
                                } else if (tmp_SecState.equals("0")) {
                                    tmp_Msg = "PV0";
                                }
                            } else if (!tmp_CallElev.equals("")) {
                                tmp_Msg = "EL";
                            }

                            String send;

                            if (!tmp_Msg.equals("")) {
                                send = addZeroForNum(ReaderID, 10) + tmp_Msg;
                            } else {
                                send = addZeroForNum(ReaderID, 10) + "HP";
                                countonline();
                            }
                            Log.i("msg_send--", send + "");
                            if (bw != null) {
                                bw.write(send + "\n");
                            }
                            if (bw != null) {
                                bw.flush();
                            }
                        } else {
                            countonline();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        countonline();
                    }
                }
            };
        }
        timerEM.schedule(taskEM, 0, 1000);
    }

    /**
     * Writes one raw line when the link is up. Errors, including a null socket, are only logged
     * and do not affect online.
     */
    private void sendwhatget(String line) {
        try {
            if (clientSocket.isConnected() && online > 0) {
                if (bw != null) {
                    bw.write(line + "\n");
                }
                if (bw != null) {
                    bw.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one off online. Starting from 10, the 11th call reaches -1, and the link is then
     * released and, with isReConnect set, reopened with online back at 10.
     */
    private void countonline() {
        Log.i("msg_online--", online + "");
        Log.i("msg_online--", domainIP + ":" + domainPort);
        String tmp_Sec = restorePrefs("Sec");
        Log.i("msg_isSetOn--", tmp_Sec + "");
        online--;
        if (online < 0) {
            toastMsg("雲端回應逾時，重新連線");
            releaseSocket();
        }
    }

    /**
     * Schedules one releaseSocket 10 s ahead on a new timer. While taskRE is set, further calls
     * are ignored; the task clears taskRE itself when it runs.
     */
    private void timerecon() {
        if (taskRE == null) {
            taskRE = new TimerTask() {
                @Override
                public void run() {
                    releaseSocket();
                    taskRE = null;
                }
            };
            timerRE = new Timer();
            timerRE.schedule(taskRE, 10000);
        }
    }

    /**
     * Posts to the main looper so the socket thread and timer threads can show toasts.
     */
    private void toastMsg(String tmp) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showToast(tmp);
            }
        });
    }


    /**
     * Tears down the heartbeat, any pending reconnect, both streams and the socket, and never
     * reconnects. Shutdown and stream close failures are only logged, and close still runs. The
     * reader thread is dropped by reference, not joined.
     */
    private void stopSocket() {

        if (taskEM != null) {
            taskEM.cancel();
            taskEM = null;
        }
        if (timerEM != null) {
            timerEM.purge();
            timerEM.cancel();
            timerEM = null;
        }
        if (taskRE != null) {
            taskRE.cancel();
            taskRE = null;
        }
        if (timerRE != null) {
            timerRE.purge();
            timerRE.cancel();
            timerRE = null;
        }
        if (thread != null) {
            thread = null;
        }
        if (clientSocket != null) {
            try {
                clientSocket.shutdownInput();
                clientSocket.shutdownOutput();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            br = null;
        }
        if (bw != null) {
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bw = null;
        }
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
            }
            clientSocket = null;
        }
    }

    /**
     * Performs the same teardown as stopSocket, then, while isReConnect holds, resets online to 10
     * and reconnects at once. It runs on the main thread, on timer threads and on the reader
     * thread. Because the teardown nulls thread and clientSocket, initSocket's guard passes.
     */
    private void releaseSocket() {
        if (taskEM != null) {
            taskEM.cancel();
            taskEM = null;
        }
        if (timerEM != null) {
            timerEM.purge();
            timerEM.cancel();
            timerEM = null;
        }
        if (taskRE != null) {
            taskRE.cancel();
            taskRE = null;
        }
        if (timerRE != null) {
            timerRE.purge();
            timerRE.cancel();
            timerRE = null;
        }
        if (thread != null) {
            thread = null;
        }
        if (clientSocket != null) {
            try {
                clientSocket.shutdownInput();
                clientSocket.shutdownOutput();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            br = null;
        }
        if (bw != null) {
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bw = null;
        }
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
            }
            clientSocket = null;
        }
        // A pending delayed reconnect is dropped here again because this call already reconnects.
        if (isReConnect) {
            online = 10;
            if (taskRE != null) {
                taskRE.cancel();
                taskRE = null;
            }
            if (timerRE != null) {
                timerRE.purge();
                timerRE.cancel();
                timerRE = null;
            }
            if (!ServerIP.equals("")) {
                initSocket();
            } else {
                showToast("雲端服務參數尚未設定");
            }
        }
    }

    /**
     * A missing Sec preference means disarmed and is stored as false. A stored value sets isSetOn,
     * where anything other than "true" in any case reads as false, and updates the icon and label.
     * The disarmed case also resets SecAlarm to off.
     */
    private void isonSec() {
        String tmp_Sec = restorePrefs("Sec");
        if (tmp_Sec == null) {
            isSetOn = false;
            storePrefs("Sec", "false");
        } else {
            isSetOn = Boolean.parseBoolean(tmp_Sec);
            icon_sec = (ImageView) findViewById(R.id.icon_sec);
            txt_sec = (TextView) findViewById(R.id.txt_sec);
            if (isSetOn) {
                icon_sec.setImageResource(R.drawable.icon_sec_lock);
                txt_sec.setText("防 盜 解 除");
            } else {
                icon_sec.setImageResource(R.drawable.icon_sec_unlock);
                txt_sec.setText("防 盜 設 定");
                storePrefs("SecAlarm", "off");
            }
        }
    }

    /**
     * Left-pads with zeros up to strLength, so ("42", 10) gives "0000000042". A string already
     * that long or longer comes back unchanged.
     */
    public static String addZeroForNum(String str, int strLength) {
        int strLen = str.length();
        if (strLen < strLength) {
            while (strLen < strLength) {
                StringBuffer sb = new StringBuffer();
                sb.append("0").append(str);
                str = sb.toString();
                strLen = str.length();
            }
        }
        return str;
    }

    /**
     * Shows the yellow dot through message 3, then starts the external SIP service by explicit
     * component with account, password, host and numeric port. The outcome comes back as the
     * broadcast that mConnReceiver handles.
     */
    private void openSipIntercomService() {
        Message msg = new Message();
        msg.what = 3;
        mh.sendMessage(msg);
        Log.i("PANEL_--", "註冊中>>>");
        intent = new Intent();
        intent.putExtra("sipNumber", acnt);
        intent.putExtra("password", password);
        intent.putExtra("host", domainIP);
        intent.putExtra("port", Integer.valueOf(domainPort));
        intent.setClassName("com.tc.sipintercom", "com.tc.sipintercom.service.SipEventService");
        intent.setAction("com.tc.sipintercom.sipregister");
        startService(intent);
    }

    private static int count_time = 0;
    /**
     * host_status is set to false in onCreate, onActivityResult and on permission denial;
     * web_status is set to false before child screens open.
     */
    public static Boolean host_status = false, web_status = false;
    public static Boolean network = false;

    /**
     * registerCode 200 turns the dot green through message 5, and 503 turns it red through message
     * 4. Other codes, and a missing code read as 0, change nothing.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            Log.d("MyReceiver", "onReceive: " + action);

            if (action.equals("com.tc.sipintercom.sipregister")) {

                Log.d("msg", "onReceive: " + intent.getIntExtra("registerCode", 0));
                Log.d("msg", "onReceive: " + intent.getStringExtra("registerMsg"));

                if (intent.getIntExtra("registerCode", 0) == 503) {
                    Message msg = new Message();
                    msg.what = 4;
                    mh.sendMessage(msg);
                    Log.i("PANEL_--", "註冊失敗>>>");
                }
                if (intent.getIntExtra("registerCode", 0) == 200) {
                    Message msg = new Message();
                    msg.what = 5;
                    mh.sendMessage(msg);
                    Log.i("PANEL_--", "註冊成功>>>");
                }

            }


        }
    };

    /**
     * Handler for web pages and sensor readings. 2, 4, 5 and 6 clear the web view's cache and
     * history and load panel.php sections. 7 to 14 copy the latest static values into their views
     * when both exist. 17 to 19 hide the security panel and show pages, and 20 restores the main
     * layout.
     */
    public Handler mch = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 2) {


                webview.clearCache(true);
                webview.clearHistory();
                webview.loadUrl(web_url + "/index/backend/panel.php#secure");
            }

            int mchWhat = msg.what;


            if (msg.what == 4) {

                webview.clearCache(true);
                webview.clearHistory();
                webview.loadUrl(web_url + "/index/backend/panel.php#notify");

            }

            if (msg.what == 5) {
                webview.clearCache(true);
                webview.clearHistory();
                webview.loadUrl(web_url + "/index/backend/panel.php#manage");
            }

            if (msg.what == 6) {
                webview.clearCache(true);
                webview.clearHistory();
                webview.getSettings().setBuiltInZoomControls(true);
                webview.loadUrl(web_url + "/index/backend/panel.php#meet");
            }


            if (msg.what == 7 && moistV != null) {
                if (moistTxt != null) moistTxt.setText("濕度: " + moistV + "%");
            }
            if (msg.what == 8 && tempV != null) {
                if (tempVal != null) tempVal.setText("溫度: " + tempV + "°C");
            }

            if (msg.what == 9 && hchoV != null) {
                if (hchoTxt != null) hchoTxt.setText(hchoV);
            }
            if (msg.what == 10 && tvocV != null) {
                if (tvocTxt != null) tvocTxt.setText(tvocV);
            }

            if (msg.what == 11 && co2V != null) {
                if (co2Txt != null) co2Txt.setText(co2V);
            }

            if (msg.what == 12 && pm25V != null) {
                if (pm25Txt != null) pm25Txt.setText(pm25V);
            }

            if (msg.what == 13 && coV != null) {
                if (coTxt != null) coTxt.setText(coV);
            }

            if (msg.what == 14 && levelV != null) {
                if (levelVal != null) levelVal.setText(levelV);
            }

            if (msg.what == 17) {
                LinearLayout secRoot = (LinearLayout) findViewById(R.id.panel_sec_root);
                secRoot.setVisibility(View.INVISIBLE);

                String media_url = web_url + "/index/backend/panel.php#media";
                webview.setVisibility(View.VISIBLE);
                webview.loadUrl(media_url);
            }

            if (msg.what == 18) {
                LinearLayout secRoot = (LinearLayout) findViewById(R.id.panel_sec_root);
                secRoot.setVisibility(View.INVISIBLE);

                String notify_url = web_url + "/index/backend/panel.php#notify";
                webview.setVisibility(View.VISIBLE);
                webview.loadUrl(notify_url);

                String page_act = "javascript:sendPageAct('notify')";
                if (webview != null) {
                    // Makes the web view the whole content, replacing the home layout, then calls
                    // sendPageAct in the page through a javascript: URL.
                    setContentView(webview);
                    webview.loadUrl(page_act);
                }
            }

            if (msg.what == 19) {
                LinearLayout secRoot = (LinearLayout) findViewById(R.id.panel_sec_root);
                secRoot.setVisibility(View.INVISIBLE);

                String manage_url = web_url + "/index/backend/panel.php#manage";
                webview.setVisibility(View.VISIBLE);
                webview.loadUrl(manage_url);

                String page_act = "javascript:sendPageAct('manage')";
                if (webview != null) {
                    setContentView(webview);
                    webview.loadUrl(page_act);
                }
            }
            if (msg.what == 20) {

                LinphoneMiniActivity.this.setContentView(R.layout.main);
            }
        }

    };

    /**
     * Shows the pressed background on DOWN and the normal one on UP for each home button. It
     * returns false, so click and long-click listeners still run.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            int vid = view.getId();

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                switch (vid) {
                    case R.id.SipLayout:
                        view.setBackgroundResource(R.drawable.button_c_sip);
                        break;
                    case R.id.CloudLayout:
                        view.setBackgroundResource(R.drawable.button_c_cloud);
                        break;
                    case R.id.SecLayout:
                        view.setBackgroundResource(R.drawable.button_c_sec);
                        break;
                    case R.id.OutLayout:
                        view.setBackgroundResource(R.drawable.button_c_out);
                        break;
                    case R.id.IpcamLayout:
                        view.setBackgroundResource(R.drawable.button_c_ipcam);
                        break;
                    case R.id.CallelevLayout:
                        view.setBackgroundResource(R.drawable.button_c_callelev);
                        break;
                    case R.id.SosLayout:
                        view.setBackgroundResource(R.drawable.button_c_sos);
                        break;
                    default:
                        break;
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                switch (vid) {
                    case R.id.SipLayout:
                        view.setBackgroundResource(R.drawable.button_sip);
                        break;
                    case R.id.CloudLayout:
                        view.setBackgroundResource(R.drawable.button_cloud);
                        break;
                    case R.id.SecLayout:
                        view.setBackgroundResource(R.drawable.button_sec);
                        break;
                    case R.id.OutLayout:
                        view.setBackgroundResource(R.drawable.button_out);
                        break;
                    case R.id.IpcamLayout:
                        view.setBackgroundResource(R.drawable.button_ipcam);
                        break;
                    case R.id.CallelevLayout:
                        view.setBackgroundResource(R.drawable.button_callelev);
                        break;
                    case R.id.SosLayout:
                        view.setBackgroundResource(R.drawable.button_sos);
                        break;
                    default:
                        break;
                }
            }

            return false;
        }
    };

    public static Address address;
    public static IntentFilter filter;
    /**
     * Tasks that mh message 2 and the permission-denied path cancel when set.
     */
    private static TimerTask cntTask;
    private static TimerTask lsTask;
    public static ProxyConfig proxyConfig;
    public static AuthInfo authInfo;
    private static TimerTask catchTask;
    public static Core lc;
    /**
     * Receive-call overlay that msh message 1 adds and message 0 removes.
     */
    private static View tmpView;
    /**
     * The same LIN value that onPause and onResume store under INTENT and SERV_INTENT.
     */
    public static final String LIN_RECV = "LIN";

}
