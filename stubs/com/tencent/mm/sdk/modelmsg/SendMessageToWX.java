/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.SendMessageToWX (this old
 * package of the SDK is not served by any registry; only its successor under another package is).
 * Req sends a message to a chat (scene 0) or the moments (scene 1).
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public WXMediaMessage message;
		public int scene;

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("wx_req_type", "send_message");
			bundle.putInt("wx_scene", scene);
			bundle.putString("wx_title", message.title);
			bundle.putString("wx_description", message.description);
			bundle.putByteArray("wx_thumbData", message.thumbData);
			if (message.mediaObject != null) {
				message.mediaObject.serialize(bundle);
			}
		}
	}
}
