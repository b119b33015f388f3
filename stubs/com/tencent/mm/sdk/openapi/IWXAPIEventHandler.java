/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.openapi.IWXAPIEventHandler (this old
 * package of the SDK is not served by any registry; only its successor under another package is).
 * Told of WeChat's responses by IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	void onResp(BaseResp resp);
}
