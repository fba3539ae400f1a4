// Stand-in for the door board's callback (a device, not served): door contact events.
package com.brirolor.board.callback;

public interface OnDoorBellCallBack {
    void onTrigger();

    void onRecover();

    void onStatus(int status);
}
