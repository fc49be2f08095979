// Stand-in for the QuickSDK sign-in and billing service (see QuickSDK.java).
// It supports no extended function.
package com.quicksdk;

import android.app.Activity;

public class Extend {
	private static final Extend INSTANCE = new Extend();

	public static Extend getInstance() {
		return INSTANCE;
	}

	public boolean isFunctionSupported(int functionType) {
		return false;
	}

	public void callFunction(Activity activity, int functionType) {}
}
