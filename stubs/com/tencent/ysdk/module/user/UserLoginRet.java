/*
 * Stand-in for Tencent YSDK's UserLoginRet (YSDK sign-in is not rebuilt here): a login outcome
 * or the kept login record. ret 0 and flag 0 mean signed in; platform 1 is QQ, 2 WeChat.
 */
package com.tencent.ysdk.module.user;

public class UserLoginRet {
    public int ret = -1;
    public int flag = -1;
    public String msg = "";
    public int platform = 0;
    public String open_id = "";
    public String pf = "";
    public String pf_key = "";
    public String accessToken = "";
    public String payToken = "";
    public String refreshToken = "";

    public String getAccessToken() {
        return accessToken;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
