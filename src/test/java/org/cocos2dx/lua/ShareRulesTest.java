/*
 * Robolectric tests of the QQ and WeChat share plugins, each initialised on a plain activity and
 * driven through FNShareApi.share. A listener records succeed, fail and cancel in order. QQ shares
 * pass through TCEntryActivity, which the tests build from the started intent to see what it
 * forwards to QQ. WeChat shares are checked on the started intent itself. The last test feeds late
 * or duplicate results to show that each share reports a single outcome.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lanvelor.fnsdk.core.share.FNShareApi;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.share.tencent.ShareStyle;
import com.lanvelor.fnsdk.share.tencent.TCEntryActivity;
import com.lanvelor.fnsdk.share.wechat.ShareWechatCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules that sharing rests on, driven through the two share plugins directly. */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest
{
	private Activity activity;
	/**
	 * Every plugin in a test reports into this list; JUnit creates a new instance per test, so it
	 * starts empty each time.
	 */
	private final List<String> outcomes = new ArrayList<String>();
	private final FNShareListener listener = new FNShareListener()
	{
		public void onSucceed(FNShareItem item)
		{
			outcomes.add("succeed");
		}

		public void onFail(FNShareItem item, String errMsg)
		{
			outcomes.add("fail " + errMsg);
		}

		public void onCancel(FNShareItem item)
		{
			outcomes.add("cancel");
		}
	};

	@Before
	public void setUp()
	{
		// A plain Activity rather than AppActivity, so no game or SDK start is involved.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static FNShareItem item(String link, String imageUrl, String imagePath, String desc, String title)
	{
		FNShareItem item = new FNShareItem();
		item.link = link;
		item.imageUrl = imageUrl;
		item.imagePath = imagePath;
		item.desc = desc;
		item.title = title;
		return item;
	}

	private Intent nextStarted()
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A QQ share up to TCEntryActivity; returns that screen. */
	private TCEntryActivity qqShare(String shareTo, FNShareItem item)
	{
		FNShareApi qq = new com.lanvelor.fnsdk.share.tencent.FNShareImpl();
		qq.init(activity);
		qq.share(activity, shareTo, item, listener);
		// The plugin only starts TCEntryActivity; creating that screen from the started intent
		// makes it start QQ's screen for result, which callers then read.
		return Robolectric.buildActivity(TCEntryActivity.class, nextStarted()).create().get();
	}

	private FNShareApi wechat()
	{
		FNShareApi wechat = new com.lanvelor.fnsdk.share.wechat.FNShareImpl();
		wechat.init(activity);
		return wechat;
	}

	@Test
	public void qqStyleFollowsTheFirstNonBlankFieldAndBundlesCutTitleAndDesc()
	{
		// The rows go from every field set down to a title alone; a link of one space counts as
		// missing, so the style follows the first non-blank of link, image URL and image path,
		// falling back to text.
		FNShareItem[] items = {
				item("http://x/a", "http://x/b.png", "/p.png", "d", "t"),
				item(" ", "http://x/b.png", "/p.png", "d", "t"),
				item("", "", "/p.png", "d", "t"),
				item("", "", "", "d", "t"),
				item("", "", "", "", "t") };
		ShareStyle[] styles = { ShareStyle.LINK, ShareStyle.IMAGEURL, ShareStyle.IMAGE, ShareStyle.TEXT, ShareStyle.TEXT };
		FNShareApi qq = new com.lanvelor.fnsdk.share.tencent.FNShareImpl();
		qq.init(activity);
		for (int i = 0; i < items.length; i++)
		{
			qq.share(activity, "qq_friends", items[i], listener);
			assertEquals(styles[i], nextStarted().getSerializableExtra("share_style"));
		}
		// With every field empty or whitespace, the share fails at once with a message that embeds
		// the item's string form, and nothing is started.
		FNShareItem blank = item("", " ", "", "", " ");
		qq.share(activity, "qq_friends", blank, listener);
		assertEquals(Collections.singletonList("fail 参数值不完整：" + blank), outcomes);
		assertNull(nextStarted());

		// a link's missing thumbnail is blanked; QQ friends: title 30 and desc 40 after a trim
		FNShareItem link = item("http://x/a", "", "", "d".repeat(45), "  " + "t".repeat(35) + "  ");
		// A thumbnail path to a file that does not exist is cleared to "" on the item itself.
		link.thumbPath = "/no/such/thumb.png";
		Intent toQQ = shadowOf(qqShare("qq_friends", link)).getNextStartedActivityForResult().intent;
		assertEquals("", link.thumbPath);
		// Worked case: the 35-character title is trimmed of its spaces and cut to 30, and the
		// 45-character desc is cut to 40.
		assertEquals("t".repeat(30), toQQ.getStringExtra("title"));
		assertEquals("d".repeat(40), toQQ.getStringExtra("summary"));
		assertEquals("http://x/a", toQQ.getStringExtra("targetUrl"));

		// A title that fits in 30 after trimming is passed on unchanged, spaces included, so the
		// trim applies only where a cut is needed.
		String shortTitle = " " + "t".repeat(30) + " ";
		toQQ = shadowOf(qqShare("qq_friends", item("http://x/a", "", "", "d", shortTitle)))
				.getNextStartedActivityForResult().intent;
		assertEquals(shortTitle, toQQ.getStringExtra("title"));

		// QQ zone: 200 and 600
		ShadowActivity.IntentForResult toZone = shadowOf(qqShare("qq_zone",
				item("http://x/a", "", "", "d".repeat(605), "t".repeat(205)))).getNextStartedActivityForResult();
		assertEquals(10104, toZone.requestCode);
		// For QQ zone the limits are longer: 205 and 605 become 200 and 600, and with no image the
		// imageUrl list is empty.
		assertEquals("t".repeat(200), toZone.intent.getStringExtra("title"));
		assertEquals("d".repeat(600), toZone.intent.getStringExtra("summary"));
		assertEquals(Collections.emptyList(), toZone.intent.getStringArrayListExtra("imageUrl"));
	}

	@Test
	public void wechatJoinsTextsAndChecksTheMomentsVersion()
	{
		// ShareTest.install registers WeChat's package with this version code; later in this test
		// a lower code is used to show that moments sharing depends on it.
		ShareTest.install("com.tencent.mm", 0x21020001);
		FNShareApi wechat = wechat();
		// With a link, moments puts "title | desc" in wx_title while friends keeps only the title;
		// without a link the text goes to wx_text, joined only when both parts are non-empty.
		String[][] cases = {
				// shareTo, link, desc, title, key, expected
				{ "wechat_moments", "http://x/a", "D", "T", "wx_title", "T | D" },
				{ "wechat_friends", "http://x/a", "D", "T", "wx_title", "T" },
				{ "wechat_friends", "", "D", "T", "wx_text", "T | D" },
				{ "wechat_moments", "", "", "T", "wx_text", "T" },
				{ "wechat_friends", "", "D", "", "wx_text", "D" } };
		for (String[] c : cases)
		{
			wechat.share(activity, c[0], item(c[1], "", "", c[2], c[3]), listener);
			Intent sent = nextStarted();
			assertEquals(c[5], sent.getStringExtra(c[4]));
			// wx_scene is 0 for friends and 1 for moments.
			assertEquals(c[0].equals("wechat_friends") ? 0 : 1, sent.getIntExtra("wx_scene", -1));
		}

		// With a version code one lower, moments is refused with a fail and nothing is started,
		// while friends still shares.
		ShareTest.install("com.tencent.mm", 0x21020000);
		wechat = wechat();
		wechat.share(activity, "wechat_moments", item("", "", "", "", "T"), listener);
		assertEquals(Collections.singletonList("fail 您的微信版本不支持分享到微信朋友圈"), outcomes);
		assertNull(nextStarted());
		wechat.share(activity, "wechat_friends", item("", "", "", "", "T"), listener);
		assertEquals("T", nextStarted().getStringExtra("wx_text"));
	}

	/**
	 * Builds a task whose top activity is the given WeChat class, for the share's stay check to
	 * observe.
	 */
	private static ActivityManager.RunningTaskInfo top(String cls)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.tencent.mm", cls);
		return task;
	}

	@Test
	public void wrappedListenersPassOnOnlyTheFirstOutcome()
	{
		// QQ: complete, then a late cancel for the same share
		TCEntryActivity entry = qqShare("qq_friends", item("", "", "", "", "t"));
		ShadowActivity.IntentForResult toQQ = shadowOf(entry).getNextStartedActivityForResult();
		shadowOf(entry).receiveResult(toQQ.intent, Activity.RESULT_OK, new Intent().putExtra("result", "complete"));
		// A complete result followed by a cancel for the same request; only the first reaches the
		// listener.
		shadowOf(entry).receiveResult(toQQ.intent, Activity.RESULT_OK, new Intent().putExtra("result", "cancel"));
		LuaTestSupport.idle();
		assertEquals(Collections.singletonList("succeed"), outcomes);

		// WeChat: the stay check sees the share screen then WeChat's main screen (success), then
		// WeChat's own cancel response arrives
		outcomes.clear();
		ShareTest.install("com.tencent.mm", 0x21020001);
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// WeChat's share screen is on top at first, then 700 ms later its main screen, which the
		// stay check reads as success.
		shadowOf(am).setTasks(Arrays.asList(top("com.tencent.mm.ui.transmit.SendAppMessageWrapperUI")));
		wechat().share(activity, "wechat_friends", item("", "", "", "", "T"), listener);
		// The transaction id from the started intent ties WeChat's later response to this share.
		String transaction = nextStarted().getStringExtra("wx_transaction");
		LuaTestSupport.idleFor(700);
		shadowOf(am).setTasks(Arrays.asList(top("com.tencent.mm.ui.LauncherUI")));
		assertTrue(LuaTestSupport.idleUntil(() -> !outcomes.isEmpty()));
		// handleWeixin accepts the cancel response for this transaction and returns true, yet the
		// outcome stays the single succeed.
		assertTrue(ShareWechatCallback.getInstance().handleWeixin(new Intent()
				.putExtra("wx_resp_errCode", -2).putExtra("wx_resp_transaction", transaction)));
		LuaTestSupport.idle();
		assertEquals(Collections.singletonList("succeed"), outcomes);
	}
}
