// Stand-in for the cocos2d-x engine's Java-to-Lua call: there is no Lua VM here,
// so each call is logged (function and message) under the tag "Lua".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i("Lua", luaFunctionName + " " + value);
		// Fixed 0; cocos2d-x returns the Lua function's result.
		return 0;
	}
}
