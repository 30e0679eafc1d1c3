/*
 * Stand-in for the Cocos2d-x engine's Lua bridge: there is no Lua runtime here, so a call to a Lua
 * global function is logged with its name and value.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	private static final String TAG = "Cocos2dxLuaJavaBridge";

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i(TAG, luaFunctionName + "(" + value + ")");
		// Always 0 here, unlike Cocos2d-x, whose native call returns the Lua function's result.
		return 0;
	}
}
