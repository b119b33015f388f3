/*
 * Stand-in for the QQ open SDK's com.tencent.tauth.IUiListener (the QQ SDK is not served by any
 * registry): the listener of a QQ share's outcome.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
