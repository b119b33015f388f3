/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXWebpageObject (this old
 * package of the SDK is not served by any registry; only its successor under another package is).
 * A link message.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString("wx_media_type", "webpage");
		bundle.putString("wx_webpageUrl", webpageUrl);
	}
}
