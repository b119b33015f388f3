package org.cocos2dx.lua;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): the fn server stand-in on this machine, the config pointed at it,
 * AppActivity set up under Robolectric, Lua's initPlatformSDK, then what Lua received.
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		System.out.println("fn server stand-in at " + LuaTestSupport.server().baseUrl());
		LuaTestSupport.startGame();
		// Lets the asynchronous start-up steps reach Lua before what it received is printed.
		LuaTestSupport.idleFor(500);
		System.out.println("== What Lua received:");
		for (String call : LuaTestSupport.calls())
		{
			System.out.println("  " + call);
		}
	}
}
