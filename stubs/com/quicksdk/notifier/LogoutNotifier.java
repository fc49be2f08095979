// Stand-in for the QuickSDK sign-in and billing service (see QuickSDK.java).
package com.quicksdk.notifier;

public interface LogoutNotifier {
	void onSuccess();

	void onFailed(String msg, String code);
}
