/*
 * Holds one shared listener for YYB-specific results; it only logs each callback's code and
 * message and ignores the data.
 */
package com.lanvelor.fnsdk.platform;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;

/**
 * 应用宝特有功能的回调（如查询个人信息）
 */
public class FNSpecialAdapterYYB {

    public static SsjjFNListener fnListener = new SsjjFNListener() {

        @Override
        public void onCallback(int code, String msg, SsjjFNParams data) {
            LogUtil.i("yyb special callback: " + code + " " + msg);
        }
    };
}
