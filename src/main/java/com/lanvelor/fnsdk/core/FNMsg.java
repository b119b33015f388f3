/*
 * Holds mutable static prompt strings shown to guest users about binding an account before or
 * after paying.
 */
package com.lanvelor.fnsdk.core;

/**
 * 提示语，渠道适配器可在初始化时改写
 */
public class FNMsg {

    public static String MSG_BIND_WHEN_PAY = "您当前为游客账号，请先绑定账号再充值";

    public static String MSG_BIND_DELAY = "您当前为游客账号，请尽快绑定账号";

    public static String MSG_OAUTH_HAS_BIND = "该账号已经绑定过其他游客帐号";
}
