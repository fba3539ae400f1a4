/*
 * Shows a full-screen, immersive WebView panel page loaded from LinphoneMiniActivity.ServerIP, and
 * shows SIP registration state as a colored status dot. Registration broadcasts and setRegis both
 * become numbered messages on secHandler. Depending on the number, the handler shows or removes
 * the call and video fragments, changes audio routing and the wake lock, recolors the dot, or (for
 * 47, sent from onResume) rebuilds and reloads the WebView. A 30-second timer, kept in
 * LinphoneMiniActivity's shared sleep_handler and sleep_runnable, restarts on every WebView touch.
 * When it fires with no current call, it finishes the activity; the page's backToPanel call can
 * finish it the same way. The "ACT" preference records which screen is current: WEB, SET or PANEL.
 */
package com.obmeNex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sipCall.ehomeSip.R;

import java.io.File;

import org.linphone.core.Call;
import org.linphone.core.CoreListenerStub;

public class WebActivity extends AppCompatActivity {

    /**
     * Static reference to the live instance, set in both onCreate and onResume so other classes
     * can reach it; nothing in this class clears it.
     */
    static WebActivity web_ins;
    /**
     * The status dot; it also works as a button that opens SetActivity.
     */
    private static ImageView btnRegis;
    /**
     * Passed to startActivityForResult; onActivityResult does nothing with the result.
     */
    private static int REQUEST_CODE = 0;
    private CoreListenerStub mCoreListener;
    private WebView obj_webView;
    private static RelativeLayout relative_root;

