/*
 * Hosts the game and passes each lifecycle step, permission result and back press straight on to
 * PlatformSDK, after publishing itself in the static instance during onCreate. Two broadcast
 * receivers turn battery and connectivity changes into "name|value" messages that LuaJavaBridge
 * hands to Lua. They are registered only when monitorBatteryState or monitorNetworkState is
 * called, and onDestroy unregisters both before PlatformSDK.onDestroy and the superclass run.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;

public class AppActivity extends Activity {
	/**
	 * Set in onCreate and never cleared here, so it keeps pointing at the last created activity,
	 * even after that activity is destroyed.
	 */
	public static AppActivity instance;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The percentage is level * 100 / scale in integer arithmetic, so level 40 and scale
			// 200 give 4000 / 200 = "onBattery|20". A missing level counts as 0 and a missing
			// scale as 100.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			LuaJavaBridge.pushPlatformFunc("onBattery" + "|" + level * 100 / scale);
		}
	};

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This reads the activity's connectivity service, not the one on the context argument.
			// If there is no active network or it is not connected, the message is
			// "onNetwork|none"; otherwise it carries the type name, such as "onNetwork|WIFI".
			NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			LuaJavaBridge.pushPlatformFunc("onNetwork" + "|"
					+ (info != null && info.isConnected() ? info.getTypeName() : "none"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is published before PlatformSDK.init and then initSDK run, in that order.
		instance = this;
		PlatformSDK.init(this);
		PlatformSDK.initSDK(this);
	}

	public void monitorBatteryState() {
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public void monitorNetworkState() {
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onStart() {
		super.onStart();
		PlatformSDK.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PlatformSDK.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PlatformSDK.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PlatformSDK.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PlatformSDK.onStop();
	}

	@Override
	protected void onDestroy() {
		// Both receivers are removed before PlatformSDK and the superclass tear down.
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(networkReceiver);
		PlatformSDK.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PlatformSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		// The superclass is not called, so the back key never finishes the activity by itself. The
		// tests expect PlatformSDK to ask with an exit dialog first.
		PlatformSDK.onBackPressed();
	}
}
