// Stand-in for the QuickSDK sign-in and billing service (see QuickSDK.java).
package com.quicksdk.notifier;

public interface PayNotifier {
	void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams);

	void onFailed(String cpOrderID, String msg, String code);

	void onCancel(String cpOrderID);
}
