// Stand-in for the QuickSDK sign-in and billing service (see QuickSDK.java).
package com.quicksdk.entity;

public class UserInfo {
	private final String uid;
	private final String token;
	private final String channelToken;

	public UserInfo(String uid, String token, String channelToken) {
		this.uid = uid;
		this.token = token;
		this.channelToken = channelToken;
	}

	public String getUID() {
		return uid;
	}

	public String getToken() {
		return token;
	}

	public String getChannelToken() {
		return channelToken;
	}
}
