/*
 * Stand-in for Tencent YSDK's YSDKApi (sign-in and billing are not rebuilt here).
 * Sign-in: login(platform) signs in this device's stand-in account of that platform (openid
 * "qq_10001" or "wx_10002", the same each time) and keeps it as the login record; autoLogin notifies
 * the kept record (flag 0) or flag 3100 when there is none; logout drops it. Billing: recharge
 * and buyGoods answer unpaid (ret 0, PAYCANCEL, nothing saved) unless a test called
 * setNextPayPaid(); a paid recharge credits realSaveNum / 10 yuan to the signed-in openid's
 * balance, which the fn server stand-in reads (getBalance) and takes from (takeBalance).
 * Every notification comes later on the main looper, never inside the call.
 */
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.HashMap;
import java.util.Map;

public class YSDKApi {
    private static UserListener sUserListener;
    // the kept login record: platform 0 when nobody is signed in
    private static int sPlatform = 0;
    private static String sOpenId = null;
    private static final Map<String, Double> sBalances = new HashMap<String, Double>();
    private static boolean sNextPayPaid = false;

    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * This stub ignores the intent, so OnWakeupNotify never comes, whereas YSDK reads wake-up and
     * WeChat sign-in results from it.
     */
    public static void handleIntent(Intent intent) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void setUserListener(UserListener listener) {
        sUserListener = listener;
    }

    /**
     * The listener is dropped in this stub, whereas YSDK asks it for extra data when it reports a
     * crash.
     */
    public static void setBuglyListener(BuglyListener listener) {
    }

    public static void login(ePlatform platform) {
        sPlatform = platform.val();
        sOpenId = (sPlatform == 1 ? "qq_" : "wx_") + (10000 + sPlatform);
        notifyLogin();
    }

    // UserApi.getInstance().autoLogin()
    public static void autoLogin() {
        notifyLogin();
    }

    public static void logout() {
        sPlatform = 0;
        sOpenId = null;
    }

    public static void getLoginRecord(UserLoginRet ret) {
        if (sOpenId == null) {
            ret.ret = 1;
            ret.flag = 3100;
            ret.msg = "no login record";
            return;
        }
        ret.ret = 0;
        ret.flag = 0;
        ret.msg = "";
        ret.platform = sPlatform;
        ret.open_id = sOpenId;
        ret.pf = (sPlatform == 1 ? "desktop_m_qq" : "desktop_m_wx") + "-ysdk";
        ret.pf_key = "pfkey_" + sOpenId;
        ret.accessToken = "at_" + sOpenId;
        ret.payToken = sPlatform == 1 ? "pt_" + sOpenId : "";
        ret.refreshToken = "rt_" + sOpenId;
    }

    private static void notifyLogin() {
        final UserLoginRet ret = new UserLoginRet();
        getLoginRecord(ret);
        final UserListener listener = sUserListener;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.OnLoginNotify(ret);
                }
            }
        });
    }

    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] resData,
                                String ysdkExt, PayListener listener) {
        final PayRet ret = new PayRet();
        ret.ret = 0;
        ret.flag = 0;
        if (takeNextPayPaid()) {
            ret.payState = PayRet.PAYSTATE_PAYSUCC;
            ret.realSaveNum = Integer.parseInt(saveValue);
            if (sOpenId != null) {
                credit(sOpenId, ret.realSaveNum / 10.0);
            }
        } else {
            ret.payState = PayRet.PAYSTATE_PAYCANCEL;
        }
        notifyPay(listener, ret);
    }

    public static void buyGoods(String zoneId, String urlParams, byte[] resData, String ysdkExt, PayListener listener) {
        final PayRet ret = new PayRet();
        ret.ret = 0;
        ret.flag = 0;
        ret.payState = takeNextPayPaid() ? PayRet.PAYSTATE_PAYSUCC : PayRet.PAYSTATE_PAYCANCEL;
        notifyPay(listener, ret);
    }

    private static void notifyPay(final PayListener listener, final PayRet ret) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.OnPayNotify(ret);
                }
            }
        });
    }

    // only a test calls this: the next recharge or buyGoods pays
    public static synchronized void setNextPayPaid() {
        sNextPayPaid = true;
    }

    private static synchronized boolean takeNextPayPaid() {
        boolean paid = sNextPayPaid;
        sNextPayPaid = false;
        return paid;
    }

    private static synchronized void credit(String openId, double yuan) {
        sBalances.put(openId, getBalance(openId) + yuan);
    }

    // the balance in yuan that the fn server stand-in reports
    public static synchronized double getBalance(String openId) {
        Double balance = sBalances.get(openId);
        return balance == null ? 0 : balance;
    }

    // false and nothing taken when the balance is short
    public static synchronized boolean takeBalance(String openId, double yuan) {
        double balance = getBalance(openId);
        if (balance < yuan) {
            return false;
        }
        sBalances.put(openId, balance - yuan);
        return true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
