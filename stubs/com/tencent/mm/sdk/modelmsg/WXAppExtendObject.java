/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXAppExtendObject (this old
 * package of the SDK is not served by any registry; only its successor under another package is).
 * An app message with extra info.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public String extInfo;

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString("wx_media_type", "appdata");
		bundle.putString("wx_extInfo", extInfo);
	}
}
