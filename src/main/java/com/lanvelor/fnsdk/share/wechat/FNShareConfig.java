/*
 * Static WeChat share settings: the open-platform app id taken from FNConfigYYB, plus this
 * plugin's tag and id.
 */
package com.lanvelor.fnsdk.share.wechat;

import com.lanvelor.fnsdk.platform.FNConfigYYB;

public class FNShareConfig {
	/**
	 * 微信开放平台appid
	 */
	public static String wxAppKey = FNConfigYYB.wxAppId;
	
	public static String fn_pluginTag = "wechat";
	
	public static String fn_pluginId = "8";
}
