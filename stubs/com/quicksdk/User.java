// Stand-in for the QuickSDK sign-in and billing service (see QuickSDK.java).
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import java.util.UUID;

public class User {
	private static final User INSTANCE = new User();

	public static User getInstance() {
		return INSTANCE;
	}

	// signs in a stand-in user with a fresh token
	public void login(Activity activity) {
		UserInfo user = new UserInfo("quickuser", UUID.randomUUID().toString(), "quick");
		Log.i("QuickSDK", "login " + user.getUID());
		QuickSDK.getInstance().getLoginNotifier().onSuccess(user);
	}

	public void logout(Activity activity) {
		Log.i("QuickSDK", "logout");
		QuickSDK.getInstance().getLogoutNotifier().onSuccess();
	}

	public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreateRole) {
		Log.i("QuickSDK", "role created=" + isCreateRole + " " + roleInfo);
	}
}
