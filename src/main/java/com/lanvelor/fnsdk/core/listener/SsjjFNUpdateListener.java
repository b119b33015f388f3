/*
 * Version-update callbacks, one per outcome: a normal or forced update cancelled or loading, no
 * new version, network, SD card or check failure, or an exception message.
 */
package com.lanvelor.fnsdk.core.listener;

public interface SsjjFNUpdateListener {

    void onCancelNormalUpdate();

    void onCancelForceUpdate();

    void onException(String exception);

    void onForceUpdateLoading();

    void onNetWorkError();

    void onNormalUpdateLoading();

    void onNotNewVersion();

    void onNotSDCard();

    void onCheckVersionFailure();
}
