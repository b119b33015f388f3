/*
 * Plugin tag and id, and a QQ app id copied from FNConfigYYB when the class loads.
 */
package com.lanvelor.fnsdk.share.tencent;

import com.lanvelor.fnsdk.platform.FNConfigYYB;

public class FNShareConfig {  
	
	public static String fn_pluginTag = "tencent";
	public static String fn_pluginId = "10";
	
	public static String qqAppId;
	
	static {
		qqAppId = FNConfigYYB.qqAppId;
	}
}