    /**
     * Registered in onResume and unregistered in onPause, so registration results are only shown
     * while this activity is in the foreground. A registerCode of 503 becomes message 4 (red dot)
     * and 200 becomes message 5 (green dot); any other code, or a missing extra (read as 0),
     * leaves the dot unchanged.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MyReceiver", "onReceive: "+action);
            if(action.equals("com.tc.sipintercom.sipregister")){
                Log.d("MyReceiver", "onReceive: "+intent.getIntExtra("registerCode",0));
                Log.d("MyReceiver", "onReceive: "+intent.getStringExtra("registerMsg"));
                if(intent.getIntExtra("registerCode",0)==503){
                    Message vidMsg = new Message();
                    vidMsg.what = 4;
                    secHandler.sendMessage(vidMsg);
                    Log.i("PANEL_--","註冊失敗>>>");
                }
                if(intent.getIntExtra("registerCode",0)==200){
                    Message vidMsg = new Message();
                    vidMsg.what = 5;
                    secHandler.sendMessage(vidMsg);
                    Log.i("PANEL_--","註冊成功>>>");
                }
            }
        }
    };

    /**
     * Appended to getFilesDir(); initWebView uses the same path for WebView storage and
     * clearWebViewCache deletes it, so the two must stay in step.
     */
    private static final String APP_CACHE_DIRNAME = "/webcache";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that other classes calling through web_ins reach this instance while the
        // rest of setup runs.
        web_ins = this;
        storeActPrefs("WEB");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
        }
        final View decorView  = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // Reapplies the immersive flags whichever way visibility changed, so bars that a user
        // swipe brings back are hidden again.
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

        setContentView(R.layout.web_view);
        DetectConnection.checkInternetConnection(this);

        btnRegis = (ImageView)findViewById(R.id.stateDot);
        btnRegis.setEnabled(true);
        // Records SET as the current screen and cancels the pending sleep timer before opening
        // settings. Without this, the timeout could finish this activity while settings is on top;
        // onResume starts a new timer on return.
        btnRegis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WebActivity.this, SetActivity.class);
                storeActPrefs("SET");
                if(LinphoneMiniActivity.sleep_handler!=null){
                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                    LinphoneMiniActivity.sleep_handler = null;
                }
                WebActivity.this.startActivityForResult(intent, REQUEST_CODE);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        web_ins = this;
        // Must stay paired with unregisterReceiver in onPause, because Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        registerReceiver(mConnReceiver,new IntentFilter("com.tc.sipintercom.sipregister"));
        storeActPrefs("WEB");
        // Message 47 rebuilds the WebView and reloads the panel page on every resume, not only on
        // first start.
        Message vidMsg = new Message();
        vidMsg.what = 47;
        secHandler.sendMessage(vidMsg);
        if(LinphoneMiniActivity.sleep_handler!=null){
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }
        startSleepMode();
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnReceiver);
    }

    /**
     * Only calls super, so the result from SetActivity is ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUI();
    }

    /**
     * Uses plain IMMERSIVE rather than sticky, so a swipe brings the bars back until these flags
     * are set again by the visibility listener or a focus change.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility
                (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                );
    }

    /**
     * True only when an active network exists and reports connected; when there is no active
     * network, getActiveNetworkInfo returns null and this returns false.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null, never an empty string, when the tag is absent or stored as "". For example, a
     * stored "" gives null and a stored "x" gives "x".
     */
    private String restorePrefs(String tag) {
        String nVal = null;
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);

        if(!settings.getString(tag, "").equals("")) {
            nVal = settings.getString(tag, "");
        }

        return nVal;
    }

    /**
     * commit() writes synchronously on the calling thread; its boolean success result is ignored.
     */
    private void storePrefs(String tag, String v) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        settings.edit().putString(tag, v).commit();
    }

    /**
     * Writes the current screen name under "ACT" in the same PREF_DATA file used by restorePrefs
     * and storePrefs.
     */
    private void storeActPrefs(String actName) {

        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);

        settings.edit().putString("ACT", actName).commit();
    }

    /**
     * Turns status codes "3", "4" and "5" into handler messages of the same number, which set the
     * dot to yellow, red and green; any other string does nothing, and a null rst throws
     * NullPointerException. Going through secHandler lets callers on any thread trigger the view
     * change.
     */
    public void setRegis(String rst)
    {
        if(rst.equals("3"))
        {
            Message msg = new Message();
            msg.what = 3;
            secHandler.sendMessage(msg);
        }

        if(rst.equals("4"))
        {
            DetectConnection.checkInternetConnection(this);
            Message msg = new Message();
            msg.what = 4;
            secHandler.sendMessage(msg);
        }

        if(rst.equals("5"))
        {
            Message msg = new Message();
            msg.what = 5;
            secHandler.sendMessage(msg);
        }
    }

    /**
     * Created during field initialization, so it is bound to the main looper on which the activity
     * is built. The message numbers are: 1 call overlay, 0 call teardown, 2 video, 3/4/5 dot
     * color, 47 WebView setup.
     */
    public Handler secHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {

                // Any wake lock still held is released before a new one replaces the shared
                // reference, so the old one is not lost while held. The new lock also turns the
                // screen on and is acquired without a timeout, so it stays held until message 0
                // releases it.
                MainActivity.pm = (PowerManager) WebActivity.this.getSystemService(Context.POWER_SERVICE);
                if (MainActivity.wl != null && MainActivity.wl.isHeld())
                    MainActivity.wl.release();
                MainActivity.wl = MainActivity.pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "blk:bright");
                MainActivity.wl.acquire();

                // The overlay is kept in MainActivity.tmpView so that message 0 can detach it
                // later; it is attached before the fragment transaction is committed.
                MainActivity.tmpView = WebActivity.this.getLayoutInflater().inflate(R.layout.receive, null);
                Log.i("INFLATE**","OK");
                WebActivity.this.getWindow().addContentView(MainActivity.tmpView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                Fragment fragment = new PanelCallFragment();
                FragmentManager fm;
                FragmentTransaction ft;
                fm = WebActivity.this.getSupportFragmentManager();
                ft = fm.beginTransaction();
                // Tag "TAG" is how message 0 finds this fragment. commitAllowingStateLoss avoids
                // an exception when committing after state is saved, and any other exception is
                // swallowed.
                ft.replace(R.id.frameContainer, fragment,"TAG");
                try {
                    ft.commitAllowingStateLoss();
                } catch (Exception ex) {
                }

            }else if(msg.what == 0){

                // Releasing a lock that is not held throws a RuntimeException; the empty catch
                // absorbs it, so repeated teardown messages do no harm.
                if (MainActivity.wl!= null) {
                    Log.v("Screen lgt--", "Releasing wakelock");
                    try {
                        MainActivity.wl.release();
                    } catch (Throwable e) {
                    }
                }
                else
                    Log.e("Screen lgt", "Wakelock reference is null");

                // Undoes message 2's audio setup: normal mode, voice-call stream at its maximum
                // volume, and speakerphone off.
                LinphoneMiniActivity.am.setMode(AudioManager.MODE_NORMAL);
                int max_vol = LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_VOICE_CALL,max_vol,0);
                Boolean if_on = LinphoneMiniActivity.am.isSpeakerphoneOn();
                if(if_on)
                {
                    LinphoneMiniActivity.am.setSpeakerphoneOn(false);
                }

                // Looks up both possible call fragments by their tags: "TAG" from message 1 and
                // "TAG02" from message 2.
                Fragment pnlFragment = WebActivity.this.getSupportFragmentManager().findFragmentByTag("TAG");
                Fragment vdoFragment = WebActivity.this.getSupportFragmentManager().findFragmentByTag("TAG02");

                FragmentManager fm = WebActivity.this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                if(pnlFragment != null) {
                    ft.remove(pnlFragment);
                    org.linphone.mediastream.Log.i("YES REMOVED *");
                    try {
                        ft.commitAllowingStateLoss();
                        org.linphone.mediastream.Log.i("COMMIT SUCCESS *");
                    } catch (Exception ex) {
                    }
                }

                if(vdoFragment != null) {
                    ft.remove(vdoFragment);
                    org.linphone.mediastream.Log.i("YES REMOVED * 02");
                    try {
                        ft.commitAllowingStateLoss();
                        org.linphone.mediastream.Log.i("COMMIT SUCCESS * 02");
                    } catch (Exception ex) {
                    }
                }
                // Detaches the overlay only while it still has a parent, so a second message 0
                // leaves it alone.
                if (MainActivity.tmpView != null && MainActivity.tmpView.getParent() != null) {
                    ((ViewGroup) MainActivity.tmpView.getParent()).removeView(MainActivity.tmpView);
                }
            }else if (msg.what == 2) {

                // Replaces whatever is in frameContainer with the video fragment tagged "TAG02".
                // The audio switch (in-communication mode, music stream at its maximum volume,
                // speaker on) sits inside the try, so it is skipped if the commit throws.
                Fragment fragment = new PanelVideoFragment();
                FragmentManager fm;
                FragmentTransaction ft;
                fm = WebActivity.this.getSupportFragmentManager();
                ft = fm.beginTransaction();
                ft.replace(R.id.frameContainer, fragment,"TAG02");
                try {
                    ft.commitAllowingStateLoss();

                    LinphoneMiniActivity.am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    int max_vol = LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_MUSIC, max_vol, 0);
                    Boolean if_on = LinphoneMiniActivity.am.isSpeakerphoneOn();
                    if(!if_on)
                    {
                        LinphoneMiniActivity.am.setSpeakerphoneOn(true);
                    }
                } catch (Exception ex) {
                }

            }else if(msg.what == 3){
                ((ImageView)findViewById(R.id.stateDot)).setImageResource(R.drawable.yellow48);
            }else if(msg.what == 4){
                ((ImageView)findViewById(R.id.stateDot)).setImageResource(R.drawable.red48);
            }else if(msg.what == 5){
                ((ImageView)findViewById(R.id.stateDot)).setImageResource(R.drawable.green48);
            }

            // Checked with a separate if rather than else-if, so 47 is handled apart from the
            // chain above. runOnUiThread runs the block at once because the handler already runs
            // on the main thread.
            if (msg.what == 47) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initWebView();

                        // Exposes WebAppInterface to page scripts as the global "Android", for
                        // example Android.showToast("hi") or Android.backToPanel().
                        obj_webView.addJavascriptInterface(new WebAppInterface(WebActivity.this), "Android");
                        obj_webView.setWebViewClient(new WebViewClient());
                        // After each page load finishes, passes LinphoneMiniActivity.ReaderID to
                        // the page by calling its setResId function through a javascript: URL.
                        obj_webView.setWebViewClient(new WebViewClient(){
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                String _act = "javascript:setResId(\"" + LinphoneMiniActivity.ReaderID + "\")";
                                if(obj_webView!=null) {
                                    obj_webView.loadUrl(_act);
                                }
                            }
                        });
                        obj_webView.setWebChromeClient(new WebChromeClient());
                        // resumeTimers is needed because destroywebView calls pauseTimers, which
                        // pauses JavaScript timers for every WebView in the process, not just one.
                        obj_webView.loadUrl("http://" + LinphoneMiniActivity.ServerIP + "/sipServ/index/backend/panel.php#tp910");
                        obj_webView.resumeTimers();
                    }
                });
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Restarts the inactivity countdown: the old callback is cancelled and a new one is posted
     * 30000 ms ahead. For example, touches at 0 s and 20 s make it fire at 50 s.
     */
    private void startSleepMode() {
        if(LinphoneMiniActivity.sleep_handler!=null){
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }

        LinphoneMiniActivity.sleep_handler = new Handler();
        LinphoneMiniActivity.sleep_runnable = new Runnable() {
            @Override
            public void run() {
                // A null handler means the timer was cancelled elsewhere. If isSos or isInvade is
                // set, or a call is current, the timer is only cancelled and not posted again, so
                // only the next touch or resume restarts it. Otherwise the flags are reset, PANEL
                // is recorded and the activity finishes.
                if(LinphoneMiniActivity.sleep_handler!=null) {
                    if (!LinphoneMiniManager.isSos && !LinphoneMiniManager.isInvade) {
                        if(LinphoneMiniManager.mLinphoneCore!=null) {
                            Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                            if (cCall != null) {
                                if(LinphoneMiniActivity.sleep_handler!=null){
                                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                                    LinphoneMiniActivity.sleep_handler = null;
                                }
                            }else{
                                // Clearing the shared handler reference tells onResume,
                                // backToPanel and the dot button that no timer is pending.
                                LinphoneMiniActivity.sleep_handler.removeCallbacks(this);
                                LinphoneMiniActivity.sleep_handler = null;

                                LinphoneMiniActivity.loc = true;
                                LinphoneMiniActivity.warning = false;
                                LinphoneMiniActivity.host_status = false;
                                Log.i("NN: Main--","End");
                                storeActPrefs("PANEL");
                                finish();
                            }
                        }else{
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(this);
                            LinphoneMiniActivity.sleep_handler = null;

                            LinphoneMiniActivity.loc = true;
                            LinphoneMiniActivity.warning = false;
                            LinphoneMiniActivity.host_status = false;
                            Log.i("NN: Main--","End");
                            storeActPrefs("PANEL");
                            finish();
                        }
                    } else {
                        if (LinphoneMiniActivity.sleep_handler != null) {
                            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                            LinphoneMiniActivity.sleep_handler = null;
                        }
                    }
                }
            }
        };
        LinphoneMiniActivity.sleep_handler.postDelayed(LinphoneMiniActivity.sleep_runnable, 30000);
    }

    /**
     * Looks the WebView up again on each call, because destroywebView drops the reference.
     */
    private void initWebView() {
        obj_webView = (WebView)findViewById(R.id.webview);
        // Each touch restarts the timer; returning false lets the WebView still handle the touch
        // itself.
        obj_webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                startSleepMode();

                return false;
            }
        });
        WebSettings mWebSettings = obj_webView.getSettings();
        mWebSettings.setDomStorageEnabled(true);
        // 1024*1024*8 = 8,388,608 bytes, an 8 MB app-cache limit.
        mWebSettings.setAppCacheMaxSize(1024*1024*8);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setJavaScriptEnabled(true);

        // On API 17 and later, media on the page may play without a user gesture.
        if (Build.VERSION.SDK_INT >= 17 ) {
            mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // cache
        obj_webView.getSettings().setJavaScriptEnabled(true);
        obj_webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        obj_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        obj_webView.getSettings().setDatabaseEnabled(true);
        // The same directory that clearWebViewCache deletes as appCacheDir.
        String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
        Log.i("NOTIFY_CACHE--", "cacheDirPath="+cacheDirPath);
        obj_webView.getSettings().setDatabasePath(cacheDirPath);
        obj_webView.getSettings().setAppCachePath(cacheDirPath);

    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * While the core reports a current call, this does nothing and the page stays shown. With
         * no call, or no core, it cancels the sleep timer, resets the flags, records PANEL and
         * finishes, like the timeout exit but without checking isSos or isInvade.
         */
        @JavascriptInterface
        public void backToPanel() {
            if(LinphoneMiniManager.mLinphoneCore!=null) {
                Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
                if (cCall == null) {
                    if(LinphoneMiniActivity.sleep_handler!=null){
                        LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                        LinphoneMiniActivity.sleep_handler = null;
                    }

                    LinphoneMiniActivity.loc = true;
                    LinphoneMiniActivity.warning = false;
                    LinphoneMiniActivity.host_status = false;
                    Log.i("NOTIFY_FRAG--","End");
                    storeActPrefs("PANEL");
                    finish();
                }
            }else{
                if(LinphoneMiniActivity.sleep_handler!=null){
                    LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
                    LinphoneMiniActivity.sleep_handler = null;
                }

                LinphoneMiniActivity.loc = true;
                LinphoneMiniActivity.warning = false;
                LinphoneMiniActivity.host_status = false;
                Log.i("NOTIFY_FRAG--","End");
                storeActPrefs("PANEL");
                finish();
            }
        }
    }

    /**
     * Deletes the "webviewCache" folder under the cache directory and the app-cache folder under
     * files; each is deleted only if it exists, and only IllegalArgumentException is caught.
     */
    public void clearWebViewCache() {
        try {
            File appCacheDir = new File(getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME);
            Log.e("NOTIFY_CACHE-- ", "appCacheDir path=" + appCacheDir.getAbsolutePath());

            File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
            Log.e("NOTIFY_CACHE-- ", "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());

            // 删除webview 缓存目录
            if(webviewCacheDir.exists()) {
                deleteFile(webviewCacheDir);
            }
            // 删除webview 缓存 缓存目录
            if(appCacheDir.exists()) {
                deleteFile(appCacheDir);
            }
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    /**
     * Takes a File, unlike the inherited Context.deleteFile(String). It deletes depth-first:
     * children are removed before the directory itself, because File.delete fails on a non-empty
     * directory.
     */
    public void deleteFile(File file) {

        Log.i("NOTIFY_CACHE-- ", "delete file path=" + file.getAbsolutePath());
        if(file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            // Removes the directory once it has been emptied; for a plain file this deletes it a
            // second time.
            file.delete();
        } else {
            Log.e("NOTIFY_CACHE-- ", "delete file no exists " + file.getAbsolutePath());
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy so the WebView's resources are freed when the activity goes
        // away.
        destroywebView();
    }

    /**
     * Loading about:blank stops the current page, and clearCache(true) also removes disk-cached
     * files. pauseTimers affects every WebView in the process. Nulling the field makes a second
     * call do nothing.
     */
    public void destroywebView(){
        Log.i("where--","destroywebView");
        if(obj_webView!=null){
            obj_webView.removeAllViews();
            obj_webView.clearHistory();
            obj_webView.clearCache(true);
            obj_webView.loadUrl("about:blank");
            obj_webView.freeMemory();
            obj_webView.pauseTimers();
            obj_webView = null;
        }
    }
}
