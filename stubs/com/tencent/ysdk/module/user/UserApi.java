/*
 * Stand-in for Tencent YSDK's UserApi (YSDK sign-in is not rebuilt here): autoLogin notifies the
 * kept login record, see YSDKApi.
 */
package com.tencent.ysdk.module.user;

import com.tencent.ysdk.api.YSDKApi;

public class UserApi {
    private static final UserApi sInstance = new UserApi();

    public static UserApi getInstance() {
        return sInstance;
    }

    public void autoLogin() {
        YSDKApi.autoLogin();
    }
}
