/*
 * Singleton that pairs WeChat responses with the requests that caused them. A sender records each
 * request's transaction string with its item and listener. When WeChat's result intent reaches
 * handleWeixin, onResp removes the matching record and reports success, cancel or failure. init
 * must supply the IWXAPI first; until then handleWeixin returns false.
 */
package com.lanvelor.fnsdk.share.wechat;

import android.app.Activity;
import android.content.Intent;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信回调：记住每个发出的请求，微信返回结果时通知该请求的监听
 */
public class ShareWechatCallback implements IWXAPIEventHandler {

	private static ShareWechatCallback mInstance = null;

	private IWXAPI mApi = null;

	/** 按 transaction 记录的请求 */
	private final Map<String, SendInfo> mSendInfos = new HashMap<String, SendInfo>();

	public static class SendInfo {
		public FNShareItem item;
		public FNShareListener listener;
	}

	private ShareWechatCallback() {
	}

	public synchronized static ShareWechatCallback getInstance() {
		if (mInstance == null) {
			mInstance = new ShareWechatCallback();
		}
		return mInstance;
	}

	public void init(Activity activity, IWXAPI api) {
		mApi = api;
	}

	public void onSend(BaseReq req, SendInfo sendInfo) {
		// A repeated transaction string replaces the earlier record, so only the last listener
		// stored for it is called.
		mSendInfos.put(req.transaction, sendInfo);
	}

	/**
	 * @return 是否是微信的回调
	 */
	public boolean handleWeixin(Intent intent) {
		if (mApi == null) {
			return false;
		}
		return mApi.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {
		LogUtil.i("wx onResp errCode: " + resp.errCode + ", errStr: " + resp.errStr + ", transaction: " + resp.transaction);

		// remove makes each record answer only once; an unknown transaction, or a record without a
		// listener, is ignored.
		SendInfo sendInfo = mSendInfos.remove(resp.transaction);
		if (sendInfo == null || sendInfo.listener == null) {
			return;
		}

		switch (resp.errCode) {
		case 0: // 成功
			sendInfo.listener.onSucceed(sendInfo.item);
			break;
		case -2: // 用户取消
			sendInfo.listener.onCancel(sendInfo.item);
			break;
		default:
			sendInfo.listener.onFail(sendInfo.item, resp.errStr);
			break;
		}
	}
}
