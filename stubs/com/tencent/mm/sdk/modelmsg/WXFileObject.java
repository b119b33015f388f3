/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXFileObject (this old package
 * of the SDK is not served by any registry; only its successor under another package is). A file
 * message.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXFileObject implements WXMediaMessage.IMediaObject {

	public byte[] fileData;

	@Override
	public void serialize(Bundle bundle) {
		bundle.putString("wx_media_type", "file");
		bundle.putByteArray("wx_fileData", fileData);
	}
}
