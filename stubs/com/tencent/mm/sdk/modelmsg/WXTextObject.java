/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXTextObject (this old package
 * of the SDK is not served by any registry; only its successor under another package is). A text
 * message.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString("wx_media_type", "text");
		bundle.putString("wx_text", text);
	}
}
