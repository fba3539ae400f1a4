/*
 * Switches a siren by passing one of two fixed byte buffers to MainFun.GpioControl; init must run
 * before setSirenStatus, since mf stays null until then.
 */
package com.brirolor.unittest;

import com.a64.a64board.MainFun;

public class Siren
{
    private MainFun mf;
    private byte[] siren_open = {115, 105, 114, 101, 110, 99, 116, 114, 108, 0,
            0, 0, 0, 0, 0, 0, 49, 0, 0, 0};
    private byte[] siren_close = {115, 105, 114, 101, 110, 99, 116, 114, 108, 0,
            0, 0, 0, 0, 0, 0, 48, 0, 0, 0};

    public void init()
    {
        mf = new MainFun();
    }

    public void setSirenStatus(boolean isOpen)
    {
        if(isOpen)
            mf.GpioControl(siren_open);
        else
            mf.GpioControl(siren_close);
    }

}
