// Stand-in for the board's GPIO control (a device, not served): it records and logs the last
// command, a 20-byte block of a name and, at index 16, the value.
package com.a64.a64board;

import android.util.Log;

import java.util.Arrays;

public class MainFun {
    public static byte[] lastCommand;

    public void GpioControl(byte[] command) {
        lastCommand = command.clone();
        Log.i("MainFun", "GpioControl " + Arrays.toString(command));
    }
}
