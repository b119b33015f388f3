/*
 * Robolectric tests that start recharges through AppSDKTool as Lua does, log in with the QQ
 * button, and check three things: what Lua receives, which requests reach the HTTP server kept by
 * LuaTestSupport, and the player's YSDK balance. Each test starts a fresh game with any kept YSDK
 * login removed. tearDown turns item pay off and empties the player's balance. Private adapter
 * fields are read and set by reflection to reach the pay listener, the last order and the pay
 * timer.
 */
package com.lanvelor.fnsdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tmgp.msls.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppSDKTool;
import org.cocos2dx.lua.LuaTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Recharge and item pay over the YSDK stand-in and the fn server stand-in, as Lua calls
 * them, and the pay rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class YsdkPayTest
{
	/**
	 * Open id of the player logged in by loginQq; it stays null when a test never logs in, and
	 * tearDown then skips the balance reset.
	 */
	private String openId;

	@Before
	public void setUp()
	{
		YSDKApi.logout(); // no kept YSDK record from an earlier test
		LuaTestSupport.startGame();
	}

	@After
	public void tearDown()
	{
		FNConfigYYB.isDaojuPay = false;
		// Takes the whole current balance, which brings it back to 0.
		if (openId != null) YSDKApi.takeBalance(openId, YSDKApi.getBalance(openId));
	}

	private void loginQq()
	{
		AppSDKTool.login();
		// Waits for the login dialog that has the QQ button, clicks the button, then waits until
		// AppSDKTool reports a login.
		assertTrue(LuaTestSupport.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.fn_qq_login) != null;
		}));
		ShadowDialog.getLatestDialog().findViewById(R.id.fn_qq_login).performClick();
		assertTrue(LuaTestSupport.idleUntil(() -> AppSDKTool.isLogin()));
		UserLoginRet record = new UserLoginRet();
		// The open id comes from YSDK's login record, so the balance checks and tearDown address
		// this player.
		YSDKApi.getLoginRecord(record);
		openId = record.open_id;
		// Bridge calls and server requests made during login are cleared, so each test counts only
		// what its recharge caused.
		Cocos2dxLuaJavaBridge.clearCalls();
		LuaTestSupport.server().clearRequests();
	}

	/** The player's own YSDK top-up, outside the game's pay: the balance the server reports. */
	private void topUp(int yuan)
	{
		YSDKApi.setNextPayPaid();
		// The amount is sent as yuan times ten, and the assertion below shows that this credits
		// the given number of yuan: 6 yuan is sent as "60" and the balance then reads 6.
		YSDKApi.recharge("1", String.valueOf(yuan * 10), false, null, "", null);
		LuaTestSupport.idle();
		assertEquals(yuan, YSDKApi.getBalance(openId), 0.001);
	}

	private static List<String> logs()
	{
		return LuaTestSupport.lua(LuaTestSupport.SHOW_LOG);
	}

	private static boolean awaitLog(String log)
	{
		return LuaTestSupport.idleUntil(() -> logs().contains(log));
	}

	private static long requests(String path, String part)
	{
		// Counts recorded requests that start with path and contain part; an empty part matches
		// every request under path.
		return LuaTestSupport.server().requests().stream()
				.filter(r -> r.startsWith(path) && r.contains(part)).count();
	}

	private static FNAdapterYYB adapter() throws Exception
	{
		// SsjjFNSDK's private mAdapter holds the installed adapter; the cast expects the YYB
		// adapter.
		Field f = SsjjFNSDK.class.getDeclaredField("mAdapter");
		f.setAccessible(true);
		return (FNAdapterYYB) f.get(SsjjFNSDK.getInstance());
	}

	private static Field field(String name) throws Exception
	{
		Field f = FNAdapterYYB.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Lets the next recharge through the adapter's 8-second rule. */
	private static void forgetLastPay() throws Exception
	{
		// Setting lastClickPayTime to 0 makes the previous pay look long past.
		field("lastClickPayTime").setLong(adapter(), 0);
	}

	private static AlertDialog awaitAlert(String title)
	{
		assertTrue(LuaTestSupport.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Waits until the newest showing alert has this title, so an earlier alert with a
			// different title does not end the wait.
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowTitle(d)));
		}));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static CharSequence shadowTitle(AlertDialog d)
	{
		return org.robolectric.Shadows.shadowOf(d).getTitle();
	}

	@Test
	public void rechargeBeforeLoginIsRefused()
	{
		AppSDKTool.recharge(6);
		// Without a login, only a tip is shown; the 300 ms wait gives any late request time to
		// arrive before the order count is checked.
		assertTrue(LuaTestSupport.idleUntil(() -> LuaTestSupport.lua(LuaTestSupport.SHOW_TIP).contains("数据错误，请重新登录游戏")));
		LuaTestSupport.idleFor(300);
		assertEquals(0, requests("/api/order", ""));
	}

	@Test
	public void unpaidRechargeEndsInCancel()
	{
		loginQq();
		AppSDKTool.recharge(6);
		assertTrue(awaitLog("订单取消"));
		// An unpaid recharge makes one order request for 6 yuan and one balance query on the fnapi
		// path, and sends no notify on the fnsdk path.
		assertEquals(1, requests("/api/order?", "money=6&"));
		assertEquals(1, requests("/fnapi/", "type=query"));
		assertEquals(0, requests("/fnsdk/", ""));
		LuaTestSupport.idleFor(300);
		assertTrue(LuaTestSupport.lua(LuaTestSupport.ON_RECHARGE).isEmpty());
		assertEquals(0, YSDKApi.getBalance(openId), 0.001);
	}

	@Test
	public void paidRechargeReachesLuaAfterThePayNotify()
	{
		loginQq();
		YSDKApi.setNextPayPaid();
		AppSDKTool.recharge(6);
		assertTrue(LuaTestSupport.idleUntil(() -> !LuaTestSupport.lua(LuaTestSupport.ON_RECHARGE).isEmpty()));
		assertEquals(Collections.singletonList("success"), LuaTestSupport.lua(LuaTestSupport.ON_RECHARGE));
		assertTrue(logs().contains("订单成功"));
		// Exactly one notify is sent, carrying rmbCount=6 and type=normal.
		assertEquals(1, requests("/fnsdk/yyb/notify?", "rmbCount=6&"));
		assertEquals(1, requests("/fnsdk/yyb/notify?", "type=normal"));
		// credited by the pay, taken by the notify
		assertEquals(0, YSDKApi.getBalance(openId), 0.001);
	}

	@Test
	public void enoughBalanceAsksWhetherToPayFromIt() throws Exception
	{
		loginQq();
		topUp(6);
		// A 6 yuan balance covers the 6 yuan recharge, so the adapter asks first; accepting pays
		// from the balance with a type=supply notify, which empties the balance.
		AppSDKTool.recharge(6);
		AlertDialog ask = awaitAlert("温馨提醒");
		assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(ask).getMessage()).contains("充值余额 6 元"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 是
		assertTrue(LuaTestSupport.idleUntil(() -> !LuaTestSupport.lua(LuaTestSupport.ON_RECHARGE).isEmpty()));
		assertEquals(1, requests("/fnsdk/yyb/notify?", "type=supply"));
		assertEquals(0, YSDKApi.getBalance(openId), 0.001);

		// 否: YSDK's recharge instead (unpaid here), the balance stays
		topUp(6);
		// Resets the pay timer so this second recharge is not refused as too frequent.
		forgetLastPay();
		Cocos2dxLuaJavaBridge.clearCalls();
		AppSDKTool.recharge(6);
		ask = awaitAlert("温馨提醒");
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(awaitLog("订单取消"));
		assertTrue(LuaTestSupport.lua(LuaTestSupport.ON_RECHARGE).isEmpty());
		assertEquals(6, YSDKApi.getBalance(openId), 0.001);
	}

	@Test
	public void secondRechargeWithinEightSecondsOnlyToasts()
	{
		loginQq();
		// Two recharges in a row: the second only shows a toast, so one order request and one
		// cancel log appear.
		AppSDKTool.recharge(6);
		AppSDKTool.recharge(6);
		assertEquals("充值操作过于频繁，请稍后...", ShadowToast.getTextOfLatestToast());
		assertTrue(awaitLog("订单取消"));
		LuaTestSupport.idleFor(300);
		assertEquals(1, requests("/api/order?", ""));
		assertEquals(1, Collections.frequency(logs(), "订单取消"));
	}

	@Test
	public void itemPayBuysGoodsThroughYsdk() throws Exception
	{
		// Item pay is turned on here and turned off again in tearDown.
		FNConfigYYB.isDaojuPay = true;
		loginQq();
		YSDKApi.setNextPayPaid();
		AppSDKTool.recharge(6, "item_6", "pay");
		assertTrue(LuaTestSupport.idleUntil(() -> !LuaTestSupport.lua(LuaTestSupport.ON_RECHARGE).isEmpty()));
		assertTrue(logs().contains("订单成功"));
		assertEquals(1, requests("/fnapi/yyb/notify?", "type=buy"));
		// The item notify goes to the fnapi path; its middle number 60 is ten times the 6 yuan,
		// the same unit topUp uses.
		assertEquals(1, requests("/fnapi/yyb/notify?", "payitem=item_6*60*1"));

		forgetLastPay();
		Cocos2dxLuaJavaBridge.clearCalls();
		// After the item purchase, a plain unpaid recharge still ends in cancel and leaves the
		// balance at 0.
		AppSDKTool.recharge(6);
		assertTrue(awaitLog("订单取消"));
		assertTrue(LuaTestSupport.lua(LuaTestSupport.ON_RECHARGE).isEmpty());
		assertEquals(0, YSDKApi.getBalance(openId), 0.001);
	}

	@Test
	public void payCallbackBranches() throws Exception
	{
		loginQq();
		AppSDKTool.recharge(6); // sets up the pay listener; YSDK answers unpaid
		assertTrue(awaitLog("订单取消"));
		// The listener is read from the adapter after one recharge has set it up, so the test can
		// call it directly with chosen PayRet values.
		PayListener listener = (PayListener) field("ysdkNewPayListener").get(adapter());

		// unknown state, nothing saved
		assertTrue(payNotify(listener, 0, PayRet.PAYSTATE_PAYUNKOWN, 0, 0).contains("订单失败：充值失败，未支付"));

		// unknown state with a saveNum: the order is treated as paid
		topUp(6);
		// A saved last order is injected so the unknown-state branch has an order to notify; the
		// notify carries orderId o1 and takes the 6 yuan that was topped up.
		LostOrder order = new LostOrder();
		order.orderId = "o1";
		order.money = "6";
		order.roleId = "0";
		order.serverId = "0";
		order.callbackInfo = "cb";
		field("mLastLostOrders").set(adapter(), order);
		payNotify(listener, 0, PayRet.PAYSTATE_PAYUNKOWN, 0, 60);
		assertTrue(LuaTestSupport.idleUntil(() -> !LuaTestSupport.lua(LuaTestSupport.ON_RECHARGE).isEmpty()));
		assertEquals(1, requests("/fnsdk/yyb/notify?", "orderId=o1&"));
		assertEquals(0, YSDKApi.getBalance(openId), 0.001);

		// flag 4001 is reported as a cancel, and 4002 as a parameter error.
		assertTrue(payNotify(listener, 1, PayRet.PAYSTATE_PAYERROR, 4001, 0).contains("订单取消"));
		assertTrue(payNotify(listener, 1, PayRet.PAYSTATE_PAYERROR, 4002, 0).contains("订单失败：支付参数错误"));

		// the login expired: the pay fails and the player is logged out
		assertTrue(payNotify(listener, 1, PayRet.PAYSTATE_PAYERROR, 3100, 0).contains("订单失败：本地token过期"));
		// An expired token also logs the player out: Lua's onLogout receives success, and
		// AppSDKTool no longer reports a login.
		assertEquals(Collections.singletonList("success"), LuaTestSupport.lua(LuaTestSupport.ON_LOGOUT));
		assertFalse(AppSDKTool.isLogin());
	}

	/** YSDK's pay notify with these values; what Lua's showLog got from it. */
	private static List<String> payNotify(PayListener listener, int ret, int payState, int flag, int saveNum)
	{
		// Cleared first so the returned logs contain only what this notify produced.
		Cocos2dxLuaJavaBridge.clearCalls();
		PayRet r = new PayRet();
		r.ret = ret;
		r.payState = payState;
		r.flag = flag;
		r.realSaveNum = saveNum;
		listener.OnPayNotify(r);
		LuaTestSupport.idle();
		return logs();
	}

	@Test
	public void queryBalanceAnswers() throws Exception
	{
		// The hit counts show the retry rule: a balance of 2, below the 6 yuan asked, is requested
		// again until all 3 tries are used, while ret -1 and a non-JSON reply end after the first
		// request.
		assertEquals("ok 8", query("{\"ret\":0,\"data\":{\"balance\":\"8\"}}", 1));
		assertEquals(1, hits.get());
		assertEquals("failed 1 余额不足", query("{\"ret\":0,\"data\":{\"balance\":\"2\"}}", 3));
		assertEquals(3, hits.get());
		assertEquals("failed -1 参数错误", query("{\"ret\":-1}", 3));
		assertEquals(1, hits.get());
		assertEquals("failed 2 没有data返回", query("{\"ret\":0}", 3));
		// a reply that is no JSON at all counts as a network failure
		assertTrue(query("<html>busy</html>", 3).startsWith("failed 3 网络异常"));
		assertEquals(1, hits.get());
	}

	/**
	 * Number of requests the per-call server received; each query call resets it.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	/** queryBalanceByUrl for 6 yuan against a server that always gives this reply. */
	private String query(String reply, int retryCount) throws Exception
	{
		// Port 0 lets the system pick a free loopback port, which is read back to build the URL.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		hits.set(0);
		http.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		http.start();
		// A one-slot array lets the anonymous listener store the result it receives.
		String[] result = new String[1];
		try
		{
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/fnapi/yyb/notify";
			// 6 is the amount the reported balance must cover: a balance of 8 succeeds and a
			// balance of 2 fails.
			FNAdapterYYB.queryBalanceByUrl(RuntimeEnvironment.getApplication(), retryCount, 10, url, 6,
					new SsjjFNParameters(), new FNAdapterYYB.QueryBalanceListener()
					{
						@Override
						public void onSucceed(String balance)
						{
							result[0] = "ok " + balance;
						}

						@Override
						public void onFailed(int state, String msg)
						{
							result[0] = "failed " + state + " " + msg;
						}
					});
			assertTrue(LuaTestSupport.idleUntil(() -> result[0] != null));
		} finally
		{
			// The server stops in finally, so a failed wait does not leave the port open.
			http.stop(0);
		}
		return result[0];
	}
}
