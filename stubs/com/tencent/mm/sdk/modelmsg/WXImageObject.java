/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXImageObject (this old package
 * of the SDK is not served by any registry; only its successor under another package is). An
 * image message, by path or by data.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public String imagePath;
	public byte[] imageData;

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString("wx_media_type", "image");
		bundle.putString("wx_imagePath", imagePath);
		bundle.putByteArray("wx_imageData", imageData);
	}
}
