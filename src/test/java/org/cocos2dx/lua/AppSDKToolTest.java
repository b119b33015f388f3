/*
 * Robolectric tests that drive AppSDKTool's static entry points the way Lua calls them, then check
 * what reaches the Lua bridge, the device values it reports and the intents it starts. Most tests
 * begin with LuaTestSupport.startGame or reset. AppSDKTool keeps its activity, platform, speech
 * object, init flags and callback ids in statics that outlive one activity, so a test that skips
 * that step sees what the previous test left behind. Posts meant for the GL thread run on the main
 * looper here, so bridge calls are asserted only after idling it.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppSDKToolTest
{
	/**
	 * Counts the recorded bridge calls that equal INIT_FINISHED, so a second firing shows up as 2
	 * rather than hiding inside a contains check.
	 */
	private static int initFinishedCalls()
	{
		return Collections.frequency(LuaTestSupport.calls(), LuaTestSupport.INIT_FINISHED);
	}

	@Test
	public void startGivesLuaOneInitFinishedWhicheverComesFirst()
	{
		// Lua ready after the platform: initPlatformSDK fires the call
		LuaTestSupport.reset();
		// The fn config is pointed at the FNServer before setup, so the platform init that the
		// activity starts has a server to reach.
		LuaTestSupport.server();
		Robolectric.buildActivity(AppActivity.class).setup();
		// The platform can finish on its own while Lua hears nothing: the next assertion expects 0
		// calls until initPlatformSDK reports that Lua is ready.
		assertTrue(LuaTestSupport.idleUntil(() -> AppSDKTool.mOnPlatformInitFinished));
		assertEquals(0, initFinishedCalls());
		AppSDKTool.initPlatformSDK();
		// The extra 300 ms gives a late second firing its chance to appear, and the count must
		// still be 1.
		LuaTestSupport.idleFor(300);
		assertEquals(1, initFinishedCalls());

		// Lua ready before the platform: the platform's end fires it
		LuaTestSupport.reset();
		// After reset there is no activity or platform, so this call has to be held until the
		// platform's init ends.
		AppSDKTool.initPlatformSDK();
		Robolectric.buildActivity(AppActivity.class).setup();
		assertTrue(LuaTestSupport.idleUntil(() -> initFinishedCalls() == 1));
		LuaTestSupport.idleFor(300);
		// Comparing the whole list also proves that nothing else reached the bridge, not just that
		// one init call came.
		assertEquals(Collections.singletonList(LuaTestSupport.INIT_FINISHED), LuaTestSupport.calls());
	}

	@Test
	public void luaCallbacksRunOnTheGlThreadAndAreReleased()
	{
		LuaTestSupport.startGame();
		// With every id at 0, idling and then clearing the bridge's record leaves only what the
		// two real ids registered below cause.
		LuaTestSupport.registerCallbacks(0);
		LuaTestSupport.idle();
		org.cocos2dx.lib.Cocos2dxLuaJavaBridge.clearCalls();
		AppSDKTool.addCallBackOnLoginFinished(LuaTestSupport.ON_LOGIN);
		AppSDKTool.addCallBackOnRechargeFinished(LuaTestSupport.ON_RECHARGE);

		AppSDKTool.onLoginFinished("{\"uid\":1}");
		AppSDKTool.onRechargeFinished();
		// The quit callback id is still 0 here, so this call must reach no Lua function, which the
		// check on lua(0) confirms.
		AppSDKTool.onQuitGame("ignored");
		// Nothing reaches the bridge synchronously; the three callbacks run only once the main
		// looper is idled.
		assertTrue(LuaTestSupport.calls().isEmpty());
		LuaTestSupport.idle();
		assertEquals(Collections.singletonList("{\"uid\":1}"), LuaTestSupport.lua(LuaTestSupport.ON_LOGIN));
		// Recharge hands Lua the fixed text "success" rather than any payload.
		assertEquals(Collections.singletonList("success"), LuaTestSupport.lua(LuaTestSupport.ON_RECHARGE));
		assertTrue(LuaTestSupport.lua(0).isEmpty());

		org.cocos2dx.lib.Cocos2dxLuaJavaBridge.clearCalls();
		// clearCallBacks releases each non-zero registered id, login before recharge as the list
		// order demands; ids left at 0 give no release call.
		AppSDKTool.clearCallBacks();
		assertEquals(java.util.Arrays.asList("release " + LuaTestSupport.ON_LOGIN, "release " + LuaTestSupport.ON_RECHARGE),
				LuaTestSupport.calls());
	}

	@Test
	public void phoneInfo()
	{
		AppActivity activity = LuaTestSupport.startGame();
		// Model, OS release and a third field, which reads "0" on this device, are joined by '|'.
		assertEquals(Build.MODEL + "|" + Build.VERSION.RELEASE + "|0", AppSDKTool.getPhoneInfo());
		assertEquals(Build.VERSION.SDK, AppSDKTool.getPhoneInfoByType(AppSDKTool.INFO_PHONE_SDK));
		// The screen size is digits, '*', digits; an unknown type such as 42 yields an empty
		// string.
		assertTrue(AppSDKTool.getPhoneInfoByType(AppSDKTool.INFO_PHONE_SCREEN).matches("\\d+\\*\\d+"));
		assertEquals("", AppSDKTool.getPhoneInfoByType(42));

		TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tel).setSimOperatorName("中国移动");
		// The shadow is given the read-phone-state permission before the device id and line number
		// are read.
		shadowOf(tel).setReadPhoneStatePermission(true);
		shadowOf(tel).setDeviceId("860000000000001");
		shadowOf(tel).setLine1Number("13800000000");
		assertEquals("中国移动", AppSDKTool.getPhoneInfoByType(AppSDKTool.INFO_PHONE_SIM_SVR));
		assertEquals("860000000000001", AppSDKTool.getPhoneInfoByType(AppSDKTool.INFO_PHONE_DEVICEID));
		assertEquals("13800000000", AppSDKTool.getPhoneInfoByType(AppSDKTool.INFO_PHONE_NUMBER));
		// A line number of a single space is reported as "0", not passed through.
		shadowOf(tel).setLine1Number(" ");
		assertEquals("0", AppSDKTool.getPhoneInfoByType(AppSDKTool.INFO_PHONE_NUMBER));

		String path = AppSDKTool.getStoragePath();
		// The storage path ends in the msdzlsjjb folder with a trailing separator, already exists
		// as a directory, and is also what INFO_EXTERNAL_PATH returns.
		assertTrue(path.endsWith(File.separator + "msdzlsjjb" + File.separator));
		assertTrue(new File(path).isDirectory());
		assertEquals(path, AppSDKTool.getPhoneInfoByType(AppSDKTool.INFO_EXTERNAL_PATH));
	}

	@Test
	public void networkKinds()
	{
		AppActivity activity = LuaTestSupport.startGame();
		ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each row holds the expected label, the network type and the subtype; a null type means
		// no active network at all.
		String[][] cases = {
				{ "null", null, null },
				{ "disconnect", "" + ConnectivityManager.TYPE_WIFI, "0" },
				{ "wifi", "" + ConnectivityManager.TYPE_WIFI, "0" },
				{ "ethernet", "" + ConnectivityManager.TYPE_ETHERNET, "0" },
				{ "2G", "" + ConnectivityManager.TYPE_MOBILE, "" + TelephonyManager.NETWORK_TYPE_EDGE },
				{ "3G", "" + ConnectivityManager.TYPE_MOBILE, "14" },
				{ "4G", "" + ConnectivityManager.TYPE_MOBILE, "13" },
				{ "mobile", "" + ConnectivityManager.TYPE_MOBILE, "20" },
				{ "unknown", "" + ConnectivityManager.TYPE_BLUETOOTH, "0" } };
		for (String[] c : cases)
		{
			NetworkInfo info = null;
			if (c[1] != null)
			{
				// Only the "disconnect" row builds a disconnected network, and that row uses the
				// Wi-Fi type, so the connected state is judged before the type.
				boolean connected = !"disconnect".equals(c[0]);
				info = ShadowNetworkInfo.newInstance(
						connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						Integer.parseInt(c[1]), Integer.parseInt(c[2]), true, connected);
			}
			// The active network is replaced on each round, so no earlier row carries over into
			// the next.
			shadowOf(conMgr).setActiveNetworkInfo(info);
			assertEquals(c[0], AppSDKTool.getPhoneInfoByType(AppSDKTool.INFO_PHONE_NET));
		}
	}

	@Test
	public void installStartsTheInstallerOnlyForAnExistingFile() throws Exception
	{
		AppActivity activity = LuaTestSupport.startGame();
		// Killed processes are cleared first, so the check after the missing file reflects only
		// this test.
		ShadowProcess.clearKilledProcesses();
		// A path to a file that does not exist must neither start an activity nor kill the
		// process.
		AppSDKTool.installAPK(new File(activity.getCacheDir(), "missing.apk").getPath());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		File apk = new File(activity.getCacheDir(), "msls.apk");
		assertTrue(apk.createNewFile());
		AppSDKTool.installAPK(apk.getPath());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Once the APK is handed to the installer, the app kills its own process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// The URL variant opens the parsed URI with ACTION_VIEW.
		AppSDKTool.installApkWithUrl("http://127.0.0.1/msls.apk");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/msls.apk"), view.getData());
	}

	@Test
	public void platformGettersAndDestroy()
	{
		LuaTestSupport.startGame();
		assertEquals("union", AppSDKTool.getPlatformName());
		// The platform id is the raw fn pid parsed as an int, while the APK version id returns the
		// same pid as a string.
		assertEquals(Integer.parseInt(FNInfo.getRawFNPid()), AppSDKTool.getPlatformID());
		assertEquals(FNInfo.getRawFNPid(), AppSDKTool.getPlatformApkVersionID());
		AppSDKTool.setServerID(12, "双线12服");
		assertEquals(12, AppSDKTool.getServerID());

		// After destroySDK, name, server id and platform id fall back to "", 0 and 0; switch-user
		// support still reads true and the Facebook uid is the string "null".
		AppSDKTool.destroySDK();
		assertEquals("", AppSDKTool.getPlatformName());
		assertEquals(0, AppSDKTool.getServerID());
		assertEquals(0, AppSDKTool.getPlatformID());
		assertTrue(AppSDKTool.isSupportSwitchUser());
		assertEquals("null", AppSDKTool.getFaceBookUID());
	}

	@Test
	public void recreatedActivityGetsItsOwnSpeech()
	{
		LuaTestSupport.reset();
		LuaTestSupport.server();
		org.robolectric.android.controller.ActivityController<AppActivity> first = Robolectric.buildActivity(AppActivity.class).setup();
		// The first activity's speech object is kept before that activity is destroyed, so the
		// second setup can be shown to install a new one rather than reuse it.
		BaseSpeechSDK destroyed = AppSDKTool.m_Speech;
		first.destroy();
		Robolectric.buildActivity(AppActivity.class).setup();
		assertNotSame(destroyed, AppSDKTool.m_Speech);
	}

	@Test
	public void sdkInitFailureIsShownToThePlayer()
	{
		// The SDK singleton is swapped by reflection for one whose init fails at once, so the
		// failure path runs without any server.
		LuaTestSupport.setStatic(SsjjFNSDK.class, "sInstance", new SsjjFNSDK()
		{
			@Override
			public void init(android.app.Activity activity, SsjjFNInitListener listener)
			{
				listener.onFailed("渠道适配器创建失败");
			}
		});
		try
		{
			LuaTestSupport.reset();
			Robolectric.buildActivity(AppActivity.class).setup();
			LuaTestSupport.idle();
			// The toast is a fixed prefix followed by the listener's failure message, unchanged.
			assertEquals("SDK初始化失败：渠道适配器创建失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		} finally
		{
			// Resetting the singleton to null in finally keeps the failing SDK out of later tests,
			// even when an assertion here fails.
			LuaTestSupport.setStatic(SsjjFNSDK.class, "sInstance", null);
		}
	}
}
