/*
 * Stand-in for the Cocos2d-x engine's Lua-Java bridge (the engine is not rebuilt here).
 * It records and prints each call that would reach Lua or the engine's native side, so a run
 * or a test sees what Lua received.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge
{
	private static final List<String> sCalls = new ArrayList<String>();

	// Lua: the function registered under luaFunctionId is called with value
	public static int callLuaFunctionWithString(int luaFunctionId, String value)
	{
		// Always returns 0 without calling Lua, unlike the engine's native method.
		record("lua " + luaFunctionId + " " + value);
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId)
	{
		record("release " + luaFunctionId);
		return 0;
	}

	// called by the engine's native stand-in (stubs/jni/cocos2dlua.c)
	public static void onNativeCall(String name, String arg)
	{
		record("native " + name + " " + arg);
	}

	private static synchronized void record(String call)
	{
		System.out.println("[lua] " + call);
		sCalls.add(call);
	}

	public static synchronized List<String> getCalls()
	{
		return new ArrayList<String>(sCalls);
	}

	public static synchronized void clearCalls()
	{
		sCalls.clear();
	}
}
