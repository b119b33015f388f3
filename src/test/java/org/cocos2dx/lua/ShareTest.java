package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lanvelor.fnsdk.share.tencent.TCEntryActivity;
import com.tencent.tmgp.msls.R;
import com.tencent.tmgp.msls.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/** Share: AppSDKTool.shareInfo as Lua calls it, after login and role info. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
	/**
	 * TemporaryFolder gives every test a fresh root, so the picture does not exist when a test
	 * starts; the empty-share test relies on that.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppActivity activity;
	private File picture;

	@Before
	public void setUp()
	{
		activity = LuaTestSupport.startGame();
		AppSDKTool.login();
		// Login either finishes from a kept record or shows the select-login dialog, so the wait
		// ends on whichever comes first.
		LuaTestSupport.idleUntil(() -> AppSDKTool.isLogin() || ShadowDialog.getLatestDialog() != null);
		// With no kept login, the QQ button of the select dialog is clicked to log in.
		if (!AppSDKTool.isLogin())
		{
			ShadowDialog.getLatestDialog().findViewById(R.id.fn_qq_login).performClick();
		}
		assertTrue(LuaTestSupport.idleUntil(AppSDKTool::isLogin));
		// Server id 7 and role id 1234 must appear in the /api/share request that the first test
		// looks for.
		AppSDKTool.setServerID(7, "七区");
		AppSDKTool.updateRoleInfo("勇者", 1234);
		LuaTestSupport.idle();
		// Only the path is set here; the tests check whether the share writes this file and what
		// it contains.
		picture = new File(tmp.getRoot(), "share/invite.png");
	}

	static void install(String packageName, int versionCode)
	{
		// The shadow package manager needs only the package name, the versionCode as given and an
		// ApplicationInfo for the app to count as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private List<String> log()
	{
		return LuaTestSupport.lua(LuaTestSupport.SHOW_LOG);
	}

	/** Lua's shareInfo; returns the chooser it shows, with the started-activity queue emptied. */
	private AlertDialog share()
	{
		// The latest dialog is remembered so that the wait below ends only on a new chooser, not
		// on the login dialog or an earlier chooser.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The argument is '#'-separated key@value pairs: action, savePath and text.
		AppSDKTool.shareInfo("action@invite#savePath@" + picture + "#text@hello");
		assertTrue(LuaTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
		// The queue is drained so that the next getNextStartedActivity returns what the chooser
		// click starts; the loop has no body on purpose.
		while (shadowOf(activity).getNextStartedActivity() != null)
		{
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void shareLoadsConfigWritesPictureAndShowsChooser() throws IOException
	{
		AlertDialog chooser = share();

		assertTrue(chooser.isShowing());
		// The item order matters: the other tests click index 0 for QQ friends and index 2 for
		// WeChat friends.
		assertArrayEquals(new CharSequence[] { "QQ好友", "QQ空间", "微信好友", "微信朋友圈" },
				shadowOf(chooser).getItems());
		assertTrue(log().contains("on init shareInfo success"));
		assertTrue(log().contains("on compose shareInfo success : " + picture));
		boolean asked = false;
		// A single matching request is enough; the |= keeps any earlier match.
		for (String request : LuaTestSupport.server().requests())
		{
			asked |= request.startsWith("/api/share") && request.contains("roleId=1234")
					&& request.contains("serverId=7");
		}
		assertTrue(asked);
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(picture))
		{
			assertEquals(4, in.read(head));
		}
		// These four bytes are the start of the PNG file signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
	}

	@Test
	public void qqShareStartsQQFromTCEntryActivityAndReportsEachOutcome()
	{
		// With QQ installed, the QQ entry goes on to TCEntryActivity instead of stopping.
		install("com.tencent.mobileqq", 1);
		// Each row pairs the result extra with the log line Lua must get; the error line joins
		// error_message and error_detail from the result intent.
		String[][] outcomes = {
				{ "complete", "on real shareInfo onSucceed" },
				{ "cancel", "on real shareInfo onCancel" },
				{ "error", "on real shareInfo onFail :失败, 详情" } };
		for (String[] outcome : outcomes)
		{
			// A new chooser is shown on each pass, because share() asks for a new dialog every
			// time.
			shadowOf(share()).clickOnItem(0);
			Intent start = shadowOf(activity).getNextStartedActivity();
			assertEquals(TCEntryActivity.class.getName(), start.getComponent().getClassName());
			// TCEntryActivity is built from the intent that was started, as the system would
			// launch it.
			TCEntryActivity entry = Robolectric.buildActivity(TCEntryActivity.class, start).create().get();
			ShadowActivity.IntentForResult qq = shadowOf(entry).getNextStartedActivityForResult();
			assertEquals(10103, qq.requestCode);
			assertEquals("com.tencent.mobileqq", qq.intent.getPackage());
			assertEquals(picture.getPath(), qq.intent.getStringExtra("imageLocalUrl"));

			Intent result = new Intent().putExtra("result", outcome[0]).putExtra("response", "{\"ret\":0}")
					.putExtra("error_code", -6).putExtra("error_message", "失败").putExtra("error_detail", "详情");
			// The result goes to the entry activity for the QQ intent it started, which turns it
			// into the outcome Lua hears.
			shadowOf(entry).receiveResult(qq.intent, Activity.RESULT_OK, result);
			assertTrue(outcome[1], LuaTestSupport.idleUntil(() -> log().contains(outcome[1])));
			assertTrue(entry.isFinishing());
		}
	}

	@Test
	public void wechatShareSendsImageAndWXEntryActivityReportsTheResponse()
	{
		install("com.tencent.mm", 0x21020001);
		shadowOf(share()).clickOnItem(2);
		Intent wx = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm", wx.getPackage());
		assertEquals("image", wx.getStringExtra("wx_media_type"));
		assertEquals(picture.getPath(), wx.getStringExtra("wx_imagePath"));
		assertEquals(0, wx.getIntExtra("wx_scene", -1));
		assertNotNull(wx.getByteArrayExtra("wx_thumbData"));

		// The response carries the transaction of the sent request, and errCode 0 is expected to
		// be reported as onSucceed.
		Intent response = new Intent().putExtra("wx_resp_errCode", 0)
				.putExtra("wx_resp_transaction", wx.getStringExtra("wx_transaction"));
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, response).create().get();
		assertTrue(entry.isFinishing());
		assertTrue(LuaTestSupport.idleUntil(() -> log().contains("on real shareInfo onSucceed")));

		// not a share response: left to the YSDK parent, which closes the screen; no share outcome
		int logs = log().size();
		WXEntryActivity other = Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra("wx_auth_code", "abc")).create().get();
		assertTrue(other.isFinishing());
		LuaTestSupport.idleFor(200);
		assertEquals(logs, log().size());
	}

	@Test
	public void emptyShareDoesNothingAndWechatMissingOnlyToasts()
	{
		// An empty share string still loads the config but must show no chooser and write no
		// picture.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AppSDKTool.shareInfo("");
		assertTrue(LuaTestSupport.idleUntil(() -> log().contains("on init shareInfo success")));
		LuaTestSupport.idleFor(300);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
		assertFalse(picture.exists());

		// This test installs no WeChat package, so the WeChat item only toasts and starts nothing.
		shadowOf(share()).clickOnItem(2);
		LuaTestSupport.idle();
		assertEquals("您还未安装微信，请选择其它方式分享", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		for (String line : log())
		{
			assertFalse(line, line.startsWith("on real shareInfo on"));
		}
	}
}
