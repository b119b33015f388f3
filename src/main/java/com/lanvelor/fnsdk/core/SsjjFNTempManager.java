/*
 * Manages the guest account and its login flags in SharedPreferences. tempLogin creates a guest
 * uid and name once and reuses them after that. It also sets the auto flag that checkAuto reads
 * later. checkAndSaveNormalLoginFlag records a normal login and clears the auto flag, which hides
 * the guest button from then on. The methods without an Activity read their preferences through
 * the context saved in SsjjFNLogManager, so logAppOpen must have run before they are called.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 游客账号：账号与各标志保存在 SharedPreferences
 */
public class SsjjFNTempManager {

    private static final String PREFS = "fnsdk_temp";
    private static final String KEY_UID = "temp_uid";
    private static final String KEY_NAME = "temp_name";
    private static final String KEY_AUTO = "flag_temp_auto"; // 上次登录的是游客
    private static final String KEY_NORMAL = "flag_normal_login"; // 本机已有过QQ/微信登录
    private static final String KEY_BIND = "bind_login_type"; // 游客绑定的登录方式

    private static SsjjFNTempManager sInstance;

    public static synchronized SsjjFNTempManager getInstance() {
        if (sInstance == null) {
            sInstance = new SsjjFNTempManager();
        }
        return sInstance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Depends on SsjjFNLogManager.logAppOpen having stored a context; before that, the context is
     * null.
     */
    private SharedPreferences prefs() {
        return prefs(SsjjFNLogManager.getInstance().getContext());
    }

    /**
     * 游客登录：首次生成游客账号并保存，记下"上次为游客登录"，回调 code 0 与 temp_uid、temp_name
     */
    public void tempLogin(Activity activity, boolean isAuto, SsjjFNListener listener) {
        LogUtil.i("tempLogin isAuto: " + isAuto);
        SharedPreferences sp = prefs(activity);
        String uid = sp.getString(KEY_UID, null);
        String name = sp.getString(KEY_NAME, null);
        // Created only the first time. The uid is "t" plus the first 15 hex characters of an MD5
        // of the device id and the nanoTime, 16 characters in all. The name adds the last 6
        // characters of the uid, starting at index 10.
        if (uid == null) {
            uid = "t" + SsjjFNUtility.md5(SsjjFNLogManager.getInstance().getmDid() + System.nanoTime())
                    .substring(0, 15);
            name = "游客" + uid.substring(uid.length() - 6);
            sp.edit().putString(KEY_UID, uid).putString(KEY_NAME, name).commit();
        }
        // Set on every guest login, so checkAuto returns true until a normal login or clearFlag
        // resets it.
        sp.edit().putBoolean(KEY_AUTO, true).commit();

        SsjjFNParams data = new SsjjFNParams();
        data.add("temp_uid", uid);
        data.add("temp_name", name);
        if (listener != null) {
            listener.onCallback(0, "游客登录成功", data);
        }
    }

    public boolean checkAuto(Activity activity) {
        return prefs(activity).getBoolean(KEY_AUTO, false);
    }

    public boolean hasTempLogin() {
        return prefs().getString(KEY_UID, null) != null;
    }

    public void setBindLoginType(String loginType) {
        prefs().edit().putString(KEY_BIND, loginType).commit();
    }

    public void checkAndSaveNormalLoginFlag(Activity activity) {
        // Both flags are written in one commit, so afterwards needShowTempLoginButton returns
        // false and checkAuto returns false.
        prefs(activity).edit().putBoolean(KEY_NORMAL, true).putBoolean(KEY_AUTO, false).commit();
    }

    public boolean needShowTempLoginButton(Activity activity) {
        return !prefs(activity).getBoolean(KEY_NORMAL, false);
    }

    public void clearFlag(Activity activity) {
        prefs(activity).edit().remove(KEY_AUTO).remove(KEY_NORMAL).commit();
    }

    public void clearBind(Activity activity) {
        prefs(activity).edit().remove(KEY_BIND).commit();
    }

    public void clearTemp(Activity activity) {
        prefs(activity).edit().remove(KEY_UID).remove(KEY_NAME).commit();
    }
}
