package com.obmeNex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Run every second with "C" (check) by the intercom and black screens: it keeps
 * LinphoneMiniActivity.warning true while an alarm latched by the panel ("SecAlarm" or "SosAlarm"
 * is "on" in PREF_DATA) is ringing and false otherwise; the screens give way to the panel on it.
 */
public class WarnTask extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... params) {
        Context ctx = LinphoneMiniActivity.getCtx();
        if (params[0].equals("C") && ctx != null) {
            SharedPreferences settings = ctx.getSharedPreferences("PREF_DATA", 0);
            LinphoneMiniActivity.warning = settings.getString("SecAlarm", "").equals("on") || settings.getString("SosAlarm", "").equals("on");
        }
        return null;
    }
}
