/*
 * Login result fields for a YYB user: the login type, open id, pf values and three tokens.
 */
package com.lanvelor.fnsdk.platform;

/**
 * 应用宝登录用户
 */
public class FNYybUser {

    public int loginType;
    public String openId;
    public String pf;
    public String pfKey;
    public String accessToken;
    public String payToken;
    public String refreshToken;
}
