package com.obmeNex;

import android.content.SharedPreferences;

/**
 * The screen in front, as the screens record it under "ACT" in PREF_DATA.
 */
public class PhoneInfo {
    public static String act = "";

    public static void restoreActPrefs() {
        SharedPreferences settings = LinphoneMiniActivity.getCtx().getSharedPreferences("PREF_DATA", 0);
        act = settings.getString("ACT", "");
    }
}
