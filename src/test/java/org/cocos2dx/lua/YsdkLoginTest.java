package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.tencent.tmgp.msls.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;

/**
 * Login, guest login, logout and switch user over the YSDK stand-in, as Lua calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class YsdkLoginTest
{
	@Before
	public void setUp()
	{
		YSDKApi.logout(); // no kept YSDK record from an earlier test
		LuaTestSupport.startGame();
	}

	/** The select-login dialog, once it shows (a new one, not one already seen). */
	static Dialog selectDialog(Dialog seen)
	{
		// Passing null accepts any dialog. Otherwise the wait needs a different instance from seen
		// that is showing and has the QQ button, which tells the select dialog apart from other
		// dialogs.
		assertTrue(LuaTestSupport.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d != seen && d.isShowing() && d.findViewById(R.id.fn_qq_login) != null;
		}));
		return ShadowDialog.getLatestDialog();
	}

	static UserLoginRet ysdkRecord()
	{
		UserLoginRet ret = new UserLoginRet();
		// getLoginRecord fills the passed object; a record with an empty open_id means no login is
		// kept.
		YSDKApi.getLoginRecord(ret);
		return ret;
	}

	private static List<String> logs()
	{
		return LuaTestSupport.lua(LuaTestSupport.SHOW_LOG);
	}

	private static void click(Dialog d, int id)
	{
		d.findViewById(id).performClick();
	}

	private static void awaitLogin(int count)
	{
		// The count is of all ON_LOGIN calls recorded so far, so a second login waits for 2.
		assertTrue(LuaTestSupport.idleUntil(() -> LuaTestSupport.lua(LuaTestSupport.ON_LOGIN).size() == count));
	}

	private static long loginLogs()
	{
		// The trailing '&' makes "type=login" match only as a full value with another parameter
		// after it in the recorded request line.
		return LuaTestSupport.server().requests().stream()
				.filter(r -> r.startsWith("/api/log?") && r.contains("type=login&")).count();
	}

	@Test
	public void qqButtonLogsInAndReachesLua() throws Exception
	{
		AppSDKTool.login();
		Dialog dialog = selectDialog(null);
		// no QQ/WeChat login on this device yet: the layout with the guest button
		assertNotNull(dialog.findViewById(R.id.fn_btn_temp_login));
		click(dialog, R.id.fn_qq_login);
		awaitLogin(1);

		assertEquals(Collections.singletonList("success"), LuaTestSupport.lua(LuaTestSupport.ON_LOGIN));
		assertFalse(dialog.isShowing());
		assertTrue(AppSDKTool.isLogin());
		String openId = ysdkRecord().open_id;
		assertTrue(openId, openId.startsWith("qq_"));
		// The uid is the text after the last underscore: an open id "qq_x_5" would give uid "5".
		String uid = openId.substring(openId.lastIndexOf('_') + 1);
		assertEquals(uid, AppSDKTool.getUserUID());
		// The user key is URL-encoded JSON; loginType is 1 for QQ here and 2 for WeChat below.
		JSONObject ext = new JSONObject(URLDecoder.decode(AppSDKTool.getUserKey(), "UTF-8"));
		assertEquals(openId, ext.getString("openId"));
		assertEquals(1, ext.getInt("loginType"));
		assertTrue(LuaTestSupport.idleUntil(() -> loginLogs() == 1));
		// The extra 300 ms wait lets a duplicate login log arrive before the count is checked
		// again.
		LuaTestSupport.idleFor(300);
		assertEquals(1, loginLogs());
		assertEquals(1, Collections.frequency(logs(), "[send log] sdk login, uid: " + uid));
	}

	@Test
	public void weChatButtonLogsInAndReachesLua() throws Exception
	{
		AppSDKTool.login();
		click(selectDialog(null), R.id.fn_weixin_login);
		awaitLogin(1);

		assertTrue(AppSDKTool.isLogin());
		String openId = ysdkRecord().open_id;
		assertTrue(openId, openId.startsWith("wx_"));
		assertEquals(openId.substring(openId.lastIndexOf('_') + 1), AppSDKTool.getUserUID());
		JSONObject ext = new JSONObject(URLDecoder.decode(AppSDKTool.getUserKey(), "UTF-8"));
		assertEquals(openId, ext.getString("openId"));
		assertEquals(2, ext.getInt("loginType"));
	}

	@Test
	public void cancellingTheSelectDialogGivesNoLogin()
	{
		AppSDKTool.login();
		// cancel() rather than dismiss() takes the dialog's cancel path, which logs onLoginCancel.
		selectDialog(null).cancel();
		assertTrue(LuaTestSupport.idleUntil(() -> logs().contains("onLoginCancel")));
		LuaTestSupport.idleFor(300);
		assertTrue(LuaTestSupport.lua(LuaTestSupport.ON_LOGIN).isEmpty());
		assertFalse(AppSDKTool.isLogin());
		assertEquals("", ysdkRecord().open_id);
	}

	@Test
	public void guestLoginKeepsItsUidAndComesBackWithoutTheDialog()
	{
		AppSDKTool.login();
		Dialog dialog = selectDialog(null);
		click(dialog, R.id.fn_btn_temp_login);
		awaitLogin(1);
		assertTrue(AppSDKTool.isLogin());
		String uid = AppSDKTool.getUserUID();
		assertFalse(uid.isEmpty());

		AppSDKTool.logout();
		assertTrue(LuaTestSupport.idleUntil(() -> !LuaTestSupport.lua(LuaTestSupport.ON_LOGOUT).isEmpty()));
		// the earlier YSDK token failure (no record) and the guest flag: straight to the guest
		AppSDKTool.login();
		awaitLogin(2);
		assertEquals(uid, AppSDKTool.getUserUID());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void logoutReachesLua()
	{
		AppSDKTool.login();
		click(selectDialog(null), R.id.fn_qq_login);
		awaitLogin(1);

		AppSDKTool.logout();
		assertTrue(LuaTestSupport.idleUntil(() -> !LuaTestSupport.lua(LuaTestSupport.ON_LOGOUT).isEmpty()));
		assertEquals(Collections.singletonList("success"), LuaTestSupport.lua(LuaTestSupport.ON_LOGOUT));
		assertFalse(AppSDKTool.isLogin());
		assertEquals("", ysdkRecord().open_id);
	}

	@Test
	public void switchUserLogsOutAndTheNewLoginReachesLua()
	{
		AppSDKTool.login();
		Dialog first = selectDialog(null);
		click(first, R.id.fn_qq_login);
		awaitLogin(1);

		assertTrue(AppSDKTool.isSupportSwitchUser());
		AppSDKTool.switchUser();
		// Passing the first dialog makes the wait need a new select dialog from switchUser.
		Dialog again = selectDialog(first);
		assertEquals(Collections.singletonList("success"), LuaTestSupport.lua(LuaTestSupport.ON_LOGOUT));
		assertFalse(AppSDKTool.isLogin());
		// a QQ login has happened on this device: no guest button any more
		assertNull(again.findViewById(R.id.fn_btn_temp_login));
		click(again, R.id.fn_weixin_login);
		awaitLogin(2);
		assertTrue(AppSDKTool.isLogin());
		assertTrue(ysdkRecord().open_id.startsWith("wx_"));
		assertEquals("10002", AppSDKTool.getUserUID());
		// the login log went out for the first login only
		LuaTestSupport.idleFor(300);
		assertEquals(1, loginLogs());
	}

	@Test
	public void loginNotifyFlags() throws Exception
	{
		AppSDKTool.login();
		Dialog first = selectDialog(null); // autoLogin without a record: flag 3100
		// Dismissing lets selectDialog(first) below wait for a new dialog.
		first.dismiss();
		// The listener YSDK holds in a private static field is read so that notifies can be sent
		// straight to it.
		Field f = YSDKApi.class.getDeclaredField("sUserListener");
		f.setAccessible(true);
		UserListener listener = (UserListener) f.get(null);

		int[] cancels = { 1001, 2002 };
		for (int flag : cancels)
		{
			assertEquals(Collections.singletonList("onLoginCancel"), notifyLogin(listener, flag));
		}
		// Each flag must log its message after "onLoginFailed： "; the colon is the full-width one.
		Object[][] failures = {
				{ 1002, "QQ登录失败，请重试" },
				{ 1003, "QQ登录网络异常，请重试" },
				{ 1004, "手机未安装手Q，请安装后重试" },
				{ 1005, "手机手Q版本太低，请升级后重试" },
				{ 2000, "手机未安装微信，请安装后重试" },
				{ 2001, "手机微信版本太低，请升级后重试" },
				{ 2003, "用户拒绝了授权，请重试" },
				{ 2004, "微信登录失败，请重试" },
				{ 3101, "您的账号没有进行实名认证，请实名认证后重试" },
		};
		for (Object[] failure : failures)
		{
			assertEquals(Collections.singletonList("onLoginFailed： " + failure[1]),
					notifyLogin(listener, (Integer) failure[0]));
		}
		// an expired login: the select dialog again
		assertTrue(notifyLogin(listener, 3100).isEmpty());
		selectDialog(first);
		assertTrue(LuaTestSupport.lua(LuaTestSupport.ON_LOGIN).isEmpty());
		assertFalse(AppSDKTool.isLogin());
	}

	/** YSDK's login notify with this flag; what Lua's showLog got from it. */
	private static List<String> notifyLogin(UserListener listener, int flag)
	{
		// The recorded calls are cleared, so logs() returns only what this one notify produced.
		org.cocos2dx.lib.Cocos2dxLuaJavaBridge.clearCalls();
		UserLoginRet ret = new UserLoginRet();
		// With ret set to 1, the flag picks which case the listener takes.
		ret.ret = 1;
		ret.flag = flag;
		listener.OnLoginNotify(ret);
		LuaTestSupport.idle();
		return logs();
	}
}
