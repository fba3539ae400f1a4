/*
 * Runs as a started Android service that listens for broadcasts and, while
 * LinphoneMiniActivity.isSetOn holds, tracks eight inputs named ExtAlarm1 to ExtAlarm8. Each
 * matching broadcast updates one slot and counts the slots now at 0. When that count is positive,
 * it sends a SET_ERR command to the action stored under SERV_INTENT in PREF_DATA. The first
 * onStartCommand records the static instance and registers the receiver, later starts return
 * early, and onDestroy clears the instance and unregisters.
 */
package com.obmeNex.tool;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.obmeNex.LinphoneMiniActivity;

public class RelayService extends Service
{
	public static final String RELAY_RECV = "RELAY";
	private static RelayService sInstance;
	/**
	 * One slot per input, all starting at 0, so every input that has not yet reported counts
	 * toward cks.
	 */
	private int[] alarm_state = new int[8];

	public static boolean isReady()
	{
		return sInstance != null;
	}

	public static RelayService getInstance()
	{
		return sInstance;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		// Keeps the receiver from being registered twice, since Android calls onStartCommand on
		// every startService.
		if (sInstance != null)
		{
			return START_STICKY;
		}
		sInstance = this;
		for (int i = 0; i < 8; i++)
		{
		}

		IntentFilter filter = new IntentFilter(RELAY_RECV);
		filter.addAction("android.intent.action.ExtInput");
		registerReceiver(mUsbReceiver, filter);

		return START_STICKY;
	}
	private void sendMsg(String s, String command, String temp)
	{
		Intent intent = new Intent(s);

		intent.putExtra(command, temp);

		sendBroadcast(intent);
	}

	private void stateDia(int cks)
	{
		if(cks > 0)
		{
			String recv = restorePrefs("SERV_INTENT");
			if (recv != null)
			{
				Log.i("SERV_RECV--","** "+recv);
				sendMsg(recv,"COMMAND","SET_ERR");
			}else{
				Log.i("RECV--","EMP");
			}
		}

	}

	@Override
	public void onDestroy()
	{

		sInstance = null;
		unregisterReceiver(mUsbReceiver);

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String command = intent.getStringExtra("COMMAND");

			String name = intent.getStringExtra("name");
			int state = intent.getIntExtra("state",0);
			if (name != null)
			{
				if(LinphoneMiniActivity.isSetOn)
				{
					// count the alarm inputs currently in state 0
					int cks = 0;
					Log.d("TAG", "onReceive: "+name+","+state);
					for (int i = 0; i < 8; i++)
					{
						// Example: name ExtAlarm3 with state 1 sets slot 2 to 1, leaving cks at 7
						// if the others are still 0.
						if (name.equals("ExtAlarm" + (i + 1)))
						{
							alarm_state[i] = state;
							if (alarm_state[i] == 0)
							{
								cks++;
							}

						} else {
							if (alarm_state[i] == 0)
							{
								cks++;
							}

						}
					}
					if(LinphoneMiniActivity.isSetOn)
						stateDia(cks);
				}
			}

			if (command != null)
			{
				if (command.length() > 0)
				{

				}
			}
		}
	};
	private void storePrefs(String key, String value)
	{
		SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
		settings.edit().putString(key, value).commit();
	}

	private String restorePrefs(String key)
	{
		String tmp_pref = null;
		SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
		// Empty and missing values both yield null, so callers only need a null check.
		if (!settings.getString(key, "").equals(""))
			tmp_pref = settings.getString(key, "");

		return tmp_pref;
	}
}
