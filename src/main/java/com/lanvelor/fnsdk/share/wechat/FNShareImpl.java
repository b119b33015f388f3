/*
 * Implements the WeChat share channel. init records the activity and fills the supported targets
 * (friends, then moments) with their names and icons. share checks the target and item, sets up
 * ShareWechat once, and checks that WeChat is installed. It then either jumps to an
 * official-account profile or has doShare build a link, image or text request. Every request goes
 * out through send, which registers the item and listener with ShareWechatCallback first. The
 * caller's listener is wrapped so it gets at most one result and each result is logged as an
 * event, and after a successful send a timer polls the top task every 500 ms to infer success from
 * WeChat's screens.
 */
package com.lanvelor.fnsdk.share.wechat;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.share.FNShareApi;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.core.share.ShareUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FNShareImpl implements FNShareApi {

	// 分享到微信朋友
	public static String TO_friends = "wechat_friends";

	// 分享到微信朋友圈
	public static String TO_moments = "wechat_moments";

	// 跳转到微信公众号资料页
	public static String JumpToBiz = "wechat_jumpbiz";

	/**
	 * Filled by init in the order friends, moments; JumpToBiz is accepted by isSurport without
	 * being listed here.
	 */
	private final List<String> mSurportList = new ArrayList<String>();

	/**
	 * Display name per target, keyed by the same strings as mSurportList and filled together with
	 * it and mIcons in addSurportList.
	 */
	private final Map<String, String> mNames = new HashMap<String, String>();

	private final Map<String, Bitmap> mIcons = new HashMap<String, Bitmap>();

	/**
	 * Set after the first share that passes validation has run ShareWechat.init, so the WeChat API
	 * is created and registered only once, with that call's activity.
	 */
	private boolean hasInit = false;

	/**
	 * Set by init and replaced by each share call that passes validation; used for toasts,
	 * thumbnails, events and the package check.
	 */
	private Activity mActivity = null;

	/**
	 * The pending thumbnail download, if any; a newer image-URL share cancels it.
	 */
	private LoadImageUrlTask mLoadImageUrlTask = null;

	public boolean isSurport(String shareTo) {
		return mSurportList.contains(shareTo) ||
				JumpToBiz.equalsIgnoreCase(shareTo);
	}

	public List<String> getSurportList() {
		return mSurportList;
	}

	public Bitmap getIcon(String shareTo) {
		return mIcons.get(shareTo);
	}

	public String getName(String shareTo) {
		return mNames.get(shareTo);
	}

	private void reset() {
		mIcons.clear();
		mNames.clear();
		mSurportList.clear();
	}

	private void addSurportList(String shareTo, String shareTitle) {
		mSurportList.add(shareTo);
		mNames.put(shareTo, shareTitle);
		// The icon is loaded with mActivity, so init must assign it before calling this.
		mIcons.put(shareTo, ShareUtil.getShareIcon(mActivity, shareTo));
	}

	@Override
	public void init(Activity activity) {
		mActivity = activity;
		// Clearing first lets init run again without duplicating entries.
		reset();
		addSurportList(TO_friends, "微信好友");
		addSurportList(TO_moments, "微信朋友圈");
	}

	@Override
	public void release(Activity activity) {

	}

	@Override
	public void share(Activity activity, String shareTo, FNShareItem shareInfo, FNShareListener listener) {
		// Unsupported targets fail before any WeChat call; a null mActivity here means init was
		// never called.
		if (!isSurport(shareTo)) {

			if (mActivity == null) {
				LogUtil.e("请先调用分享初始化接口 FNShare.getInstance().init(activity);");
			}

			if (listener != null) {
				listener.onFail(shareInfo, "不支持分享到 " + shareTo);
			}
			return;
		}

		// A null item fails with null passed back as the item.
		if (shareInfo == null) {
			if (listener != null) {
				listener.onFail(shareInfo, "参数有误 item = " + shareInfo);
			}
			return;
		}

		mActivity = activity;

		// The WeChat API is created on the first valid share rather than in init, so
		// checkWxInstalled below has an API to query.
		if (!hasInit) {
			ShareWechat.getInstance().init(activity, FNShareConfig.wxAppKey);
			hasInit = true;
		}

		if (!ShareWechat.getInstance().checkWxInstalled()) {
			if (listener != null) {
				listener.onFail(shareInfo, "您未安装微信");
			}
			return;
		}

		// 增加一层拦截
		WrapShareListener listenerWraper = new WrapShareListener(shareTo, listener);

		// 跳转到微信公众号资料页
		if (JumpToBiz.equalsIgnoreCase(shareTo)) {
			// A jump that WeChat refuses fails through the wrapper; the jump path starts no stay
			// check.
			if (!jumpToBiz(shareInfo, listenerWraper)) {
				listenerWraper.onFail(shareInfo, "调起微信失败");
			}
			return;
		}

		// doShare reports its own failures to the wrapper, so only a true result needs follow-up
		// here.
		boolean isSendOk = doShare(activity, shareTo, shareInfo, listenerWraper);

		// 启动检查
		if (isSendOk) {
			// For an image URL with no local thumbnail, doShare returns true before the async send
			// happens, so polling starts while the download runs.
			startCheckStayInWX(activity, shareInfo, listenerWraper);
		}
	}

	/**
	 * The item and listener are registered with ShareWechatCallback under this request before
	 * sendReq is called; the return value is the SDK's answer to sendReq.
	 */
	private boolean send(BaseReq req, FNShareItem shareInfo, FNShareListener listener) {

		ShareWechatCallback.SendInfo sendInfo = new ShareWechatCallback.SendInfo();
		sendInfo.item = shareInfo;
		sendInfo.listener = listener;
		ShareWechatCallback.getInstance().onSend(req, sendInfo);

		return ShareWechat.getInstance().send(req);
	}

	/**
	 * 打开公众号
	 */
	private boolean jumpToBiz(FNShareItem shareInfo, FNShareListener listener) {

		ShareWechat api = ShareWechat.getInstance();

		// The item's title is passed as the account name and its desc as the extra message for the
		// profile.
		JumpToBizProfile.Req req = api.jumpToBizProfile(shareInfo.title, shareInfo.desc);

		return send(req, shareInfo, listener);
	}

	/**
	 * < 分享到会话</br>
	 * @see com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req#WXSceneSession 0 </br>
	 * 
	 * < 分享到朋友圈</br>
	 * @see com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req#WXSceneTimeline 1 </br>
	 * 
	 * 缩略图最大支持32K
	 */
	private boolean doShare(Activity activity, String shareTo,
																FNShareItem shareInfo, FNShareListener listener) {
		ShareWechat api = ShareWechat.getInstance();
		boolean isSendOk = false;
		// Only TO_friends maps to scene 0 (chat); any other target that reaches here maps to 1
		// (timeline).
		int scene = TO_friends.equalsIgnoreCase(shareTo) ? 0 : 1;

		// Moments on an older WeChat fails here without a toast, send or start event, and doShare
		// returns false.
		if (scene == 1 && !ShareWechat.getInstance().checkIsSupportMoments()) {
			if (listener != null) {
				listener.onFail(shareInfo, "您的微信版本不支持分享到微信朋友圈");
			}
		} else {
			showSendingMsg();

			// Content is chosen by the first non-blank field in the order link, imageUrl,
			// imagePath, desc, title; whitespace-only values count as blank.
			if (isNotEmpty(shareInfo.link)) {
				shareInfo.shareType = "link";

				String title = shareInfo.title;
				// On the timeline only the title is shown, so the description is appended to it,
				// e.g. "Title | Desc", or stands alone when there is no title.
				if (scene == 1 && isNotEmpty(shareInfo.desc)) {
					title = isNotEmpty(title) ? title + " | " + shareInfo.desc : shareInfo.desc;
				}

				// The thumbnail comes from thumbPath only; a missing one is logged and the link is
				// still shared without it.
				byte[] thumbData = ShareUtil.getBitmapByteArrayFit32kForShareLink(mActivity, shareInfo.thumbPath);

				if (isNotEmpty(shareInfo.thumbPath) && thumbData == null) {
					LogUtil.e("找不到缩略图 thumbPath: " + shareInfo.thumbPath);
				}

				SendMessageToWX.Req req = api.shareLink(shareInfo.link, title, shareInfo.desc, thumbData);

				req.scene = scene;

				isSendOk = send(req, shareInfo, listener);
			}

			else if (isNotEmpty(shareInfo.imageUrl)) {
				shareInfo.shareType = "image";

				byte[] thumbData = ShareUtil.getBitmapByteArrayFit32k(mActivity, shareInfo.thumbPath, false);

				// With no local thumbnail, the image is downloaded and sent later, and true is
				// returned now because the real send result is only known in onPostExecute.
				if (thumbData == null) {
					shareAsync(shareInfo, scene, listener);
					isSendOk = true;
				} else {
					SendMessageToWX.Req req = api.shareImgUrl(shareInfo.imageUrl, thumbData);

					req.scene = scene;

					isSendOk = send(req, shareInfo, listener);
				}
			}

			else if (isNotEmpty(shareInfo.imagePath)) {
				shareInfo.shareType = "image";

				byte[] thumbData = ShareUtil.getBitmapByteArrayFit32k(mActivity, shareInfo.thumbPath, false);

				if (thumbData == null) {
					// Falls back to a thumbnail made from the shared image itself.
					thumbData = ShareUtil.getBitmapByteArrayFit32k(mActivity, shareInfo.imagePath, false);
				}

				SendMessageToWX.Req req = api.shareImgPath(shareInfo.imagePath, thumbData);

				req.scene = scene;

				isSendOk = send(req, shareInfo, listener);
			}

			else if (isNotEmpty(shareInfo.desc)) {
				shareInfo.shareType = "text";

				// With both fields set the text reads e.g. "Hi | Join us"; with only desc it is
				// the desc alone.
				String text = shareInfo.desc;
				if (isNotEmpty(shareInfo.title)) {
					text = shareInfo.title + " | " + shareInfo.desc;
				}

				SendMessageToWX.Req req = api.shareText(text);

				req.scene = scene;

				isSendOk = send(req, shareInfo, listener);
			}
			else if (isNotEmpty(shareInfo.title)) {
				shareInfo.shareType = "text";

				String text = shareInfo.title;
				if (isNotEmpty(shareInfo.desc)) {
					text = shareInfo.title + " | " + shareInfo.desc;
				}

				SendMessageToWX.Req req = api.shareText(text);

				req.scene = scene;

				isSendOk = send(req, shareInfo, listener);
			}

			LogUtil.i("start send \n" + shareInfo);
			LogUtil.i("isSendOk " + isSendOk);
			
			// The start event is sent as type#start, e.g. "link#start", whether or not the send
			// worked; if no branch matched, shareType keeps whatever the item already held.
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo,
					(shareInfo == null ? "" : shareInfo.shareType) + "#start");

			// Covers both a send the SDK refused and an item with no usable field.
			if (!isSendOk) {

				if (listener != null) {
					listener.onFail(shareInfo, "调起微信分享失败");
				}
			}
		}

		return isSendOk;
	}

	private void showSendingMsg() {
		if (mActivity != null) {
			Toast.makeText(mActivity, "正在分享到微信...", Toast.LENGTH_SHORT).show();
		}
	}

	private void shareAsync(final FNShareItem shareInfo, final int scene, final FNShareListener listener) {

		// 取消下载
		if (mLoadImageUrlTask != null) {
			// AsyncTask.cancel makes the old task call onCancelled instead of onPostExecute, so a
			// superseded download never sends.
			mLoadImageUrlTask.hasCancel = true;
			mLoadImageUrlTask.cancel(true);
			mLoadImageUrlTask = null;
		}

		// 网络获取图片会耗时，这里走另外一个线程去获取，提高用户体验
		mLoadImageUrlTask = new LoadImageUrlTask() {

			// Creation time of the task, used only to log how long the download took.
			long start = System.currentTimeMillis();

			// Runs on the UI thread after doInBackground; thumbData is null if the download
			// failed, and the image is still sent.
			@Override
			protected void onPostExecute(byte[] thumbData) {
				// 发送消息到微信
				ShareWechat api = ShareWechat.getInstance();
				SendMessageToWX.Req req = api.shareImgUrl(shareInfo.imageUrl, thumbData);
				req.scene = scene;

				boolean isSendOk = send(req, shareInfo, listener);

				LogUtil.i("size = " + (thumbData == null ? "null" : thumbData.length));
				LogUtil.i("async " + (System.currentTimeMillis() - start) + "ms");
				LogUtil.i("start send \n" + shareInfo);
				LogUtil.i("send " + isSendOk);

				if (!isSendOk) {
					if (listener != null) {
						listener.onFail(shareInfo, "调起微信分享失败");
					}
				}
			}
		};

		mLoadImageUrlTask.execute(shareInfo.imageUrl);
	}

	/**
	 * Null, empty and whitespace-only strings all count as empty.
	 */
	private boolean isNotEmpty(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * Timer and task of the current stay check; they are replaced or cleared only while holding
	 * this object's lock.
	 */
	private Timer mTimer = null;
	private CheckStayInWXTask mTask = null;
	/**
	 * Polling period in milliseconds.
	 */
	private static final int CHECK_INTERVAL = 500;

	/**
	 * Any earlier check is cancelled first; without GET_TASKS no polling happens. Otherwise the
	 * first poll runs at once, then every 500 ms.
	 */
	private synchronized void startCheckStayInWX(Activity activity, FNShareItem shareInfo, FNShareListener listener) {
		cancelCheckStayInWX();

		if (!ShareUtil.hasPermission(activity, "android.permission.GET_TASKS")) {
			LogUtil.i("start check stay cancel, no permission: android.permission.GET_TASKS");
		}

		else {
			LogUtil.i("start check stay");

			mTimer = new Timer();
			mTask = new CheckStayInWXTask(activity, shareInfo, listener);
			mTimer.schedule(mTask, 0, CHECK_INTERVAL);
		}
	}

	private synchronized void cancelCheckStayInWX() {
		LogUtil.i("cancel check stay");

		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;

		if (mTask != null) {
			// The flag stops a run already under way from acting, since Timer.cancel does not
			// interrupt a task that is executing.
			mTask.hasCancel = true;
		}
		mTask = null;
	}

	/**
	 * Infers the share outcome from the top task: success needs WeChat's share screen seen first,
	 * then WeChat's main screen on top.
	 */
	private class CheckStayInWXTask extends TimerTask {
		boolean hasCancel = false;
		boolean hasOpenWXShareUI = false;
		/**
		 * In seconds; with 500 ms polling the check gives up after 150 s, about 300 polls.
		 */
		int CHECK_TIME_OUT = 150;
		ActivityManager am;
		Activity activity;
		FNShareItem item;
		FNShareListener listener;
		long startTime = System.currentTimeMillis();

		CheckStayInWXTask(Activity activity, FNShareItem shareInfo, FNShareListener listener) {
			am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

			this.activity = activity;
			this.item = shareInfo;
			this.listener = listener;

			this.startTime = System.currentTimeMillis();
		}

		@Override
		public void run() {
			// Checked and acted on under the same lock as startCheckStayInWX and cancelCheckStayInWX,
			// so a run that was already under way cannot cancel a newer check.
			synchronized (FNShareImpl.this) {
				if (!hasCancel) {
					// Only the single top task is read; getRunningTasks relies on GET_TASKS, which
					// startCheckStayInWX checked.
					ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
					ComponentName cn = runningTaskInfo.topActivity;

					// 标记已经打开微信分享页面了
					if ("com.tencent.mm.ui.transmit.SendAppMessageWrapperUI".equalsIgnoreCase(cn.getClassName()))
						hasOpenWXShareUI = true;

					if (hasOpenWXShareUI) {
						// 检测到有回到 微信分享结果页
						if ("com.tencent.mm.ui.LauncherUI".equalsIgnoreCase(cn.getClassName())) {
							cancelCheckStayInWX();
						
							activity.runOnUiThread(new Thread() {
								public void run() {
									if (listener != null) {
										listener.onSucceed(item);
									}
								}
							});
						}

						// 已经回到游戏
						else if (mActivity.getPackageName().equalsIgnoreCase(cn.getPackageName())) {
							// Returning to this app, or reaching any app other than WeChat, ends
							// the check without reporting a result.
							cancelCheckStayInWX();
						}

						// 其他app也排除
						else if (!"com.tencent.mm".equals(cn.getPackageName())) {
							cancelCheckStayInWX();
						}
					}

					// 超时停止检测
					if (System.currentTimeMillis() - startTime > (CHECK_TIME_OUT * 1000)) {
						// The elapsed time is in ms, so the limit is 150 * 1000 = 150000.
						cancelCheckStayInWX();
					}
				}
			}
		}
	}

	/**
	 * Debug helper that logs the top task's package and class 20 times, 500 ms apart, on a new
	 * thread.
	 */
	@SuppressWarnings("unused")
	private void testTopAty(Activity activity) {
		final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

		new Thread() {
			public void run() {

				int count = 20;
				while (count-- > 0) {
					ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
					ComponentName cn = runningTaskInfo.topActivity;

					LogUtil.i("top pkg: " + cn.getPackageName() + ", cls: " + cn.getClassName());

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Fetches the image at params[0] in the background and turns it into thumbnail bytes through
	 * ImageUtil; any exception yields null.
	 */
	static class LoadImageUrlTask extends AsyncTask<String, String, byte[]> {

		boolean hasCancel = false;

		@Override
		protected byte[] doInBackground(String... params) {
			byte[] buf = null;

			try {
				Bitmap bm = ImageUtil.getBitmapFromUrl(params[0], 240, 240);
				buf = ImageUtil.getBitmapByteArrayFit32k(bm);
				bm.recycle();
			} catch (Exception e) {

			}

			return buf;
		}
	}

	/**
	 * Every callback stops the stay check and logs a type#succ, #fail or #cancel event, but only
	 * the first callback reaches the caller's listener.
	 */
	private class WrapShareListener implements FNShareListener {
		FNShareListener listener;
		String shareTo;
		boolean hasCall = false;

		WrapShareListener(String shareTo, FNShareListener listener) {
			this.listener = listener;
			this.shareTo = shareTo;
			this.hasCall = false;
		}

		@Override
		public void onSucceed(FNShareItem shareInfo) {
			cancelCheckStayInWX();
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo,
					(shareInfo == null ? "" : shareInfo.shareType) + "#succ");

			if (!hasCall && listener != null) {
				listener.onSucceed(shareInfo);
			}
			hasCall = true;
		}

		@Override
		public void onFail(FNShareItem shareInfo, String errMsg) {
			cancelCheckStayInWX();
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo,
					(shareInfo == null ? "" : shareInfo.shareType) + "#fail");

			if (!hasCall && listener != null) {
				listener.onFail(shareInfo, errMsg);
			}
			hasCall = true;
		}

		@Override
		public void onCancel(FNShareItem shareInfo) {
			cancelCheckStayInWX();
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo,
					(shareInfo == null ? "" : shareInfo.shareType) + "#cancel");
			if (!hasCall && listener != null) {
				listener.onCancel(shareInfo);
			}
			hasCall = true;
		}

	}
	
	/**
	 * Returns whether WeChat is installed and shows a toast when it is not; mActivity must already
	 * be set by init or share.
	 */
	public boolean checkShare(String platform) {
		boolean result = false;
		if(!hasInstallApp()){
			Toast.makeText(mActivity, "您还未安装微信，请选择其它方式分享", Toast.LENGTH_SHORT).show();
		}else{
			result = true;
		}
		
		return result;
	}

    /**
     * Asks PackageManager for WeChat's package; an unknown package throws NameNotFoundException,
     * which is logged and yields false.
     */
    private boolean hasInstallApp() {
    	PackageManager packageManager = mActivity.getPackageManager();
    	
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            if (pkgInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return false;
    }
}
