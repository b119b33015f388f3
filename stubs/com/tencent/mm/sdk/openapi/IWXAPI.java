/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.openapi.IWXAPI (this old package of the
 * SDK is not served by any registry; only its successor under another package is). The app's link
 * to WeChat (package com.tencent.mm).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	void unregisterApp();

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
