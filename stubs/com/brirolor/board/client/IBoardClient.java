// Stand-in for the door board's client interface (a device, not served).
package com.brirolor.board.client;

import com.brirolor.board.callback.OnDoorBellCallBack;

public interface IBoardClient {
    void init();

    void deInit();

    void startLoop();

    void setOnDoorBellCallBack(OnDoorBellCallBack callBack);
}
