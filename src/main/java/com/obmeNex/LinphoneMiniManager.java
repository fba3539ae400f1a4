/*
 * Builds one SIP core for the stored account, starts it, and drives it from a timer thread every
 * 20 ms. On each tick the core processes its events, and the one-shot answer and end flags are
 * read and reset. Registration states become the codes "3", "4" and "5", and call states become
 * "1", "3", "2" and "0". Before each code is handed on, "ACT" is re-read from PREF_DATA, so the
 * code goes to whichever screen is in front at that moment. An empty or unknown ACT drops the
 * code. The core and proxy are also stored in LinphoneMiniActivity's statics.
 */
package com.obmeNex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * Builds the SIP core for the account the screens load (LinphoneMiniActivity.acnt, domain,
 * password) and keeps it going on a timer. It joins the core to the screen in front, the one named
 * by "ACT": registration goes to its setRegis, call states to its getCall (or to the secHandler of
 * the web and camera screens), and the answer and end requests that the screens leave in
 * LinphoneMiniActivity.answer_state and end_state are carried out on the core. The security screen
 * listens to the core itself.
 */
public class LinphoneMiniManager extends CoreListenerStub {
    /**
     * Holds the core that the newest manager built. The video fragments pass their view to it, so
     * it is null until a manager has been constructed.
     */
    public static Core mLinphoneCore;
    public static boolean isSos = false;
    public static boolean isInvade = false;
    /**
     * This is static so that a new manager can cancel the scheduler of the previous one, which
     * keeps at most one timer iterating.
     */
    private static Timer mTimer;
    private final Context mContext;

    public LinphoneMiniManager(Context c) {
        mContext = c;
        Factory factory = Factory.instance();
        factory.setDebugMode(true, "Linphone Mini");
        Core core = factory.createCore(null, null, c);
        // The listener is added before start() so that no early registration or call callback is
        // missed.
        core.addListener(this);

        String domain = LinphoneMiniActivity.domain;
        // Credentials are given by username, password and domain, with no user id, ha1 or realm.
        LinphoneMiniActivity.authInfo = factory.createAuthInfo(LinphoneMiniActivity.acnt, null,
                LinphoneMiniActivity.password, null, null, domain);
        core.addAuthInfo(LinphoneMiniActivity.authInfo);
        ProxyConfig proxyConfig = core.createProxyConfig();
        proxyConfig.setIdentityAddress(factory.createAddress("sip:" + LinphoneMiniActivity.acnt + "@" + domain));
        proxyConfig.setServerAddr("sip:" + domain);
        proxyConfig.enableRegister(true);
        core.addProxyConfig(proxyConfig);
        core.setDefaultProxyConfig(proxyConfig);

        LinphoneMiniActivity.proxyConfig = proxyConfig;
        LinphoneMiniActivity.lc = core;
        mLinphoneCore = core;
        // The core starts only after the auth info and default proxy are in place, so the first
        // registration already uses them.
        core.start();

        // Only the newest manager drives the core; an earlier one's timer is stopped.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A delay of 0 and a period of 20 ms mean the first iterate runs at once and later ones
        // run about fifty times a second on this timer's thread, not the main thread.
        mTimer = new Timer("LinphoneMini scheduler");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                iterate(core);
            }
        }, 0, 20);
    }

    /**
     * Each flag is reset to "0" before the current call is checked. A request made while no call
     * exists is therefore dropped, not kept for a later call.
     */
    private void iterate(Core core) {
        core.iterate();
        Call call = core.getCurrentCall();
        if (LinphoneMiniActivity.answer_state.equals("1")) {
            LinphoneMiniActivity.answer_state = "0";
            if (call != null) {
                // The params are derived from the call and then video is enabled, so every
                // answered call carries video.
                CallParams params = core.createCallParams(call);
                params.enableVideo(true);
                call.acceptWithParams(params);
            }
        }
        // End is checked after answer. If both flags are "1" in the same tick, the call is
        // accepted and then terminated at once.
        if (LinphoneMiniActivity.end_state.equals("1")) {
            LinphoneMiniActivity.end_state = "0";
            if (call != null) {
                call.terminate();
            }
        }
    }

    @Override
    public void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String message) {
        if (state == RegistrationState.Progress) {
            setRegis("3");
        } else if (state == RegistrationState.Failed) {
            setRegis("4");
        } else if (state == RegistrationState.Ok) {
            setRegis("5");
        }
    }

    @Override
    public void onCallStateChanged(Core lc, Call call, Call.State state, String message) {
        if (state == Call.State.IncomingReceived) {
            // The caller is stored before the screen is notified, because the incoming-call card
            // reads LinphoneMiniActivity.address when it is built.
            LinphoneMiniActivity.address = call.getRemoteAddress();
            getCall("1");
        } else if (state == Call.State.OutgoingInit) {
            getCall("3");
        } else if (state == Call.State.StreamsRunning) {
            getCall("2");
        } else if (state == Call.State.End || state == Call.State.Released) {
            getCall("0");
            // SERV_INTENT names the broadcast action to notify. If it is empty, no broadcast is
            // sent.
            String recv = mContext.getSharedPreferences("PREF_DATA", 0).getString("SERV_INTENT", "");
            if (!recv.equals("")) {
                mContext.sendBroadcast(new Intent(recv).putExtra("COMMAND", "CALL_END"));
            }
        }
    }

    /**
     * The BLACK screen gets no registration code here, unlike in getCall.
     */
    private void setRegis(String rst) {
        PhoneInfo.restoreActPrefs();
        switch (PhoneInfo.act) {
            case "PANEL":
                LinphoneMiniActivity.instance.setRegis(rst);
                break;
            case MainActivity.MAIN_RECV:
                MainActivity.main_ins.setRegis(rst);
                break;
            case "WEB":
                WebActivity.web_ins.setRegis(rst);
                break;
            case CamActivity.CAM_RECV:
                CamActivity.cam_ins.setRegis(rst);
                break;
            default:
                break;
        }
    }

    private void getCall(String cst) {
        PhoneInfo.restoreActPrefs();
        switch (PhoneInfo.act) {
            case "PANEL":
                LinphoneMiniActivity.instance.getCall(cst);
                break;
            case MainActivity.MAIN_RECV:
                MainActivity.main_ins.getCall(cst);
                break;
            case "BLACK":
                BlackActivity.black_ins.getCall(cst);
                break;
            case "WEB":
                // The web and camera screens get the code as a handler message rather than a
                // direct call.
                toHandler(WebActivity.web_ins.secHandler, cst);
                break;
            case CamActivity.CAM_RECV:
                toHandler(CamActivity.cam_ins.secHandler, cst);
                break;
            default:
                break;
        }
    }

    /** The web and camera screens take "1", "2" and "0" as secHandler messages of that number. */
    private static void toHandler(Handler handler, String cst) {
        // "3" is skipped, so only the numeric codes these handlers take are sent. For example, "2"
        // goes out as what = 2.
        if (!cst.equals("3")) {
            handler.sendEmptyMessage(Integer.parseInt(cst));
        }
    }
}
