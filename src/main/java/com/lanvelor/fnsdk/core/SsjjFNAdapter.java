/*
 * Defines the contract a channel implementation fulfils so that SsjjFNSDK can forward each call to
 * it. SsjjFNSDK creates one instance by reflection in its init, then passes login, payment,
 * logging, exit and activity lifecycle calls straight through. Most methods are abstract, so every
 * implementation must supply them. switchUser, showPlatformExitDialog and onNewIntent have empty
 * bodies, so a channel only overrides them when it needs them. isIn is a helper that lets
 * isSurportFunc test a name against a set of supported function tags.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;

/**
 * 渠道适配器，SsjjFNSDK 把各接口交给它
 */
public abstract class SsjjFNAdapter {

    /**
     * 渠道是否支持某个可选功能（SsjjFNTag.FUNC_*）
     */
    public abstract boolean isSurportFunc(String name);

    public abstract void init(Activity a, SsjjFNInitListener listener);

    public abstract void login(Activity a);

    public abstract void logout(Activity a);

    /** 可选功能，渠道不支持时什么也不做 */
    public void switchUser(Activity a) {
    }

    /** 可选功能，渠道不支持时什么也不做 */
    public void showPlatformExitDialog(SsjjFNExitDialogListener listener) {
    }

    public abstract void setUserListener(SsjjFNUserListener listener);

    public abstract SsjjFNUserListener getUserListener();

    public abstract void pay(Activity a, SsjjFNProduct productInfo, SsjjFNPayListener listener);

    public abstract void showUserCenter(Activity a);

    public abstract void showGameCenter(Activity a);

    public abstract void setOauthData(Activity a, String oauthData);

    public abstract void logLoginFinish(String uid);

    public abstract void logEnterGame(String roleId, String roleName, String roleLevel, String serverId,
                                      String serverName);

    public abstract void logSelectServer(String roleLevel, String userName, String serverId);

    public abstract void logCreateRole(String roleId, String roleName, String serverId, String serverName);

    public abstract void logRoleLevel(String roleLevel, String serverId);

    public abstract void exit(SsjjFNExitListener listener);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onRestart();

    public abstract void onDestroy();

    /**
     * Empty by default, so SsjjFNSDK.onNewIntent does nothing unless the channel overrides it.
     */
    public void onNewIntent(Intent intent) {
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Compares with n.equals(name), so a null name gives false; with no names passed, the loop is
     * skipped and the result is false.
     */
    protected boolean isIn(String name, String... names) {
        for (String n : names) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
