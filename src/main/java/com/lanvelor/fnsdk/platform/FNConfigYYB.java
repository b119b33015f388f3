/*
 * Mutable static settings for the YYB channel: ids for the game, the platform and the QQ and
 * WeChat apps, the pay environment, the notify URL, and switches that choose how a recharge
 * proceeds.
 */
package com.lanvelor.fnsdk.platform;

/**
 * 应用宝（YSDK）渠道配置
 */
public class FNConfigYYB {

    public static String fn_gameId = "1001";

    public static String fn_platformId = "305";

    public static String fn_platformTag = "yyb";

    public static String qqAppId = "1105000001";

    public static String wxAppId = "wx0000000000000001";

    /** 支付环境：test 沙箱 / release 现网 */
    public static String env = "test";

    /**
     * 支付通知地址，须含 "fnsdk"：余额查询与道具直购地址由它把 "fnsdk" 换成 "fnapi" 得到
     */
    public static String notifyUrl = "";

    /** 充值时玩家能否修改金额 */
    public static boolean isCanChange = false;

    /** 是否使用道具直购 */
    public static boolean isDaojuPay = false;

    /** 是否先下单成功再拉起支付 */
    public static boolean isDoPayAfterOrderSuc = true;

    /** 是否做广点通激活 */
    public static boolean isOpenGDTActivate = false;

    public static String gdt_uid = "";
}
