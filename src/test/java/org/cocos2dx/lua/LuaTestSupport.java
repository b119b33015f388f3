package org.cocos2dx.lua;

import android.os.Looper;

import com.lanvelor.fnsdk.platform.FNAdapterYYB;
import com.lanvelor.fnsdk.platform.FNConfig;
import com.lanvelor.fnsdk.platform.FNConfigYYB;
import com.lanvelor.fnsdk.server.FNServer;
import com.tencent.ysdk.api.YSDKApi;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the fn server stand-in (one per run), the game's start as Lua makes it,
 * the Lua callback ids and the loopers idled until something has happened.
 */
public final class LuaTestSupport
{
	/**
	 * These are arbitrary, distinct, non-zero ids. 0 means "no callback", and lua() matches them
	 * as "lua <id> ".
	 */
	public static final int SHOW_LOG = 1;
	public static final int SHOW_TIP = 2;
	public static final int ON_LOGOUT = 3;
	public static final int ON_SWITCH_USER = 4;
	public static final int ON_LOGIN = 5;
	public static final int ON_QUIT = 6;
	public static final int ON_RECHARGE = 7;
	public static final int ON_VOLUME = 10;
	public static final int ON_SPEECH_FINISHED = 11;
	public static final int ON_SPEECH_ERROR = 12;
	public static final int ON_PCM_FINISHED = 13;

	/**
	 * The trailing space belongs to the recorded call, and contains() compares the whole string.
	 */
	public static final String INIT_FINISHED = "native onPlatformInitFinishedCallBack ";

	private static FNServer sServer;

	private LuaTestSupport()
	{
	}

	/** The fn server stand-in, started once, with the config pointed at it. */
	public static FNServer server()
	{
		// There is one server per run. Later calls only re-point the config, because tests such as
		// versionCheckAtStart overwrite fn_serverUrl.
		if (sServer == null) sServer = FNServer.start();
		FNConfig.fn_serverUrl = sServer.baseUrl();
		FNConfigYYB.notifyUrl = sServer.baseUrl() + "/fnsdk/yyb/notify";
		return sServer;
	}

	/** Forgets what an earlier test left in the statics that outlive an activity. */
	public static void reset()
	{
		Cocos2dxLuaJavaBridge.clearCalls();
		// These statics outlive the activity; left set, the next setup would see the previous
		// test's activity, platform and init flags.
		AppSDKTool.m_Activity = null;
		AppSDKTool.m_Platform = null;
		AppSDKTool.m_Speech = null;
		AppSDKTool.mOnPlatformInitWaiting = false;
		AppSDKTool.mOnPlatformInitFinished = false;
		AppSDKTool.mPlayerUIN = 0;
		// Setting every callback to 0 means nothing from the next calls lands on a Lua id from the
		// previous test.
		registerCallbacks(0);
		setStatic(FNAdapterYYB.class, "_activity", null);
		// Logging out of YSDK keeps an earlier test's login from carrying over.
		YSDKApi.logout();
	}

	/** The game's start: AppActivity set up, the Lua callbacks registered, Lua's initPlatformSDK. */
	public static AppActivity startGame()
	{
		reset();
		// Clearing after server() leaves the request lists holding only this test's traffic.
		server().clearRequests();
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		registerCallbacks(1);
		AppSDKTool.initPlatformSDK();
		// The result is ignored, so tests that need init to have finished check calls()
		// themselves.
		idleUntil(() -> calls().contains(INIT_FINISHED));
		return activity;
	}

	/** Registers every Lua callback under its constant (or all as 0 when base is 0). */
	public static void registerCallbacks(int base)
	{
		boolean on = base != 0;
		AppSDKTool.addCallBackShowLog(on ? SHOW_LOG : 0);
		AppSDKTool.addCallBackShowTip(on ? SHOW_TIP : 0);
		AppSDKTool.addCallBackOnUserAccountLogout(on ? ON_LOGOUT : 0);
		AppSDKTool.addCallBackOnSwitchUserAccountFinished(on ? ON_SWITCH_USER : 0);
		AppSDKTool.addCallBackOnLoginFinished(on ? ON_LOGIN : 0);
		AppSDKTool.addCallBackOnQuitGame(on ? ON_QUIT : 0);
		AppSDKTool.addCallBackOnRechargeFinished(on ? ON_RECHARGE : 0);
		AppSDKTool.addCallBackOnVolumeChange(on ? ON_VOLUME : 0);
		AppSDKTool.addCallBackOnSpeechFinished(on ? ON_SPEECH_FINISHED : 0);
		AppSDKTool.addCallBackOnSpeechError(on ? ON_SPEECH_ERROR : 0);
		AppSDKTool.addCallBackOnPcmFinished(on ? ON_PCM_FINISHED : 0);
	}

	public static List<String> calls()
	{
		return Cocos2dxLuaJavaBridge.getCalls();
	}

	/** The messages that the Lua function registered under funcId received, in order. */
	public static List<String> lua(int funcId)
	{
		String prefix = "lua " + funcId + " ";
		List<String> got = new ArrayList<String>();
		for (String call : calls())
		{
			if (call.startsWith(prefix)) got.add(call.substring(prefix.length()));
		}
		return got;
	}

	public static void idle()
	{
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper (the GL thread stand-in too) until the condition holds, 10 s at most;
	 * the looper's clock moves on with the real one, so delayed posts come due.
	 */
	public static boolean idleUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			// Each step moves the looper clock 20 ms, and the sleep lets real background threads,
			// such as the server, make progress.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return true;
			try
			{
				Thread.sleep(20);
			} catch (InterruptedException e)
			{
				// This restores the interrupt flag and gives up.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// A final idle and check after the deadline still counts a condition met during the last
		// sleep.
		idle();
		return condition.getAsBoolean();
	}

	/** Idles for a while so that what should not happen has had its chance. */
	public static void idleFor(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		// The condition cannot hold before the end time, so this always idles the full span,
		// capped at idleUntil's 10 s.
		idleUntil(() -> System.currentTimeMillis() >= end);
	}

	public static void setStatic(Class<?> cls, String name, Object value)
	{
		try
		{
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e)
		{
			// A renamed or missing field fails the test instead of being skipped.
			throw new AssertionError(e);
		}
	}
}
