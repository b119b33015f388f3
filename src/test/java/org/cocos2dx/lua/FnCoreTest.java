package org.cocos2dx.lua;

import static org.cocos2dx.lua.LuaTestSupport.INIT_FINISHED;
import static org.cocos2dx.lua.LuaTestSupport.ON_QUIT;
import static org.cocos2dx.lua.LuaTestSupport.SHOW_LOG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvelor.fnsdk.platform.FNConfig;
import com.lanvelor.fnsdk.server.FNServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The fn SDK core's calls, each through AppSDKTool as Lua makes it. */
@RunWith(RobolectricTestRunner.class)
public class FnCoreTest
{
	/** Starts the game as Lua does, without waiting for the platform's end. */
	static AppActivity launch()
	{
		// Unlike startGame, this neither clears the server's requests nor waits for init-finished,
		// so a version dialog can hold the start.
		LuaTestSupport.reset();
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		LuaTestSupport.registerCallbacks(1);
		AppSDKTool.initPlatformSDK();
		return activity;
	}

	/** The showing AlertDialog whose title or message is text, or null. */
	static AlertDialog dialog(String text)
	{
		// Only the latest dialog is examined; an older one that is still showing is not found.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing()) return null;
		// String.valueOf turns a null title or message into "null", so the comparison never
		// throws.
		String title = String.valueOf(shadowOf(d).getTitle());
		String message = String.valueOf(shadowOf(d).getMessage());
		return title.equals(text) || message.equals(text) ? d : null;
	}

	static List<String> requests(FNServer server, String prefix)
	{
		List<String> got = new ArrayList<String>();
		for (String r : server.requests()) if (r.startsWith(prefix)) got.add(r);
		return got;
	}

	/** The fn server's log requests of that type, as "key=value&..." without the path. */
	static List<String> logs(FNServer server, String type)
	{
		List<String> got = new ArrayList<String>();
		// substring(9) drops the 9 characters of "/api/log?", leaving "uid=...&type=...&...".
		for (String r : requests(server, "/api/log?")) if (r.contains("&type=" + type + "&")) got.add(r.substring(9));
		return got;
	}

	@Test
	public void versionCheckAtStart()
	{
		FNServer server = LuaTestSupport.server();
		try
		{
			// the server's newest is the app's own versionCode 1: the game starts
			server.clearRequests();
			launch();
			assertTrue(LuaTestSupport.idleUntil(() -> LuaTestSupport.calls().contains(INIT_FINISHED)));
			// The version check sends the app's versionCode as the last query parameter.
			assertTrue(requests(server, "/api/version?").get(0).endsWith("&versionCode=1"));

			// newer, not forced: the update dialog; its cancel still starts the game
			server.setVersion(2, false);
			launch();
			assertTrue(LuaTestSupport.idleUntil(() -> dialog("发现新版本") != null));
			// While the dialog is showing, the game must not have started.
			assertFalse(LuaTestSupport.calls().contains(INIT_FINISHED));
			dialog("发现新版本").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertTrue(LuaTestSupport.idleUntil(() -> LuaTestSupport.calls().contains(INIT_FINISHED)));

			// newer and forced: cancel quits (Lua's quit callback) and the game never starts
			server.setVersion(3, true);
			launch();
			assertTrue(LuaTestSupport.idleUntil(() -> dialog("发现新版本") != null));
			dialog("发现新版本").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertTrue(LuaTestSupport.idleUntil(() -> !LuaTestSupport.lua(ON_QUIT).isEmpty()));
			LuaTestSupport.idleFor(200);
			assertEquals(Collections.singletonList("success"), LuaTestSupport.lua(ON_QUIT));
			assertFalse(LuaTestSupport.calls().contains(INIT_FINISHED));

			// no server reachable: the check fails and the game still starts
			FNConfig.fn_serverUrl = "";
			launch();
			assertTrue(LuaTestSupport.idleUntil(() -> LuaTestSupport.calls().contains(INIT_FINISHED)));
		} finally
		{
			// Restoring version 1 and the server URL gives later tests the default server again.
			server.setVersion(1, false);
			LuaTestSupport.server();
		}
	}

	@Test
	public void roleAndServerInfoGoWithThePlatformLogs()
	{
		FNServer server = LuaTestSupport.server();
		LuaTestSupport.startGame();
		AppSDKTool.setServerID(12, "一区");
		AppSDKTool.updateRoleInfo("勇者", 777);
		AppSDKTool.updateRoleLevel(30);

		// no uid yet: nothing is sent
		AppSDKTool.sendLogToPlatform(2);
		LuaTestSupport.idleFor(300);
		assertTrue(logs(server, "select_server").isEmpty());

		AppSDKTool.updateUserInfo("yyb_10001", "玩家");
		for (int type : new int[] {2, 3, 4, 5, 6}) AppSDKTool.sendLogToPlatform(type);
		// The test waits for exactly three server logs: select_server, create_role and role_level.
		assertTrue(LuaTestSupport.idleUntil(() -> logs(server, "select_server").size() + logs(server, "create_role").size()
				+ logs(server, "role_level").size() == 3));
		LuaTestSupport.idleFor(300);

		// The uid in each log is the account's part after the last underscore, so "yyb_10001"
		// gives 10001.
		assertTrue(logs(server, "select_server").get(0).startsWith("uid=10001&roleLevel=30&userName=玩家&serverId=12&"));
		assertTrue(logs(server, "create_role").get(0).startsWith("uid=10001&roleName=勇者&serverId=12&"));
		assertTrue(logs(server, "role_level").get(0).startsWith("uid=10001&roleLevel=30&serverId=12&"));
		// type 4 only keeps the server id in the adapter; 6 is outside 1 to 5: app_open, login and the three
		assertEquals(5, requests(server, "/api/log?").size());

		List<String> sent = new ArrayList<String>();
		for (String log : LuaTestSupport.lua(SHOW_LOG)) if (log.startsWith("[send log]")) sent.add(log);
		// The local "[send log]" lines include type 4's start-game entry, even though type 4 sends
		// no request.
		assertEquals(Arrays.asList(
				"[send log] sdk login, uid: 10001",
				"[send log] select server, username: 玩家,  serverID: 12",
				"[send log] create role, rolename: 勇者,  serverID: 12",
				"[send log] start game, rolename: 勇者,  serverID: 12,  level: 30",
				"[send log] level up, rolename: 勇者,  serverID: 12,  level: 30"), sent);
	}

	@Test
	public void quitAsksFirst()
	{
		LuaTestSupport.startGame();

		AppSDKTool.quitGame();
		LuaTestSupport.idleUntil(() -> dialog("确定退出吗？") != null);
		dialog("确定退出吗？").getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 取消
		LuaTestSupport.idleFor(200);
		// Cancelling only closes the dialog; no quit callback fires.
		assertTrue(LuaTestSupport.lua(ON_QUIT).isEmpty());

		AppSDKTool.quitGame();
		LuaTestSupport.idleUntil(() -> dialog("确定退出吗？") != null);
		AlertDialog quit = dialog("确定退出吗？");
		assertEquals("退出", quit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(LuaTestSupport.idleUntil(() -> !LuaTestSupport.lua(ON_QUIT).isEmpty()));
		assertEquals(Collections.singletonList("success"), LuaTestSupport.lua(ON_QUIT));
	}
}
