/*
 * Stand-in for Tencent YSDK's WakeupRet (YSDK sign-in is not rebuilt here): the outcome of a
 * wake-up by the QQ or WeChat app.
 */
package com.tencent.ysdk.module.user;

public class WakeupRet {
    public int flag = -1;
}
