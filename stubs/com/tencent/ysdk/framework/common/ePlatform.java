/*
 * Stand-in for Tencent YSDK's ePlatform (YSDK is not rebuilt here): the login platforms,
 * QQ is platform 1 and WX (WeChat) 2, as UserLoginRet.platform gives them.
 */
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    QQ(1),
    WX(2);

    private final int value;

    ePlatform(int value) {
        this.value = value;
    }

    public int val() {
        return value;
    }
}
