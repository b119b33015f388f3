/*
 * Plain data holder for one purchase: player, role and server identity, the product bought, the
 * price in yuan as a string, and an exchange rate.
 */
package com.lanvelor.fnsdk.core.entity;

public class SsjjFNProduct {

    public String uid;
    public String callbackInfo;
    public String coinName;
    public String gameName;
    public String level;
    public String payWay;
    /** 支付金额（元） */
    public String price;
    public String productCount;
    public String productDesc;
    public String productId;
    public String productName;
    /** 兑换比率 */
    public int rate;
    public String roleId;
    public String roleName;
    public String serverId;
}
