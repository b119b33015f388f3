/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (this old package of
 * the SDK is not served by any registry; only its successor under another package is).
 * isWXAppInstalled asks the package manager for com.tencent.mm, getWXAppSupportAPI is that
 * package's versionCode (0 when missing), sendReq starts WeChat (action
 * com.tencent.mm.action.SEND_REQ, package com.tencent.mm) with the request's fields as extras
 * ("wx_appid", "wx_req_type", "wx_transaction", ...), handleIntent reads a response intent
 * (extras "wx_resp_errCode", "wx_resp_errStr", "wx_resp_transaction") and calls onResp; an intent
 * without "wx_resp_errCode" is not WeChat's and gives false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

	/**
	 * checkSignature is ignored in this stub, whereas in the WeChat SDK true makes it verify
	 * WeChat's signing certificate first.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context, appId);
	}

	private static class WXApi implements IWXAPI {

		private final Context mContext;
		private String mAppId;

		WXApi(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			mAppId = appId;
			return true;
		}

		@Override
		public void unregisterApp() {
		}

		private PackageInfo getWXPackage() {
			try {
				return mContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}

		@Override
		public boolean isWXAppInstalled() {
			return getWXPackage() != null;
		}

		@Override
		public int getWXAppSupportAPI() {
			PackageInfo info = getWXPackage();
			return info == null ? 0 : info.versionCode;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Bundle bundle = new Bundle();
			req.toBundle(bundle);
			Intent intent = new Intent("com.tencent.mm.action.SEND_REQ");
			intent.setPackage("com.tencent.mm");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			intent.putExtra("wx_appid", mAppId);
			try {
				mContext.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra("wx_resp_errCode")) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra("wx_resp_errCode", 0);
			resp.errStr = intent.getStringExtra("wx_resp_errStr");
			resp.transaction = intent.getStringExtra("wx_resp_transaction");
			handler.onResp(resp);
			return true;
		}
	}
}
