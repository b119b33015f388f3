/*
 * Returns the platform id that SsjjFNLogManager copied from FNConfig when SsjjFNSDK.init ran.
 */
package com.lanvelor.fnsdk.core;

public class FNInfo {

    /**
     * 本包的原始平台id（未被渠道适配器改写前的 fn_platformId）
     */
    public static String getRawFNPid() {
        return SsjjFNLogManager.fnPlatId;
    }
}
