/*
 * Static game and platform settings; the first three default to the YYB channel's values, which
 * are read when this class is initialized.
 */
package com.lanvelor.fnsdk.platform;

/**
 * fn SDK 的游戏与平台配置；渠道适配器创建时用自己的配置改写前三项
 */
public class FNConfig {

    public static String fn_gameId = FNConfigYYB.fn_gameId;

    public static String fn_platformId = FNConfigYYB.fn_platformId;

    public static String fn_platformTag = FNConfigYYB.fn_platformTag;

    /**
     * fn 服务器地址（不带结尾的 "/"），SDK 在其后拼接自己的接口路径；为空时所有请求失败
     */
    public static String fn_serverUrl = "";
}
