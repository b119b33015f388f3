/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelbiz.JumpToBizProfile (this old
 * package of the SDK is not served by any registry; only its successor under another package is).
 * Req opens an official account's profile page.
 */
package com.tencent.mm.sdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class JumpToBizProfile {

	public static class Req extends BaseReq {

		public String toUserName;
		public String extMsg;
		public int profileType;

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("wx_req_type", "jump_to_biz_profile");
			bundle.putString("wx_toUserName", toUserName);
			bundle.putInt("wx_profileType", profileType);
			bundle.putString("wx_extMsg", extMsg);
		}
	}
}
