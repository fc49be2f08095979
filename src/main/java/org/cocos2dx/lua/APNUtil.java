/*
 * Tells whether the default display reports a cutout; below Android 10 (API 29) it answers false
 * without asking the display.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

public class APNUtil {
	// 屏幕是否有刘海(挖孔)
	public static boolean hasNotchScreen(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getCutout() != null;
	}
}
