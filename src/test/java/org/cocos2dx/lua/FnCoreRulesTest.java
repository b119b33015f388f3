/*
 * Robolectric tests of two rules in the fn SDK core as reached through AppSDKTool: how
 * updateUserInfo derives a uid from an account and logs the login, and how a failed or cancelled
 * payment is reported. Both read back the messages Lua's show-log callback received, filtered by
 * logsStartingWith, and the first also inspects the requests FNServer recorded.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.LuaTestSupport.ON_RECHARGE;
import static org.cocos2dx.lua.LuaTestSupport.SHOW_LOG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvelor.fnsdk.server.FNServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the fn SDK core's calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class FnCoreRulesTest
{
	/**
	 * Keeps the show-log messages that start with the prefix, in the order Lua received them.
	 */
	static List<String> logsStartingWith(String prefix)
	{
		List<String> got = new ArrayList<String>();
		for (String log : LuaTestSupport.lua(SHOW_LOG)) if (log.startsWith(prefix)) got.add(log);
		return got;
	}

	@Test
	public void updateUserInfoKeepsThePartAfterTheLastUnderscoreAndLogsTheLoginOnce()
	{
		FNServer server = LuaTestSupport.server();
		LuaTestSupport.startGame();

		// The accounts cover empty, null, several underscores, none, a trailing underscore and
		// nothing but underscores.
		for (String account : new String[] {"", null, "yyb_abc_123", "abc", "abc_", "___"})
		{
			AppSDKTool.updateUserInfo(account, "n");
		}
		LuaTestSupport.idleFor(500);

		// Worked cases: "yyb_abc_123" gives 123, "abc_" gives abc, and "___" stays whole, so a
		// trailing underscore never leaves an empty uid.
		assertEquals(Arrays.asList(
				"updateUserInfo uid:  , userName: n",
				"updateUserInfo uid: null , userName: n",
				"updateUserInfo uid: 123 , userName: n",
				"updateUserInfo uid: abc , userName: n",
				"updateUserInfo uid: abc , userName: n",
				"updateUserInfo uid: ___ , userName: n"), logsStartingWith("updateUserInfo"));
		// "" and "null" are no uid; the first real one gives the single login log
		assertEquals(Arrays.asList("[send log] sdk login, uid: 123"), logsStartingWith("[send log]"));
		List<String> logins = new ArrayList<String>();
		// On the server side there is likewise one login log request, carrying uid 123, even
		// though later accounts also gave uids.
		for (String r : server.requests()) if (r.startsWith("/api/log?uid=") && r.contains("&type=login&")) logins.add(r);
		assertEquals(1, logins.size());
		assertTrue(logins.get(0), logins.get(0).startsWith("/api/log?uid=123&type=login&"));
	}

	@Test
	public void payResultListenerHearsFailureAndCancelAsNonZero()
	{
		// the fn server refuses an order of 0 yuan: failed
		LuaTestSupport.server();
		LuaTestSupport.startGame();
		AppSDKTool.updateUserInfo("yyb_10001", "n");
		// A zero amount runs the failure path through the server's refusal of the order.
		AppSDKTool.recharge(0);
		assertTrue(LuaTestSupport.idleUntil(() -> !logsStartingWith("recharge result msg: ").isEmpty()));
		assertEquals(Arrays.asList("recharge result msg: 支付失败: 下单失败！\n下单失败 -1 参数错误"),
				logsStartingWith("recharge result msg: "));

		// an order the player does not pay for in YSDK: cancelled
		LuaTestSupport.startGame();
		AppSDKTool.updateUserInfo("yyb_10001", "n");
		AppSDKTool.recharge(6);
		assertTrue(LuaTestSupport.idleUntil(() -> !logsStartingWith("recharge result msg: ").isEmpty()));
		assertEquals(Arrays.asList("recharge result msg: 支付取消"), logsStartingWith("recharge result msg: "));
		assertEquals(Arrays.asList("订单取消"), logsStartingWith("订单"));

		LuaTestSupport.idleFor(300);
		// Neither the failure nor the cancel reaches Lua's recharge callback, even after extra
		// idling.
		assertTrue(LuaTestSupport.lua(ON_RECHARGE).isEmpty());
	}
}
