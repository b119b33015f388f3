/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelmsg.WXMediaMessage (this old package
 * of the SDK is not served by any registry; only its successor under another package is). A
 * message's title, description, thumbnail and media object.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** The content of a message; serialize puts its fields into the request's extras. */
	public interface IMediaObject {
		void serialize(Bundle bundle);
	}
}
