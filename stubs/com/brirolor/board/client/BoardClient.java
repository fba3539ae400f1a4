// Stand-in for the door board's client (a device, not served): it keeps the callback the panel
// sets, so that a test plays the door contact through it; init, deInit and startLoop only log.
package com.brirolor.board.client;

import android.util.Log;

import com.brirolor.board.callback.OnDoorBellCallBack;

public class BoardClient implements IBoardClient {
    private static final BoardClient INSTANCE = new BoardClient();
    private OnDoorBellCallBack callBack;

    public static BoardClient getInstance() {
        return INSTANCE;
    }

    public void init() {
        Log.i("BoardClient", "init");
    }

    public void deInit() {
        Log.i("BoardClient", "deInit");
    }

    public void startLoop() {
        Log.i("BoardClient", "startLoop");
    }

    public void setOnDoorBellCallBack(OnDoorBellCallBack callBack) {
        this.callBack = callBack;
    }

    public OnDoorBellCallBack getOnDoorBellCallBack() {
        return callBack;
    }
}
