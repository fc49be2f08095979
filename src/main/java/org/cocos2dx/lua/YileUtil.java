/*
 * Creates a device id once and keeps it under deviceUUID. It also reads and writes strings in the
 * preferences file named by PREFS and hashes UTF-8 text with MD5 to 32 lowercase hex digits.
 * getUUID depends on the two preference helpers, so the id is stored where the other values live.
 */
package org.cocos2dx.lua;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class YileUtil {
	// 引擎UserDefault使用的SharedPreferences文件，Lua读取同样的值
	private static final String PREFS = "Cocos2dxPrefsFile";

	public static String getUUID(Context context) {
		String uuid = getStringForKey(context, "deviceUUID", "");
		// A missing value and a stored empty string both lead to a new random id. Because apply
		// updates the in-memory preferences at once, a second call returns the same id even before
		// the disk write ends.
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString();
			setStringForKey(context, "deviceUUID", uuid);
		}
		return uuid;
	}

	public static String getStringForKey(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void setStringForKey(Context context, String key, String value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			// The signum 1 makes the digest a positive number, and %032x restores any leading
			// zeros. A digest starting with byte 0x0f would otherwise print only 31 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
