/*
 * Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (the QQ SDK is not served by any
 * registry). A share starts QQ's share screen (package com.tencent.mobileqq) for result, with
 * the share's bundle as extras: shareToQQ with request code 10103 and action ACTION_SHARE_TO_QQ,
 * shareToQzone and publishToQzone with request code 10104 and actions ACTION_SHARE_TO_QZONE /
 * ACTION_PUBLISH_TO_QZONE. QQ answers with a result intent whose "result" extra is
 * "complete" (with "response", a JSON string), "error" (with "error_code", "error_message",
 * "error_detail") or "cancel"; handleResultData reads it.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private static final String QQ_PACKAGE = "com.tencent.mobileqq";
	private static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.action.SHARE_TO_QQ";
	private static final String ACTION_SHARE_TO_QZONE = "com.tencent.tauth.action.SHARE_TO_QZONE";
	private static final String ACTION_PUBLISH_TO_QZONE = "com.tencent.tauth.action.PUBLISH_TO_QZONE";

	private final String mAppId;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/**
	 * The listener is ignored in this stub, unlike the QQ SDK, which keeps it for the share's
	 * outcome.
	 */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		startQQ(activity, ACTION_SHARE_TO_QQ, params, 10103);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		startQQ(activity, ACTION_SHARE_TO_QZONE, params, 10104);
	}

	public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
		startQQ(activity, ACTION_PUBLISH_TO_QZONE, params, 10104);
	}

	private void startQQ(Activity activity, String action, Bundle params, int requestCode) {
		Intent intent = new Intent(action);
		intent.setPackage(QQ_PACKAGE);
		intent.putExtras(params);
		intent.putExtra("appid", mAppId);
		activity.startActivityForResult(intent, requestCode);
	}

	public void releaseResource() {
	}

	/**
	 * Reads QQ's result intent and tells the listener: complete, error or cancel (also when there
	 * is no result).
	 */
	public static void handleResultData(Intent data, IUiListener listener) {
		String result = data == null ? null : data.getStringExtra("result");
		if ("complete".equals(result)) {
			String response = data.getStringExtra("response");
			try {
				listener.onComplete(new JSONObject(response == null ? "{}" : response));
			} catch (JSONException e) {
				listener.onError(new UiError(-4, "返回数据解析错误", response));
			}
		} else if ("error".equals(result)) {
			listener.onError(new UiError(data.getIntExtra("error_code", -1),
					data.getStringExtra("error_message"), data.getStringExtra("error_detail")));
		} else {
			listener.onCancel();
		}
	}
}
