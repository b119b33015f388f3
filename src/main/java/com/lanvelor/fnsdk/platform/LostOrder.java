/*
 * Plain record of one order: player and role, server, amount as a string, order id, callback info
 * and a long time value.
 */
package com.lanvelor.fnsdk.platform;

/**
 * 一笔充值订单，支付回调后据此查询余额和通知发货
 */
public class LostOrder {

    public String roleId;
    public String money;
    public String orderId;
    public String serverId;
    public String callbackInfo;
    public String uid;
    public long time;
}
