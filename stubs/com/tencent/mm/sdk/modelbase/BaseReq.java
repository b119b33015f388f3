/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelbase.BaseReq (this old package of
 * the SDK is not served by any registry; only its successor under another package is). A request
 * to WeChat; toBundle puts its fields into the intent that starts WeChat.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

	public String transaction;

	public void toBundle(Bundle bundle) {
		bundle.putString("wx_transaction", transaction);
	}
}
