/*
 * Stand-in for the WeChat open SDK's com.tencent.mm.sdk.modelbase.BaseResp (this old package of
 * the SDK is not served by any registry; only its successor under another package is). WeChat's
 * answer to a request (errCode 0 ok, -2 user cancel).
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	public int errCode;
	public String errStr;
	public String transaction;
}
