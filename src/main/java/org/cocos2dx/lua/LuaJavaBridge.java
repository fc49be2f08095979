/*
 * Hands every platform message to Lua as a single string, with fields joined by "|", as in
 * "onBattery|20".
 */
package org.cocos2dx.lua;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class LuaJavaBridge {
	// Lua侧接收平台消息的全局函数
	private static final String LUA_FUNC = "onPlatformFunc";

	public static void pushPlatformFunc(String msg) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(LUA_FUNC, msg);
	}
}
