/*
 * Connects the generic FN SDK adapter contract to the YSDK login and payment APIs. One host
 * Activity is kept in a static field, and the session state lives in instance fields. login()
 * starts YSDK auto-login, a temp-account login or a QQ/WX choice dialog, and ysdkUserListener
 * turns every YSDK login result into SsjjFNUserListener callbacks. A recharge payment gets an
 * order id, checks the server-side balance, then either spends that balance or starts
 * YSDKApi.recharge, whose result ysdkNewPayListener confirms by balance polling and a pay-notify
 * request. An item-purchase path creates a server order and calls YSDKApi.buyGoods instead; init
 * must run first because the lifecycle forwards use the stored Activity.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.FNMsg;
import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNAdapter;
import com.lanvelor.fnsdk.core.SsjjFNException;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNTempManager;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.UpdateUtil;
import com.lanvelor.fnsdk.core.entity.FNOauthData;
import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNOrderListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserApi;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FNAdapterYYB extends SsjjFNAdapter {

    /**
     * Host Activity shared by all instances. init keeps the first one it sees, while login, pay
     * and daojuPay overwrite it with the Activity they receive. Dialogs, toasts, timers and every
     * YSDK lifecycle forward use it, so it must be set before any of them run.
     */
    private static Activity _activity;

    /**
     * Chooses how flag 3100 (login state expired) in OnLoginNotify logs in again. LOGIN_FN reopens
     * the choice dialog; the other two go straight to qqLogin or weixinLogin. login() resets it to
     * LOGIN_FN on every call.
     */
    public enum LoginWay {
        LOGIN_FN, // FN登录
        LOGIN_SPECIAL_QQ, // 指定QQ
        LOGIN_SPECIAL_WEIXIN, // 指定微信
    }

    /**
     * Login-type codes. They are written into the login ext JSON and pick payToken or accessToken
     * and the session_id/session_type pair in every server request; any value other than
     * LOGINTYPE_QQ is treated as WX there.
     */
    public int LOGINTYPE_QQ = 1;
    public int LOGINTYPE_WX = 2;

    public int LOGINTYPE_TEMP = 3;
    /**
     * Set true only when doLoginNotify accepts a successful login, and reset to false when a QQ,
     * WX or FN login starts. The timeout tasks read it from the Timer thread, hence volatile.
     */
    private volatile boolean isAuthority;
    /**
     * Authorization timeout in milliseconds: 60 * 1000 = 60 s.
     */
    private int authorityTime = 60 * 1000;
    private String fnYybFile = null;
    private String MID = "";
    /**
     * Order id returned by SsjjFNLogManager.getOrderId for the current purchase. The part before
     * the first underscore is the order id sent to the server, and the whole value prefixes the
     * callback info; for example "A1_x" gives orderId "A1" and callback_info "A1_xSSJJ" followed
     * by the game's callbackInfo.
     */
    private String mFNSDKOrderId;

    /**
     * True after a failed YSDK login result or a pay result with flag 3100. login() then skips
     * YSDK auto-login and uses the temp account or the choice dialog.
     */
    public boolean isAccessTokenInvalid = false;
    public LoginWay way = LoginWay.LOGIN_FN;

    private SsjjFNUserListener mUserListener;
    private SsjjFNPayListener mPayListener;
    private FNYybUser mUser;
    /**
     * Login type of the account last reported to the game, including LOGINTYPE_TEMP after a guest
     * login. doNormalLoginSucceed saves it as the bind type when a temp login exists.
     */
    public int mLoginType = LOGINTYPE_QQ;
    private String mUid;
    private String mServerId = null;

    /**
     * Counts login() calls. OnLoginNotify only records token validity while it is 0, and
     * doLoginNotify compares it with loginCallback2GameCount so the game gets at most one success
     * per call.
     */
    public volatile int invokeLoginCount = 0; // 0表示游戏尚未调用登录接口
    /**
     * Number of QQ/WX login successes reported to the game. doLoginNotify reports a new success
     * only while this is below invokeLoginCount; for example, two login() calls allow two reports.
     */
    private volatile int loginCallback2GameCount = 0;

    /**
     * Wall-clock time in ms of the last accepted pay() call, used by the 8 s throttle.
     */
    private long lastClickPayTime = 0;

    /**
     * Copy of the product being paid through the recharge path. Its uid goes into every balance
     * and notify request, and its rate turns the delivered amount back into money.
     */
    private SsjjFNProduct mSsjjFNProduct;

    /**
     * Order built just before YSDKApi.recharge. ysdkNewPayListener takes it and clears the field,
     * so each recharge result is paired with at most one order.
     */
    private LostOrder mLastLostOrders = null;

    /**
     * 发送统计事件
     *
     * @param eventName
     * @param eventValue
     */
    private void sendEvent(String eventName, String eventValue) {
        // Logs the event locally, then forwards it through SsjjFNLogManager under the raw platform
        // id; callers build the value as an '@'-joined string.
        LogUtil.i("send " + eventName + " -> " + eventValue);
        SsjjFNLogManager.getInstance().sendEvent(_activity, SsjjFNLogManager.fnPlatId, eventName, eventValue);
    }

    /**
     * Copies this channel's game id, platform id and tag into the shared FNConfig, so any code
     * that reads FNConfig after construction sees them.
     */
    FNAdapterYYB() {
        FNConfig.fn_gameId = FNConfigYYB.fn_gameId;
        FNConfig.fn_platformId = FNConfigYYB.fn_platformId;
        FNConfig.fn_platformTag = FNConfigYYB.fn_platformTag;
    }

    /**
     * Reports only the logout function as supported.
     */
    @Override
    public boolean isSurportFunc(String name) {
        return isIn(name, SsjjFNTag.FUNC_logout);
    }

    /**
     * Runs on the UI thread. When a different Activity is already stored, its launch intent is
     * still handed to YSDK and the new Activity is finished, so the first host stays in place.
     * Otherwise the Activity is stored, both login counters are reset, the bind prompts are
     * replaced, the YSDK user and crash listeners are registered and YSDK handles the launch
     * intent before success is reported. A login result arriving before the game calls login()
     * only records token validity in OnLoginNotify.
     */
    @Override
    public void init(final Activity a, SsjjFNInitListener listener) {

        a.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (_activity != null && !(_activity.equals(a))) {
                    YSDKApi.handleIntent(a.getIntent());
                    a.finish();
                } else {
                    _activity = a;
                    invokeLoginCount = 0;
                    loginCallback2GameCount = 0;
                    // Replaces the process-wide FNMsg bind prompts with texts that name WX and QQ.
                    FNMsg.MSG_BIND_WHEN_PAY = "您当前为游客账号，为防止账号丢失，请先绑定微信/QQ再充值";
                    FNMsg.MSG_BIND_DELAY = "您当前为游客账号，为防止账号丢失，请先绑定微信/QQ，绑定后更有等级大礼等你拿";
                    FNMsg.MSG_OAUTH_HAS_BIND = "您的微信/QQ号已经绑定过其他游客帐号，请登录别的微信/QQ号绑定";
                    SsjjFNLogManager.getInstance().logAppOpen(a);
                    YSDKApi.onCreate(a);
                    YSDKApi.setUserListener(ysdkUserListener);
                    YSDKApi.setBuglyListener(ysdkBuglyListener);
                    UserLoginRet ret = new UserLoginRet();
                    YSDKApi.getLoginRecord(ret);
                    YSDKApi.handleIntent(a.getIntent());

                    if (listener != null) {
                        listener.onSucceed();
                    }
                }
            }
        });
    }

    /**
     * Login entry point, run on the UI thread. Each call resets the authorization flag and the
     * login way, and increments invokeLoginCount, which lets doLoginNotify forward one more
     * success. With a valid token, YSDK auto-login runs and its result arrives in OnLoginNotify.
     * With an invalid token, the temp account logs in automatically if the temp manager allows it;
     * otherwise the QQ/WX choice dialog opens.
     */
    @Override
    public void login(final Activity activity) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                _activity = activity;
                isAuthority = false;
                way = LoginWay.LOGIN_FN;
                invokeLoginCount++;
                LogUtil.i("登录接口调用次数：" + invokeLoginCount);
                SsjjFNLogManager.getInstance().logBeforeLogin();
                if (isAccessTokenInvalid) {
                    if (SsjjFNTempManager.getInstance().checkAuto(activity)) {
                        LogUtil.i("temp login auto");
                        tempLogin(activity, true);
                    } else {
                        showSelectLoginDialog(activity);
                    }
                } else {
                    UserApi.getInstance().autoLogin();
                }
            }
        });
    }

    /**
     * Logs out of YSDK and reports onLogout to the game straight away, without waiting for any
     * YSDK callback.
     */
    @Override
    public void logout(Activity a) {
        YSDKApi.logout();
        if (mUserListener != null) {
            LogUtil.i("回调onLogout");
            mUserListener.onLogout();
        }
    }

    @Override
    public void setUserListener(SsjjFNUserListener listener) {
        this.mUserListener = listener;
    }

    @Override
    public SsjjFNUserListener getUserListener() {
        return mUserListener;
    }

    /**
     * Throttles, then routes the payment. A call less than 8000 ms after the last accepted one
     * fails with a toast. The rejected call restores the old timestamp so the window is not
     * extended: accepted at 0 ms, rejected at 5000, accepted at 9000. With isDaojuPay the
     * item-purchase flow runs. Otherwise the product is copied with its uid replaced by
     * getUidForPay, which leaves the caller's object unchanged, and the rest runs on the UI
     * thread.
     */
    @Override
    public void pay(final Activity a, final SsjjFNProduct productInfo0, final SsjjFNPayListener listener) {
        long lastTime = lastClickPayTime;
        lastClickPayTime = System.currentTimeMillis();
        if (lastClickPayTime - lastTime < 8000) {
            lastClickPayTime = lastTime;
            Toast.makeText(a, "充值操作过于频繁，请稍后...", Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onFailed("充值操作过于频繁，请稍后...");
            }
        } else if (FNConfigYYB.isDaojuPay) {
            daojuPay(a, productInfo0, listener);
        } else {
            final SsjjFNProduct productInfo = new SsjjFNProduct();

            productInfo.uid = getUidForPay(productInfo0.uid);
            productInfo.callbackInfo = productInfo0.callbackInfo;
            productInfo.coinName = productInfo0.coinName;
            productInfo.gameName = productInfo0.gameName;
            productInfo.level = productInfo0.level;
            productInfo.payWay = productInfo0.payWay;
            productInfo.price = productInfo0.price;
            productInfo.productCount = productInfo0.productCount;
            productInfo.productDesc = productInfo0.productDesc;
            productInfo.productId = productInfo0.productId;
            productInfo.productName = productInfo0.productName;
            productInfo.rate = productInfo0.rate;
            productInfo.roleId = productInfo0.roleId;
            productInfo.roleName = productInfo0.roleName;
            productInfo.serverId = productInfo0.serverId;
            mServerId = productInfo0.serverId;

            a.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The price must be a non-empty string of digits only, so "6" passes while
                    // "6.5", "-1" or " 6" fail before any state changes. doPayNew and queryBalance
                    // later parse it with Integer.valueOf.
                    if (productInfo.price == null || "".equals(productInfo.price) || !TextUtils.isDigitsOnly(productInfo.price)) {
                        if (listener != null) {
                            listener.onFailed("传入金额有误！");
                        }
                    } else {
                        _activity = a;

                        mPayListener = listener;
                        mSsjjFNProduct = productInfo;
                        // Packs the game callback, server id and uid behind fixed markers. For
                        // example, callbackInfo "cb", serverId "s1" and uid "u9" give
                        // "c__cbs__s1u__u9", which is sent to the order service as {"callback":
                        // ...}.
                        final String callbackInfo = "c__" + productInfo.callbackInfo + "s__" + productInfo.serverId
                                + "u__" + productInfo.uid;

                        JSONObject json = new JSONObject();
                        try {
                            json.put("callback", callbackInfo);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String extraInfo = json.toString();

                        final long start = System.currentTimeMillis();

                        // With isDoPayAfterOrderSuc, the balance check waits until the order
                        // service confirms. Otherwise beforePay runs at once with whatever
                        // mFNSDKOrderId holds.
                        if (FNConfigYYB.isDoPayAfterOrderSuc) {
                            showLoadingDialog(a, "正在生成订单... ");
                            // getOrderId returns the id at once and reports the outcome later.
                            // Both callbacks post to the UI thread before they touch the loading
                            // dialog or start the balance query.
                            mFNSDKOrderId = SsjjFNLogManager.getInstance().getOrderId(productInfo, extraInfo,
                                    new SsjjFNOrderListener() {

                                        @Override
                                        public void onException(SsjjFNException e) {
                                            Log.d("mFNSDKOrderId", e.getMessage());
                                            sendEvent("order_fail", mFNSDKOrderId.split("_")[0] + "@" + productInfo.price
                                                    + "@" + callbackInfo + "##" + e.getMessage());

                                            if (listener != null) {
                                                listener.onFailed("下单失败！\n" + e.getMessage());
                                            }

                                            a.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    hideLoadingDialog();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onCompleted(Bundle data) {
                                            // The event value is the order id plus the
                                            // milliseconds the ordering took since start.
                                            sendEvent("order_succ", mFNSDKOrderId.split("_")[0]
                                                    + "->" + (System.currentTimeMillis() - start));
                                            a.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    beforePay(a, productInfo, callbackInfo);
                                                }
                                            });
                                        }
                                    });
                        } else {
                            beforePay(a, productInfo, callbackInfo);
                        }
                    }
                }
            });
        }
    }

    /**
     * 成功后，查询余额，扣除余额，支付回调
     */
    private void doPaySucceedNew(final LostOrder order, final int ret, final int state) {
        // Confirms a YSDK recharge result. It polls the server balance until the paid amount
        // appears, then sends a "normal" notify so the server deducts the balance and delivers the
        // goods, and only then reports success to the game. Money "0" or empty fails at once with
        // no request. A network error in either step shows a retry dialog that reruns this whole
        // method; any other failure shows a dialog that calls onFailed when closed.
        if (TextUtils.equals(order.money, "0") || TextUtils.isEmpty(order.money)) {
            if (mPayListener != null) {
                mPayListener.onFailed("充值失败，充值金额为0");
            }
            return;
        }

        QueryBalanceListener querybalanceListener = new QueryBalanceListener() {

            @Override
            public void onSucceed(final String balance) {
                LogUtil.i("查询余额成功");
                // The deduction is tried twice, 2000 ms apart.
                invokePayNotify(order, 2, 2000, NOTIFY_TYPE_NORMAL, new SsjjFNLogManager.PayNotifyUrlListener() {

                    @Override
                    public void onSucceed() {
                        LogUtil.i("扣费成功");
                        sendEvent("doPaySucceed", "paySucceed@" + order.orderId + "@" + balance);
                        hideLoadingDialog();
                        if (mPayListener != null) {
                            mPayListener.onSucceed();
                        }
                    }

                    @Override
                    public void onFailed(int state, String msg) {
                        LogUtil.i("扣费失败： " + msg + " " + state);
                        sendEvent("doPaySucceed",
                                "payFailed@" + order.orderId + "@" + balance + "@" + msg + "@" + state);
                        hideLoadingDialog();
                        // In both onFailed callbacks, state is the callback's own parameter and
                        // hides the outer pay state. A retry dialog therefore reruns with that
                        // value, for example -2 or 3, which takes the 3-try branch below.
                        if (state == STATE_NOTIFY_NET_ERROR) {
                            showNotifyNetErrorDialog(order, ret, state);
                        } else {
                            showNotifyFailedDialog(state, msg);
                        }
                    }
                });
            }

            @Override
            public void onFailed(int state, String msg) {
                LogUtil.i("查询余额失败： " + msg + " " + state);
                sendEvent("doPaySucceed", "queryFailed@" + order.orderId + "@" + msg + "@" + state);
                hideLoadingDialog();
                if (state == STATE_QUERY_NET_ERROR) {
                    showQueryNetErrorDialog(order, ret, state);
                } else {
                    showQueryFailedDialog(state, msg);
                }
            }
        };
        // The loading dialog stays until one of the callbacks above hides it.
        showLoadingDialog(_activity, "正在处理订单 " + order.orderId + "\n请稍候...");
        // Only ret 0 with PAYSTATE_PAYSUCC polls 6 times, 5000 ms apart (25 s of waiting between
        // tries). Every other mix of ret and state polls 3 times (10 s).
        if (ret == 0) {
            // 应用宝支付成功
            switch (state) {
                case PayRet.PAYSTATE_PAYUNKOWN:
                    queryBalance(order, 3, 5000, querybalanceListener);
                    break;
                case PayRet.PAYSTATE_PAYSUCC:
                    queryBalance(order, 6, 5000, querybalanceListener);
                    break;
                default:
                    queryBalance(order, 3, 5000, querybalanceListener);
                    break;
            }
        } else {
            switch (state) {
                case PayRet.PAYSTATE_PAYUNKOWN:
                    queryBalance(order, 3, 5000, querybalanceListener);
                    break;
                case PayRet.PAYSTATE_PAYSUCC:
                    queryBalance(order, 3, 5000, querybalanceListener);
                    break;
                default:
                    queryBalance(order, 3, 5000, querybalanceListener);
                    break;
            }
        }
    }

    /**
     * Shown for balance-query failures other than network errors. The dialog can only be closed
     * with its button, and the game's onFailed runs only after that click.
     */
    private void showQueryFailedDialog(int code, String msg) {
        // dialog
        AlertDialog dialog = UpdateUtil.getAlertDialogBuilder(_activity).create();
        String title = "查询余额失败";
        String message0 = "查询余额失败，您的商品将无法发货。";
        String message1 = "失败信息： " + msg + " " + code;
        String message2 = "如果您确定已付款，可以在游戏中，再次点击上次的商品恢复发货！";
        String message = message0 + "\n" + message1 + "\n" + message2;

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mPayListener != null) {
                    mPayListener.onFailed("查询余额失败: " + msg + " " + code);
                }
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Network failure during the balance query. The single button reruns doPaySucceedNew with the
     * same order, so the player can retry as often as needed, and the game gets no pay result
     * until an attempt ends another way.
     */
    private void showQueryNetErrorDialog(final LostOrder order, final int ret, final int state) {
        // dialog
        AlertDialog dialog = UpdateUtil.getAlertDialogBuilder(_activity).create();
        String title = "网络异常";
        String message0 = "您的网络环境异常，无法查询余额，您的商品将无法发货。请在网络环境良好下重试。";
        dialog.setTitle(title);
        dialog.setMessage(message0);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "重试", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 重试
                doPaySucceedNew(order, ret, state);
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same as the balance retry dialog but for the deduction notify. A retry starts again from the
     * balance query, not from the notify.
     */
    private void showNotifyNetErrorDialog(final LostOrder order, final int ret, final int state) {
        // dialog
        AlertDialog dialog = UpdateUtil.getAlertDialogBuilder(_activity).create();
        String title = "网络异常";
        String message0 = "您的网络环境异常，无法扣除余额，您的商品将无法发货。请在网络环境良好下重试。";
        dialog.setTitle(title);
        dialog.setMessage(message0);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "重试", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 重试
                doPaySucceedNew(order, ret, state);
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shown when the deduction notify ends without a network error, for example when the server
     * never returns ret 0 within the retries. onFailed follows the player's confirmation.
     */
    private void showNotifyFailedDialog(int code, String msg) {
        // dialog
        AlertDialog dialog = UpdateUtil.getAlertDialogBuilder(_activity).create();
        String title = "发货失败";
        String message0 = "发货失败，您的商品将无法发货。";
        String message1 = "失败信息： " + msg + " " + code;
        String message2 = "如果您确定已付款，可以在游戏中，再次点击上次的商品恢复发货！";
        String message = message0 + "\n" + message1 + "\n" + message2;

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mPayListener != null) {
                    mPayListener.onFailed("发货失败: " + msg + " " + code);
                }
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Offered when the balance already covers the price. "Yes" builds the order from the current
     * product and mFNSDKOrderId and sends a "supply" notify (2 tries, 2000 ms apart), so the
     * server pays from the balance with no YSDK recharge. "No" starts a normal recharge through
     * doPayNew. The dialog is not cancelable, so one of the two paths always runs.
     */
    private void showBalanceEnoughDialog(final String balance, final Activity a,
                                         final SsjjFNProduct productInfo, final String callbackInfo) {
        // dialog
        AlertDialog dialog = UpdateUtil.getAlertDialogBuilder(_activity).create();
        String title = "温馨提醒";
        String message0 = "您的帐号还有充值余额 " + balance + " 元，可以用于本次购买";
        String message1 = "是否使用充值余额购买呢？";
        String message = message0 + "\n" + message1;

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "是", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ok
                LostOrder order = new LostOrder();
                order.roleId = productInfo.roleId;
                order.money = productInfo.price;
                order.orderId = mFNSDKOrderId.split("_")[0];
                order.serverId = productInfo.serverId;
                order.callbackInfo = mFNSDKOrderId + "SSJJ" + productInfo.callbackInfo;
                order.time = System.currentTimeMillis();
                order.uid = productInfo.uid;

                showLoadingDialog(a, "正在使用充值余额购买...");
                invokePayNotify(order, 2, 2000, NOTIFY_TYPE_SUPPLY, new SsjjFNLogManager.PayNotifyUrlListener() {

                    @Override
                    public void onSucceed() {
                        hideLoadingDialog();
                        sendEvent("beforePay", "payBalanceSucceed@" + mFNSDKOrderId.split("_")[0] + "@" + balance);
                        LogUtil.i("使用充值余额购买成功！ " + mFNSDKOrderId.split("_")[0]);
                        if (mPayListener != null) {
                            mPayListener.onSucceed();
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        hideLoadingDialog();
                        sendEvent("beforePay",
                                "payBalanceFailed@" + mFNSDKOrderId.split("_")[0] + "@" + balance + "@" + msg + "@" + code);
                        LogUtil.i("使用充值余额购买失败... " + msg + " " + code);
                        if (mPayListener != null) {
                            mPayListener.onFailed("发货失败2: " + msg + " " + code);
                        }
                    }
                });
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel
                doPayNew(a, productInfo, callbackInfo);
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Builds the shared parameter set for the pay-notify endpoint and sends it. Account fields are
     * added only when a YSDK user is logged in: QQ sends payToken as openkey with the
     * openid/kp_actoken session pair, and any other type sends accessToken with
     * hy_gameid/wc_actoken. Order fields are added only for a non-null order, and zoneid is fixed
     * to "1". The type value tells the server which operation to perform.
     */
    private void invokePayNotify(LostOrder order, int retryCount, int retryPeriod, String type, SsjjFNLogManager.PayNotifyUrlListener listener) {
        SsjjFNParameters parameters = new SsjjFNParameters();
        if (mUser != null) {
            parameters.add("openid", mUser.openId);
            parameters.add("openkey", mUser.loginType == LOGINTYPE_QQ ? mUser.payToken : mUser.accessToken);
            parameters.add("session_id", mUser.loginType == LOGINTYPE_QQ ? "openid" : "hy_gameid");
            parameters.add("session_type", mUser.loginType == LOGINTYPE_QQ ? "kp_actoken" : "wc_actoken");

            parameters.add("pay_token", "");
            parameters.add("pf", mUser.pf);
            parameters.add("pfkey", mUser.pfKey);
        }
        if (order != null) {
            parameters.add("zoneid", "1");
            parameters.add("rmbCount", order.money);
            parameters.add("callback_info", order.callbackInfo);
            parameters.add("orderId", order.orderId);
            parameters.add("serverId", order.serverId);
            parameters.add("roleId", order.roleId);
            parameters.add("o_uid", order.uid);
        }
        parameters.add("sdkName", "YSDK");
        // Empty until pay() has stored a recharge product.
        parameters.add("uid", mSsjjFNProduct == null ? "" : mSsjjFNProduct.uid);
        parameters.add("version", "2");
        parameters.add("fnpid", FNConfig.fn_platformId);
        parameters.add("fnpidraw", SsjjFNLogManager.fnPlatId);

        parameters.add("env", FNConfigYYB.env);
        parameters.add("type", type);

        String notifyUrl = FNConfigYYB.notifyUrl;
        invokePayNotifyByUrl(_activity, retryCount, retryPeriod, notifyUrl, parameters, listener);
    }

    /**
     * Sends the GET request on an AsyncTask and reports the result on the UI thread. It makes up
     * to retryCount attempts, at least 1. A reply whose JSON ret is 0 succeeds at once. A missing
     * ret, another value or an unparsable body counts as a failed attempt and is followed by a
     * retryPeriodMs sleep, even after the last attempt. A transport exception stops at once with
     * STATE_NOTIFY_NET_ERROR. For example, 2 tries at 2000 ms with two non-zero replies give
     * STATE_NOTIFY_FAILURE after about 4 s of sleeping.
     */
    public static void invokePayNotifyByUrl(final Context context, final int retryCount, final int retryPeriodMs,
                                            final String notifyUrl, final SsjjFNParameters parameters, final SsjjFNLogManager.PayNotifyUrlListener listener) {

        AsyncTask<String, String, Integer> task = new AsyncTask<String, String, Integer>() {
            // Written on the background thread and read in onPostExecute. It stays empty when the
            // attempts end in STATE_NOTIFY_FAILURE.
            String errorMsg = "";

            @Override
            protected Integer doInBackground(String... params) {
                int cnt = 0;
                final int RETRY_COUNT = retryCount > 0 ? retryCount : 1;

                while (cnt < RETRY_COUNT) {
                    cnt++;
                    LogUtil.i("第 " + cnt + " 次通知服务器扣费");

                    String result = null;
                    try {
                        result = SsjjFNUtility.openUrl(context, notifyUrl, "GET", parameters);
                    } catch (SsjjFNException e) {
                        e.printStackTrace();
                        errorMsg = e.getMessage();
                        return STATE_NOTIFY_NET_ERROR;
                    }

                    // response
                    try {
                        JSONObject json = new JSONObject(result);
                        // -99 marks a reply without ret, which never counts as success.
                        int code = -99;
                        if (json.has("ret")) {
                            code = json.getInt("ret");
                        }
                        if (code == 0) {
                            return STATE_NOTIFY_SUCCESS;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (retryPeriodMs > 0) {
                        try {
                            Thread.sleep(retryPeriodMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return STATE_NOTIFY_FAILURE;

            }

            @Override
            protected void onPostExecute(Integer state) {
                if (state == STATE_NOTIFY_SUCCESS) {
                    if (listener != null) {
                        listener.onSucceed();
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed(state, errorMsg);
                    }
                }
            }

        };

        SsjjFNLogManager.getInstance().execAsyncTask(task);
    }

    /**
     * Result codes of queryBalanceByUrl. Only STATE_QUERY_ENOUGH_BALANCE leads to onSucceed, and
     * callers treat STATE_QUERY_NET_ERROR as the retryable case.
     */
    private static int STATE_QUERY_NOT_ENOUGH_BALANCE = 1;
    private static int STATE_QUERY_ENOUGH_BALANCE = 0;
    private static int STATE_QUERY_PARAM_ERROR = -1;
    private static int STATE_QUERY_FAILED = -2;
    private static int STATE_QUERY_PARSEJSON_ERROR = 2;
    private static int STATE_QUERY_NET_ERROR = 3;

    /**
     * 查询余额
     *
     * @param order
     * @param retryCount
     * @param retryPeriod
     * @param listener
     */
    private void queryBalance(LostOrder order, int retryCount, int retryPeriod, QueryBalanceListener listener) {
        // Queries the player's server balance for an order through the fnapi form of the notify
        // URL, using the same parameters as invokePayNotify with type "query". order must be
        // non-null and order.money a plain integer string, or Integer.valueOf throws. The parsed
        // integer is the amount the balance must reach.
        LogUtil.i("queryBalance retryCount: " + retryCount + " ,retryPeriod: " + retryPeriod);

        SsjjFNParameters parameters = new SsjjFNParameters();
        if (mUser != null) {
            parameters.add("openid", mUser.openId);
            parameters.add("openkey", mUser.loginType == LOGINTYPE_QQ ? mUser.payToken : mUser.accessToken);
            parameters.add("session_id", mUser.loginType == LOGINTYPE_QQ ? "openid" : "hy_gameid");
            parameters.add("session_type", mUser.loginType == LOGINTYPE_QQ ? "kp_actoken" : "wc_actoken");
            parameters.add("pay_token", "");

            parameters.add("pf", mUser.pf);
            parameters.add("pfkey", mUser.pfKey);
        }
        if (order != null) {
            parameters.add("zoneid", "1");
            parameters.add("rmbCount", order.money);
            parameters.add("callback_info", order.callbackInfo);
            parameters.add("orderId", order.orderId);
            parameters.add("serverId", order.serverId);
            parameters.add("roleId", order.roleId);
            parameters.add("o_uid", order.uid);
        }
        parameters.add("sdkName", "YSDK");
        parameters.add("uid", mSsjjFNProduct == null ? "" : mSsjjFNProduct.uid);
        parameters.add("version", "2");
        parameters.add("fnpid", FNConfig.fn_platformId);
        parameters.add("fnpidraw", SsjjFNLogManager.fnPlatId);

        parameters.add("env", FNConfigYYB.env);
        parameters.add("type", NOTIFY_TYPE_QUERY);

        // String.replace swaps every "fnsdk" in the configured URL for "fnapi".
        String notifyUrl = FNConfigYYB.notifyUrl.replace("fnsdk", "fnapi");

        int money = Integer.valueOf(order.money);
        queryBalanceByUrl(_activity, retryCount, retryPeriod, notifyUrl, money, parameters, listener);
    }

    /**
     * Polls the balance endpoint on an AsyncTask. A retryCount below 1 becomes 1, and a
     * non-positive period becomes 2000 ms. With ret 0, a data.balance that is non-zero and at
     * least money succeeds with the balance string: money 6 and "6.00" pass. A lower balance
     * sleeps and tries again, and on the last try returns STATE_QUERY_NOT_ENOUGH_BALANCE. ret -2
     * is retried the same way and ends in STATE_QUERY_FAILED. ret -1, any other ret, or a missing
     * ret, data or balance ends the loop at once.
     */
    public static void queryBalanceByUrl(final Context context, final int retryCount, final int retryPeriodMs,
                                         final String notifyUrl, final int money, final SsjjFNParameters parameters,
                                         final QueryBalanceListener listener) {

        AsyncTask<String, String, Integer> task = new AsyncTask<String, String, Integer>() {
            private String balance = "";
            private String errorMsg = "";

            @Override
            protected Integer doInBackground(String... params) {
                int cnt = 0;
                final int RETRY_COUNT = retryCount > 0 ? retryCount : 1;
                final int RETRY_PERIOD = retryPeriodMs > 0 ? retryPeriodMs : 2000;

                while (cnt < RETRY_COUNT) {
                    cnt++;
                    LogUtil.i("第 " + cnt + " 次查询余额");

                    // request
                    String result;
                    // Any exception in this outer block ends as STATE_QUERY_NET_ERROR, including a
                    // body that is not JSON, so callers offer a retry for it.
                    try {
                        result = SsjjFNUtility.openUrl(context, notifyUrl, "GET", parameters);

                        JSONObject json = new JSONObject(result);
                        if (json.has("ret")) {
                            int code = json.getInt("ret");
                            if (code == 0) {
                                try {
                                    if (json.has("data")) {
                                        JSONObject data = json.getJSONObject("data");
                                        if (data.has("balance")) {
                                            Double balanceD = Double.parseDouble(data.getString("balance"));
                                            // The balanceD != 0 test rejects a zero balance even
                                            // when money is 0.
                                            if (balanceD != 0 && balanceD >= money) {
                                                // 充值余额足够
                                                balance = data.getString("balance");
                                                return STATE_QUERY_ENOUGH_BALANCE;
                                            } else if (cnt < RETRY_COUNT) {
                                                // 充值余额不足，且还要继续查询
                                                LogUtil.i("余额不足，继续查询");
                                                try {
                                                    Thread.sleep(RETRY_PERIOD);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // 充值余额不足，不再查询
                                                LogUtil.i("余额不足，返回");
                                                errorMsg = "余额不足";
                                                return STATE_QUERY_NOT_ENOUGH_BALANCE;
                                            }
                                        } else {
                                            errorMsg = "没有余额返回";
                                            return STATE_QUERY_PARSEJSON_ERROR;
                                        }
                                    } else {
                                        errorMsg = "没有data返回";
                                        return STATE_QUERY_PARSEJSON_ERROR;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    errorMsg = "解析数据失败： " + e.getMessage();
                                    return STATE_QUERY_PARSEJSON_ERROR;
                                }
                            } else if (code == -1) {
                                errorMsg = "参数错误";
                                return STATE_QUERY_PARAM_ERROR;
                            } else if (code == -2) {
                                if (cnt < RETRY_COUNT) {
                                    // 需要重试
                                    try {
                                        Thread.sleep(RETRY_PERIOD);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    errorMsg = "余额不足";
                                    return STATE_QUERY_FAILED;
                                }
                            } else {
                                errorMsg = "未知code： " + code;
                                return STATE_QUERY_PARSEJSON_ERROR;
                            }
                        } else {
                            errorMsg = "没有ret返回";
                            return STATE_QUERY_PARSEJSON_ERROR;
                        }
                    } catch (Exception e) {
                        // 网络异常
                        e.printStackTrace();
                        errorMsg = "网络异常： " + e.getMessage();
                        return STATE_QUERY_NET_ERROR;
                    }
                }

                errorMsg = "余额不足";
                return STATE_QUERY_NOT_ENOUGH_BALANCE;
            }

            @Override
            protected void onPostExecute(Integer state) {
                if (state == STATE_QUERY_ENOUGH_BALANCE) {
                    if (listener != null) {
                        listener.onSucceed(balance);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailed(state, errorMsg);
                    }
                }
            }

        };

        SsjjFNLogManager.getInstance().execAsyncTask(task);
    }

    /**
     * 应用宝道具直购，服务端下单
     *
     * @param context
     * @param url
     * @param parameters
     * @param listener
     */
    public static void daojuPayCreateOrder(final Context context, final String url, final SsjjFNParameters parameters,
                                           final CreateOrderListener listener) {
        // Fetches the server order on an AsyncTask. Any exception leaves the result empty, which
        // is reported as STATE_DAOJU_ORDER_NET_ERROR. ret "0" with url_params succeeds, with token
        // and attach defaulting to "". ret "0" without url_params, no ret, or invalid JSON gives
        // STATE_DAOJU_ORDER_PARSEJSON_ERROR. Any other ret gives STATE_DAOJU_ORDER_CODE_ERROR with
        // the server's msg.
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String s = "";
                try {
                    s = SsjjFNUtility.openUrl(context, url, "GET", parameters);
                    LogUtil.i("道具直购服务端下单结果：\n" + s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                if (TextUtils.isEmpty(result)) {
                    if (listener != null) {
                        listener.onFailed(STATE_DAOJU_ORDER_NET_ERROR, "result为空");
                    }

                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject.has("ret")) {
                            String ret = jsonObject.getString("ret");
                            if ("0".equals(ret)) {
                                String token = "";
                                String attach = "";

                                if (jsonObject.has("url_params")) {
                                    String urlParams = jsonObject.getString("url_params");
                                    if (jsonObject.has("token")) {
                                        token = jsonObject.getString("token");
                                    }
                                    if (jsonObject.has("attach")) {
                                        attach = jsonObject.getString("attach");
                                    }
                                    if (listener != null) {
                                        listener.onSucceed(urlParams, token, attach);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed(STATE_DAOJU_ORDER_PARSEJSON_ERROR, "url_params为空");
                                    }
                                }

                            } else {
                                String errorMsg = "";
                                if (jsonObject.has("msg")) {
                                    errorMsg = jsonObject.getString("msg");
                                }
                                if (listener != null) {
                                    listener.onFailed(STATE_DAOJU_ORDER_CODE_ERROR,
                                            "下单失败 " + ret + " ，错误信息： " + errorMsg);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed(STATE_DAOJU_ORDER_PARSEJSON_ERROR, "ret为空");
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onFailed(STATE_DAOJU_ORDER_PARSEJSON_ERROR, "未知错误");
                        }
                    }
                }

            }
        };

        SsjjFNLogManager.getInstance().execAsyncTask(task);
    }

    /**
     * Outcome codes of invokePayNotifyByUrl; doPaySucceedNew offers a retry only for
     * STATE_NOTIFY_NET_ERROR.
     */
    private static int STATE_NOTIFY_SUCCESS = 1;
    private static int STATE_NOTIFY_FAILURE = -1;
    private static int STATE_NOTIFY_NET_ERROR = -2;

    private static int STATE_DAOJU_ORDER_NET_ERROR = -2;
    private static int STATE_DAOJU_ORDER_CODE_ERROR = -2;
    private static int STATE_DAOJU_ORDER_PARSEJSON_ERROR = -1;

    /**
     * Values of the "type" parameter: query the balance, pay from the balance, or confirm a
     * completed recharge.
     */
    private static String NOTIFY_TYPE_QUERY = "query";
    private static String NOTIFY_TYPE_SUPPLY = "supply";
    private static String NOTIFY_TYPE_NORMAL = "normal";

    /**
     * Receives queryBalanceByUrl results on the UI thread. Success brings the balance string when
     * it covers the price; failure brings a STATE_QUERY_* code and an error text.
     */
    interface QueryBalanceListener {
        void onSucceed(String balance);

        void onFailed(int state, String msg);
    }

    /**
     * Receives daojuPayCreateOrder results on the UI thread. Success brings the url_params, token
     * and attach fields; failure brings a STATE_DAOJU_ORDER_* code and a message.
     */
    interface CreateOrderListener {
        void onSucceed(String urlParams, String token, String attach);

        void onFailed(int state, String msg);
    }

    @Override
    public void showUserCenter(Activity a) {
    }

    @Override
    public void showGameCenter(Activity a) {
    }

    /**
     * Records the game's uid and logs that login finished. With isOpenGDTActivate, GDTSDK first
     * asks the server whether activation is needed. If it is, activation runs on the UI thread,
     * with start, success and failure events sent through sendEvent. A failed verification is only
     * logged.
     */
    @Override
    public void logLoginFinish(String uid) {
        this.mUid = uid;
        SsjjFNLogManager.getInstance().logLoginFinish(uid);
        if (FNConfigYYB.isOpenGDTActivate) {
            // 从服务器中验证是否需要广点通激活
            GDTSDK.getInstance().activateVerify(_activity, uid, MID, new GDTSDK.GDTVerifyListener() {

                @Override
                public void onSucceed() {
                    Log.i("fnsdk", "fnsdk: gdt activate verify success!");

                    // 在UI线程进行广点通激活
                    _activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // 广点通激活开始
                            sendEvent("gdt_act_start", SsjjFNLogManager.getInstance().getChannel() + "#" + FNConfigYYB.gdt_uid
                                    + "#" + GDTSDK.getInstance().getData(_activity));

                            GDTSDK.getInstance().activate(_activity, new GDTSDK.GDTActivateListener() {

                                @Override
                                public void onSucceed() {
                                    sendEvent("gdt_act_succ", SsjjFNLogManager.getInstance().getChannel());
                                    Log.i("fnsdk", "fnsdk: gdt activate successed ！");
                                }

                                @Override
                                public void onFailed(String msg) {
                                    sendEvent("gdt_act_fail", SsjjFNLogManager.getInstance().getChannel());
                                    Log.i("fnsdk", "fnsdk: gdt activate failed, msg:" + msg);
                                }
                            });

                        }
                    });

                }

                @Override
                public void onFailed(String msg) {
                    Log.i("fnsdk", "fnsdk: gdt activate verify failed ！");
                }
            });
        }
    }

    /**
     * Only remembers the server id; nothing is forwarded.
     */
    @Override
    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        mServerId = serverId;
    }

    /**
     * The log call uses mUid, so it reflects the last logLoginFinish or login success.
     */
    @Override
    public void logSelectServer(String roleLevel, String userName, String serverId) {
        this.mServerId = serverId;
        SsjjFNLogManager.getInstance().logSelectServer(roleLevel, mUid, userName, serverId);
    }

    @Override
    public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
        this.mServerId = serverId;
        SsjjFNLogManager.getInstance().logCreateRole(roleName, mUid, serverId);
    }

    @Override
    public void logRoleLevel(String roleLevel, String serverId) {
        SsjjFNLogManager.getInstance().logRoleLevel(roleLevel, mUid, serverId);
    }

    /**
     * Completes exit at once, with no confirmation dialog.
     */
    @Override
    public void exit(SsjjFNExitListener listener) {
        if (listener != null) {
            listener.onCompleted();
        }
    }

    /**
     * The lifecycle forwards pass the stored _activity rather than an argument, so they depend on
     * init having run.
     */
    @Override
    public void onResume() {
        YSDKApi.onResume(_activity);
    }

    @Override
    public void onStop() {
        YSDKApi.onStop(_activity);
    }

    @Override
    public void onDestroy() {
        YSDKApi.onDestroy(_activity);
    }

    @Override
    public void onPause() {
        YSDKApi.onPause(_activity);
    }

    @Override
    public void onRestart() {
        YSDKApi.onRestart(_activity);
    }

    /**
     * The base class sees the intent first, then YSDK, which reports any login or wake-up it
     * causes through ysdkUserListener.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        YSDKApi.handleIntent(intent);
    }

    // ------------
    // 以下为登录相关接口
    private ProgressDialog mAutoLoginDialog;

    /**
     * Choice dialog now on screen. It is kept so hideSelectLoginDialog can close it when a QQ, WX
     * or guest login starts.
     */
    private Dialog mSelectLoginDialog;
    private View qqLogin;
    private View wxLogin;
    private View btnTemp;
    /**
     * Timeout timers for a pending QQ or WX authorization. Each is set to null when cancelled,
     * which tells a firing task that a login result has already arrived.
     */
    Timer checkLoginTimerQQ = null;
    private Timer checkLoginTimerWX = null;
    private Timer checkAutoLoginTimer = null;
    /**
     * Taps on the hidden top-left area since the dialog opened. The count decides which reset a
     * long press on the top-right area performs.
     */
    private int cntBtnTempLeft = 0;

    /**
     * Receives every YSDK user event: wake-ups, relation queries and login results.
     */
    private UserListener ysdkUserListener = new UserListener() {
        // Flags 0, 3302 and 3303 are ignored. Any other flag, 3301 included, reports onLogout to
        // the game.
        @Override
        public void OnWakeupNotify(WakeupRet ret) {
            if (ret.flag != 0
                    && ret.flag != 3302
                    && ret.flag != 3303) {
                if (ret.flag == 3301) {
                    if (mUserListener != null) {
                        LogUtil.i("回调logout");
                        mUserListener.onLogout();
                    }
                } else {
                    if (mUserListener != null) {
                        LogUtil.i("回调logout");
                        mUserListener.onLogout();
                    }
                }
            }
        }

        // Reports only the first person of the result through FNSpecialAdapterYYB.fnListener. It
        // sends code 15600 with nickname, ids, pictures and location, or code 15601 with null data
        // when the list is null or empty.
        @Override
        public void OnRelationNotify(UserRelationRet userRelationRet) {
            if (userRelationRet.persons != null && userRelationRet.persons.size() > 0) {
                PersonInfo personInfo = userRelationRet.persons.firstElement();

                SsjjFNParams params = new SsjjFNParams();
                params.add("nickname", personInfo.nickName);
                params.add("openId", personInfo.openId);
                params.add("gender", personInfo.gender);

                params.add("pictureSmall", personInfo.pictureSmall);
                params.add("pictureMiddle", personInfo.pictureMiddle);
                params.add("pictureLarge", personInfo.pictureLarge);
                params.add("province", personInfo.province);
                params.add("city", personInfo.city);
                FNSpecialAdapterYYB.fnListener.onCallback(15600, "查询个人信息成功", params);
            } else {
                FNSpecialAdapterYYB.fnListener.onCallback(15601, "查询个人信息失败", null);
            }
        }

        // The auto-login progress dialog closes for every result.
        @Override
        public void OnLoginNotify(UserLoginRet ret) {

            hideAutoLoginDialog();

            // Before the game calls login(), a result only sets isAccessTokenInvalid, which
            // decides whether the next login() uses auto-login or falls back to guest or dialog.
            if (invokeLoginCount <= 0) {
                LogUtil.i("游戏还没有调用的登录接口，这里不做处理");
                LogUtil.i("登录接口调用次数：" + invokeLoginCount);

                if (ret.flag == 0) {
                    isAccessTokenInvalid = false;
                } else {
                    isAccessTokenInvalid = true;
                }
            } else {
                // A result has arrived, so a pending authorization timeout must not send a second,
                // failing callback.
                cancelLoginTimerQQ();
                cancelLoginTimerWX();
                // Each non-zero flag marks the token invalid so the next login() skips auto-login.
                // When no user listener is set, both the callbacks and their toasts are skipped.
                switch (ret.flag) {
                    case 0:
                        // 游戏在调用登录接口后，再做登录成功后的处理

                        isAccessTokenInvalid = false;

                        doLoginNotify(ret);

                        break;
                    case 1001:
                        // 用户取消授权

                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginCancel：用户取消授权，请重试");
                            mUserListener.onLoginCancel();
                        }
                        break;
                    case 1002:
                        // QQ登录失败
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginFailed：code:" + ret.flag + ",msg：" + ret.msg);
                            mUserListener.onLoginFailed("QQ登录失败，请重试");
                        }
                        break;
                    case 1003:
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginFailed：网络错误");
                            mUserListener.onLoginFailed("QQ登录网络异常，请重试");
                        }
                        break;
                    case 1004:
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginFailed：手机未安装手Q，请安装后重试");
                            Toast.makeText(_activity, "手机未安装手Q，请安装后重试", Toast.LENGTH_SHORT).show();
                            mUserListener.onLoginFailed("手机未安装手Q，请安装后重试");
                        }
                        break;
                    case 1005:
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginFailed：手机手Q版本太低，请升级后重试");
                            Toast.makeText(_activity, "手机手Q版本太低，请升级后重试", Toast.LENGTH_SHORT).show();
                            mUserListener.onLoginFailed("手机手Q版本太低，请升级后重试");
                        }
                        break;
                    case 2000:
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginFailed：手机未安装微信，请安装后重试");
                            Toast.makeText(_activity, "手机未安装微信，请安装后重试", Toast.LENGTH_SHORT).show();
                            mUserListener.onLoginFailed("手机未安装微信，请安装后重试");
                        }
                        break;
                    case 2001:
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginFailed：手机微信版本太低，请升级后重试");
                            Toast.makeText(_activity, "手机微信版本太低，请升级后重试", Toast.LENGTH_SHORT).show();
                            mUserListener.onLoginFailed("手机微信版本太低，请升级后重试");
                        }
                        break;
                    case 2002:
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginCancel：用户取消授权，请重试");
                            mUserListener.onLoginCancel();
                        }
                        break;
                    case 2003:
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginFailed：用户拒绝了授权，请重试");
                            mUserListener.onLoginFailed("用户拒绝了授权，请重试");
                        }
                        break;
                    case 2004:
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginFailed：code:" + ret.flag + ",msg=" + ret.msg);
                            mUserListener.onLoginFailed("微信登录失败，请重试");
                        }
                        break;
                    case 3100:
                        // 登录态过期，按登录方式重新登录
                        isAccessTokenInvalid = true;
                        // An expired login state reruns the same login route. way is LOGIN_FN
                        // after every login() call.
                        if (way == LoginWay.LOGIN_FN) {
                            showSelectLoginDialog(_activity);
                        } else {
                            if (way == LoginWay.LOGIN_SPECIAL_QQ) {
                                qqLogin();
                            } else if (way == LoginWay.LOGIN_SPECIAL_WEIXIN) {
                                weixinLogin();
                            }
                        }
                        break;
                    case 3101:
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginFailed：code:" + ret.flag + ",msg=" + ret.msg);
                            mUserListener.onLoginFailed("您的账号没有进行实名认证，请实名认证后重试");
                        }
                        break;
                    // Any flag not listed fails with an empty message.
                    default:
                        isAccessTokenInvalid = true;
                        if (mUserListener != null) {
                            LogUtil.i("回调onLoginFailed：");
                            mUserListener.onLoginFailed("");
                        }
                        break;
                }
            }
        }
    };

    /**
     * Crash-report hooks. The text hook returns a fixed sentence with the current time formatted
     * using the 12-hour "hh" pattern, and no binary data is attached.
     */
    private BuglyListener ysdkBuglyListener = new BuglyListener() {
        @Override
        public String OnCrashExtMessageNotify() {
            LogUtil.i("crash notify: " + String.format(Locale.CHINA, "OnCrashExtMessageNotify called"));
            Date nowTime = new Date();
            SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            return "new Upload extra crashing message for bugly on " + sdfTime.format(nowTime);
        }

        @Override
        public byte[] OnCrashExtDataNotify() {
            return null;
        }
    };

    /**
     * Starts QQ authorization and arms a 60 s timeout. If no successful login has set isAuthority
     * by then, onLoginFailed reports the timeout. A login result cancels the timer first, and the
     * null check in the task stops a late firing. The task posts to the UI thread because Timer
     * runs it on its own thread.
     */
    public void qqLogin() {
        Log.d("TEST", "QQ LOGIN");
        hideSelectLoginDialog();
        YSDKApi.login(ePlatform.QQ);
        isAuthority = false;
        cancelLoginTimerQQ();
        checkLoginTimerQQ = new Timer();
        checkLoginTimerQQ.schedule(new TimerTask() {

            @Override
            public void run() {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (checkLoginTimerQQ != null) {
                            cancelLoginTimerQQ();
                            if (!isAuthority) {
                                Log.d("TEST", "isAuthority = " + String.valueOf(isAuthority));
                                if (mUserListener != null) {
                                    LogUtil.i("回调onLoginFailed：授权时间超过限定，请重新授权");
                                    mUserListener.onLoginFailed("授权时间超过限定，请重新授权");
                                } else {
                                    Log.e("fnsdk", "mUserListener is null");
                                }
                            }
                        }
                    }
                });
            }
        }, authorityTime);
    }

    /**
     * runOnUiThread runs this at once on the UI thread and posts it from other threads, so the
     * timer field is changed only on the UI thread.
     */
    private void cancelLoginTimerQQ() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkLoginTimerQQ != null) {
                    checkLoginTimerQQ.cancel();
                    checkLoginTimerQQ = null;
                }
            }
        });
    }

    /**
     * WX version of qqLogin, with its own timer and the same 60 s limit.
     */
    public void weixinLogin() {
        Log.d("TEST", "WeiXin LOGIN");
        hideSelectLoginDialog();
        YSDKApi.login(ePlatform.WX);
        isAuthority = false;
        cancelLoginTimerWX();
        checkLoginTimerWX = new Timer();
        checkLoginTimerWX.schedule(new TimerTask() {

            @Override
            public void run() {
                _activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (checkLoginTimerWX != null) {
                            cancelLoginTimerWX();
                            if (!isAuthority) {
                                LogUtil.i("回调onLoginFailed：授权时间超过限定，请重新授权");
                                mUserListener.onLoginFailed("授权时间超过限定，请重新授权");
                            }
                        }
                    }
                });
            }
        }, authorityTime);
    }

    /**
     * Unlike cancelLoginTimerQQ, this cancels on the calling thread.
     */
    private void cancelLoginTimerWX() {
        if (checkLoginTimerWX != null) {
            checkLoginTimerWX.cancel();
            checkLoginTimerWX = null;
        }
    }


    /**
     * Reports a successful QQ/WX login. If a temp account exists, the login type is saved as its
     * bind type. The normal-login flag is saved before the game is told, and the report counter
     * grows only when a listener is present.
     */
    private void doNormalLoginSucceed(SsjjFNUser user) {
        // 自己帐号登陆成功

        if (SsjjFNTempManager.getInstance().hasTempLogin()) {
            SsjjFNTempManager.getInstance().setBindLoginType(mLoginType + "");
        }
        SsjjFNTempManager.getInstance().checkAndSaveNormalLoginFlag(_activity);

        if (mUserListener != null) {
            loginCallback2GameCount++;

            LogUtil.i("回调onLoginSucceed,uid=" + user.uid + " ,name=" + user.name);
            LogUtil.i("回调UserListener.onLoginSucceed次数：" + loginCallback2GameCount);

            mUserListener.onLoginSucceed(user);
        }
    }

    /**
     * Builds the login choice dialog from layouts found by name at runtime: "fn_login_select_temp"
     * when the temp manager wants the guest button, otherwise "fn_login_select2". Both layouts
     * need fn_qq_login and fn_weixin_login, because their click handlers are set with no null
     * check. The guest and hidden reset buttons are optional. Back cancels the dialog and reports
     * onLoginCancel; a touch outside does not.
     */
    private void showSelectLoginDialog(final Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        int loginViewId;
        String layoutName = "fn_login_select2";

        if (SsjjFNTempManager.getInstance().needShowTempLoginButton(activity)) {
            layoutName = "fn_login_select_temp";
        }

        loginViewId = activity.getResources().getIdentifier(layoutName, "layout", activity.getPackageName());


        View loginView = inflater.inflate(loginViewId, null);

        Dialog loginDialog = SsjjFNUtility.getDialog(activity);

        loginDialog.setCancelable(true);
        loginDialog.setContentView(loginView);
        loginDialog.setCanceledOnTouchOutside(false);
        loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mUserListener != null) {
                    LogUtil.i("回调onLoginCancel：取消登录对话框");
                    mUserListener.onLoginCancel();
                } else {
                    Log.e("fnsdk", "mUserListener is null");
                }
            }
        });

        loginDialog.show();

        // Stored after show so hideSelectLoginDialog can close it once a login route starts.
        mSelectLoginDialog = loginDialog;


        qqLogin = loginView.findViewById(activity.getResources().getIdentifier("fn_qq_login", "id", activity.getPackageName()));
        qqLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                qqLogin();
            }
        });

        wxLogin = loginView.findViewById(activity.getResources().getIdentifier("fn_weixin_login", "id", activity.getPackageName()));
        wxLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                weixinLogin();
            }
        });

        // 游客登录

        btnTemp = loginView.findViewById(activity.getResources().getIdentifier("fn_btn_temp_login", "id", activity.getPackageName()));

        // The guest button exists only in the temp layout.
        if (btnTemp != null) {
            btnTemp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tempLogin(_activity);
                }
            });
        }


        // 游客登录 清除标志
        cntBtnTempLeft = 0;
        // Hidden reset. Each tap on the top-left area counts. After exactly 1 tap, a long press on
        // the top-right area clears the temp flag; after 3 it also clears the bind; after 5 it
        // clears the flag and the temp account. Any other count disarms the long press. A reset
        // toasts "ok" and counting starts again from 0. For example, three taps then a long press
        // run clearFlag and clearBind.
        View btnTempLift = loginView.findViewById(activity.getResources().getIdentifier("fn_btn_empty_top_left", "id", activity.getPackageName()));

        if (btnTempLift != null) {
            // The right area is looked up only when the left one exists, and is then assumed to be
            // present.
            final View btnTempRight = loginView.findViewById(activity.getResources().getIdentifier("fn_btn_empty_top_right", "id", activity.getPackageName()));

            btnTempLift.setOnClickListener(new View.OnClickListener() {

                private void clickEnd() {
                    Toast.makeText(_activity, "ok", Toast.LENGTH_SHORT).show();
                    btnTempRight.setOnLongClickListener(null);
                    cntBtnTempLeft = 0;
                }

                @Override
                public void onClick(View v) {
                    cntBtnTempLeft++;

                    if (cntBtnTempLeft == 1) {
                        btnTempRight.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                SsjjFNTempManager.getInstance().clearFlag(_activity);
                                clickEnd();
                                return true;
                            }
                        });
                    } else if (cntBtnTempLeft == 3) {
                        btnTempRight.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                SsjjFNTempManager.getInstance().clearFlag(_activity);
                                SsjjFNTempManager.getInstance().clearBind(_activity);
                                clickEnd();
                                return true;
                            }
                        });
                    } else if (cntBtnTempLeft == 5) {
                        btnTempRight.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                SsjjFNTempManager.getInstance().clearFlag(_activity);
                                SsjjFNTempManager.getInstance().clearTemp(_activity);
                                clickEnd();
                                return true;
                            }
                        });
                    } else {
                        btnTempRight.setOnLongClickListener(null);
                    }
                }
            });
        }
    }

    /**
     * Dismisses the dialog only if it is showing, but always drops the reference, so a second call
     * does nothing.
     */
    private void hideSelectLoginDialog() {
        if (mSelectLoginDialog != null) {
            if (mSelectLoginDialog.isShowing()) {
                mSelectLoginDialog.dismiss();
            }
            mSelectLoginDialog = null;
        }
    }

    /**
     * Oauth data of the current account. getUidForPay uses its rawUid for a bound temp user when
     * no YSDK openId is available.
     */
    private FNOauthData mFNOauthData = null;

    /**
     * Manual guest login from the dialog button.
     */
    private void tempLogin(Activity activity) {
        tempLogin(activity, false);
    }

    /**
     * Closes the choice dialog and lets the temp manager log in; isAuto is true when login() chose
     * the automatic guest route. Code 0 with data completes the login. Any other code, or missing
     * data, shows the message as a toast and reopens the choice dialog, so the player always gets
     * another way to log in.
     */
    private void tempLogin(final Activity activity, boolean isAuto) {
        LogUtil.i("tempLogin");

        hideSelectLoginDialog();

        SsjjFNTempManager.getInstance().tempLogin(activity, isAuto, new SsjjFNListener() {

            @Override
            public void onCallback(int code, String msg, SsjjFNParams data) {
                boolean loginOk = false;
                if (code == 0) {
                    if (data != null) {
                        loginOk = doTempLoginSucc(data);
                    } else {
                        msg += "\ndata为空";
                    }
                }
                if (!loginOk) {
                    Toast.makeText(activity, "" + msg, Toast.LENGTH_SHORT).show();
                    showSelectLoginDialog(activity);
                }
            }
        });
    }

    /**
     * Builds the guest user reported to the game. ext holds loginType 3, the temp uid, device id,
     * channel and a Unix time in seconds, signed as md5(tempUid + did + channel + time). fnpidraw
     * and fntagraw are added only when the configured platform id differs from the raw one. The
     * method always returns true, and the login counters are not changed on this path.
     */
    private boolean doTempLoginSucc(SsjjFNParams data) {
        String tempUid = data.get("temp_uid");
        String tempName = data.get("temp_name");

        JSONObject json = new JSONObject();
        try {
            String did = SsjjFNLogManager.getInstance().getmDid();
            String channel = SsjjFNLogManager.getInstance().getChannel();
            String time = System.currentTimeMillis() / 1000 + "";

            json.put("loginType", LOGINTYPE_TEMP);
            json.put("tempUid", tempUid);
            json.put("did", did);
            json.put("channel", channel);
            json.put("time", time);
            json.put("sign", SsjjFNUtility.md5(tempUid + did + channel + time));
            json.put("fnpid", FNConfig.fn_platformId);
            json.put("fngid", FNConfig.fn_gameId);
            if (!FNConfig.fn_platformId.equals(SsjjFNLogManager.fnPlatId)) {
                json.put("fnpidraw", SsjjFNLogManager.fnPlatId);
                json.put("fntagraw", SsjjFNLogManager.fnPlatTag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SsjjFNUser user = new SsjjFNUser();
        user.uid = tempUid;
        user.name = tempName;
        user.ext = json.toString();

        mUid = tempUid;
        mLoginType = LOGINTYPE_TEMP;

        if (mUserListener != null) {
            LogUtil.i("回调onLoginSucceed,uid=" + user.uid + " ,name=" + user.name + " ,ext=" + user.ext);
            mUserListener.onLoginSucceed(user);
        }

        return true;
    }

    @Override
    public void setOauthData(Activity mActivity, String oauthData) {
    }

    //------------
    // 以下为支付相关接口

    private String getUidForPay(String uid) {
        // Chooses the uid sent with a payment. It uses the YSDK openId when that is non-blank,
        // else the raw uid of a temp user that has bound an account, else the uid the game passed
        // in.
        if (mUser != null && mUser.openId != null && mUser.openId.trim().length() > 0) {
            uid = mUser.openId;
        } else if (mFNOauthData != null && mFNOauthData.isTempUser() && mFNOauthData.hasBind()) {
            uid = mFNOauthData.rawUid;
        }

        return uid;
    }

    /**
     * Replaces any earlier auto-login dialog. The first OnLoginNotify closes it.
     */
    public void showAutoLoginDialog(Activity activity) {
        hideAutoLoginDialog();

        mAutoLoginDialog = new ProgressDialog(activity);
        mAutoLoginDialog.setMessage("自动登录中...");
        mAutoLoginDialog.show();

        mAutoLoginDialog.setCancelable(false);
    }

    private void hideAutoLoginDialog() {
        if (mAutoLoginDialog != null) {
            if (mAutoLoginDialog.isShowing()) {
                mAutoLoginDialog.dismiss();
            }
            mAutoLoginDialog = null;
        }
    }

    /**
     * 下单成功回调后，先查询余额，然后再拉起支付
     */
    private void beforePay(final Activity a, final SsjjFNProduct productInfo, final String callbackInfo) {
        // Runs once the order id is known. A single balance query decides the path. Enough balance
        // asks whether to spend it; STATE_QUERY_NET_ERROR fails the payment; every other failure,
        // "not enough" included, starts a normal recharge through doPayNew.
        QueryBalanceListener queryBalanceListener = new QueryBalanceListener() {

            @Override
            public void onSucceed(String balance) {
                LogUtil.i("充值前，有足够的余额");
                sendEvent("beforePay", "queryEnoughBalance@" + mFNSDKOrderId.split("_")[0] + "@" + balance);
                hideLoadingDialog();
                showBalanceEnoughDialog(balance, a, productInfo, callbackInfo);
            }

            @Override
            public void onFailed(int state, String msg) {
                hideLoadingDialog();
                if (state == FNAdapterYYB.STATE_QUERY_NET_ERROR) {
                    sendEvent("beforePay", "queryNetError@" + mFNSDKOrderId.split("_")[0]);
                    LogUtil.i("充值前，余额查询网路异常");
                    if (mPayListener != null) {
                        mPayListener.onFailed("充值失败，请在网络良好下重试");
                    }
                } else {
                    sendEvent("beforePay", "queryNotEnough@" + mFNSDKOrderId.split("_")[0] + "@" + msg + "@" + state);
                    LogUtil.i("充值前，余额不足，开始正常充值");
                    doPayNew(a, productInfo, callbackInfo);
                }
            }
        };

        // This order uses the game's price as money and splits mFNSDKOrderId the same way as the
        // other order builders, so every request for one purchase carries the same ids.
        LostOrder order = new LostOrder();
        order.roleId = productInfo.roleId;
        order.money = productInfo.price;
        order.orderId = mFNSDKOrderId.split("_")[0];
        order.serverId = productInfo.serverId;
        order.callbackInfo = mFNSDKOrderId + "SSJJ" + productInfo.callbackInfo;
        order.time = System.currentTimeMillis();
        order.uid = productInfo.uid;

        queryBalance(order, 1, 1000, queryBalanceListener);
    }

    /**
     * Starts a YSDK recharge. The amount in game coins is price × rate, with rate defaulting to
     * 10; for example, price "6" with rate 0 gives saveValue "60". The fn_pay_yuanbao drawable is
     * passed as PNG bytes for the coin icon. The order is stored in mLastLostOrders before the
     * call so ysdkNewPayListener can pair the result with it.
     */
    private void doPayNew(final Activity a, final SsjjFNProduct productInfo, String callbackInfo) {
        String zoneId = "1";
        boolean isCanChange = FNConfigYYB.isCanChange;
        int rate = 10;
        if (productInfo.rate > 0) {
            rate = productInfo.rate;
        }
        // Integer.valueOf needs a digits-only price, which pay() checks before this point.
        String saveValue = ((Integer.valueOf(productInfo.price) * rate) + "");
        int resId = a.getResources().getIdentifier("fn_pay_yuanbao", "drawable", a.getPackageName());
        Bitmap bmp = BitmapFactory.decodeResource(a.getResources(), resId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] gameCoinResData = baos.toByteArray();
        String ysdkExt = "";

        sendEvent("pay_click", mFNSDKOrderId.split("_")[0] + "@" + productInfo.price + "@" + callbackInfo);

        LostOrder order = new LostOrder();
        order.roleId = productInfo.roleId;
        order.money = productInfo.price;
        order.orderId = mFNSDKOrderId.split("_")[0];
        order.serverId = productInfo.serverId;
        order.callbackInfo = mFNSDKOrderId + "SSJJ" + productInfo.callbackInfo;
        order.time = System.currentTimeMillis();
        order.uid = productInfo.uid;
        mLastLostOrders = order;

        LogUtil.i("before recharge, orderId: " + order.orderId + " ,uid: " + order.uid + " ,money: " + order.money);

        YSDKApi.recharge(zoneId, saveValue, isCanChange, gameCoinResData, ysdkExt, ysdkNewPayListener);
    }

    /**
     * Handles every recharge result. It takes and clears the pending order and recomputes its
     * money below. ret 0 with PAYSUCC, or with PAYUNKOWN and a non-zero amount, goes to
     * doPaySucceedNew, and PAYUNKOWN with 0 fails. A non-zero ret with a delivered amount is also
     * confirmed. Otherwise the flag picks the failure; 3100 also marks the token invalid and logs
     * the player out.
     */
    private PayListener ysdkNewPayListener = new PayListener() {
        @Override
        public void OnPayNotify(PayRet ret) {
            int resultCode = ret.ret;
            int payState = ret.payState;
            int saveNum = ret.realSaveNum;
            int flag = ret.flag;
            String resultMsg = ret.msg;
            LogUtil.i("PayCallBack, resultCode = " + resultCode + " , payState = " + payState + " , flag = " +
                    flag + " , saveNum = " + saveNum);

            LostOrder lastOrder = mLastLostOrders;
            mLastLostOrders = null;
            // Missing order fields are logged as empty strings so the event is still sent.
            String orderId0 = lastOrder == null || TextUtils.isEmpty(lastOrder.orderId) ? "" : lastOrder.orderId;
            String roleId0 = lastOrder == null || TextUtils.isEmpty(lastOrder.roleId) ? "" : lastOrder.roleId;
            String money0 = lastOrder == null || TextUtils.isEmpty(lastOrder.money) ? "" : lastOrder.money;
            sendEvent("PayCallBack", orderId0 + "@" + roleId0 + "@" + money0 + "@" + resultCode + "@" + payState + "@" + flag + "@" + saveNum);

            // Money is recomputed as realSaveNum / rate with integer division: saveNum 60 and rate
            // 10 give "6", and 65 also gives "6". A mismatch with the requested money only sends
            // an event, and the recomputed value replaces the order's money for the balance check
            // and notify.
            if (lastOrder != null) {
                int rate = 10;
                // Reads the same product rate that doPayNew multiplied by, so the conversion
                // reverses it.
                if (mSsjjFNProduct != null && mSsjjFNProduct.rate > 0) {
                    rate = mSsjjFNProduct.rate;
                }
                String money = (saveNum / rate) + "";
                LogUtil.i("rate: " + rate + " ,money: " + money);
                if (money.equalsIgnoreCase(lastOrder.money)) {
                    LogUtil.i("pay_back_money_is_same!OK");
                } else {
                    sendEvent("pay_back_money_not_same", lastOrder.orderId + "@" + lastOrder.money + "->" + money);
                }

                lastOrder.money = money;
            }

            if (ret.ret == 0) {
                switch (ret.payState) {
                    case PayRet.PAYSTATE_PAYSUCC://(0, "支付成功")
                        LogUtil.i("支付成功，PayRet.PAYSTATE_PAYSUCC");
                        doPaySucceedNew(lastOrder, ret.ret, ret.payState);
                        break;
                    case PayRet.PAYSTATE_PAYCANCEL://(1, "取消支付")
                        if (mPayListener != null) {
                            LogUtil.i("回调PayListener.onCancel：用户取消支付");
                            mPayListener.onCancel();
                        }
                        break;
                    case PayRet.PAYSTATE_PAYERROR://(2, "支付异常")
                        if (mPayListener != null) {
                            LogUtil.i("回调PayListener.onFailed：" + resultMsg);
                            mPayListener.onFailed(resultMsg);
                        }
                        break;
                    case PayRet.PAYSTATE_PAYUNKOWN://(-1, "支付结果未知，建议查询余额")
                        LogUtil.i("未知状态0，PAYSTATE_PAYUNKOWN");
                        if (saveNum == 0) {
                            if (mPayListener != null) {
                                mPayListener.onFailed("充值失败，未支付");
                            }
                        } else {
                            doPaySucceedNew(lastOrder, ret.ret, ret.payState);
                        }
                        break;
                    default:
                }
            } else if (saveNum != 0) {
                // 返回码非0但有到账金额，按支付成功处理
                LogUtil.i("未知状态1，saveNum != 0");
                // Sent in addition to PayCallBack to mark results confirmed despite a non-zero
                // ret.
                sendEvent("PayCallBackUnKnown", orderId0 + "@" + roleId0 + "@" + money0 + "@" + resultCode + "@" + payState + "@" + flag + "@" + saveNum);

                doPaySucceedNew(lastOrder, ret.ret, ret.payState);
            } else {
                switch (ret.flag) {
                    case 3100:
                        isAccessTokenInvalid = true;
                        if (mPayListener != null) {
                            LogUtil.i("回调PayListener.onFailed：本地token过期");
                            mPayListener.onFailed("本地token过期");
                        }
                        if (mUserListener != null) {
                            LogUtil.i("回调logout");
                            mUserListener.onLogout();
                        }
                        break;
                    case 4002:
                        if (mPayListener != null) {
                            LogUtil.i("回调PayListener.onFailed：支付参数错误");
                            mPayListener.onFailed("支付参数错误");
                        }
                        break;
                    case 4001:
                        if (mPayListener != null) {
                            LogUtil.i("回调PayListener.onCancel：用户取消支付");
                            mPayListener.onCancel();
                        }
                        break;
                    case -1:
                        if (mPayListener != null) {
                            LogUtil.i("回调PayListener.onFailed：" + resultMsg);
                            mPayListener.onFailed(resultMsg);
                        }
                        break;
                    default:
                        if (mPayListener != null) {
                            LogUtil.i("回调PayListener.onFailed：" + resultMsg);
                            mPayListener.onFailed(resultMsg);
                        }
                        break;
                }
            }
        }
    };

    /**
     * One progress dialog shared by the ordering, balance and deduction steps.
     */
    private ProgressDialog mLoadingDialog;

    private void showLoadingDialog(Activity activity, String msg) {
        showLoadingDialog(activity, msg, null);
    }

    /**
     * Any earlier loading dialog is closed first, so at most one exists. Without a cancel
     * listener, back and outside touches cannot dismiss it and code must hide it. With a listener,
     * back cancels it and runs the listener.
     */
    private void showLoadingDialog(Activity activity, String msg, DialogInterface.OnCancelListener listener) {
        hideLoadingDialog();

        mLoadingDialog = new ProgressDialog(activity);
        mLoadingDialog.setMessage(msg);
        mLoadingDialog.show();

        if (listener == null) {
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        } else {
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(listener);
        }
    }

    /**
     * Can be called repeatedly: later calls find the field null and do nothing.
     */
    private void hideLoadingDialog() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            mLoadingDialog = null;
        }
    }

    /**
     * Forwards every activity result to YSDK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        YSDKApi.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 设置登录相关
     *
     * @param ret
     */
    private void doLoginNotify(UserLoginRet ret) {
        // Turns a YSDK login result into an FN user. A non-zero ret fails. Otherwise authorization
        // is marked done, the login record is reloaded into ret, and the platform, open id, pf
        // values and tokens are stored in mUser, which later supplies the account fields of every
        // server request. The game receives uid = openId, an empty name and an ext JSON with these
        // values, but only while fewer successes than login() calls have been reported.
        if (ret.ret != 0) {
            if (mUserListener != null) {
                LogUtil.i("回调onLoginFailed：UserLogin error!!!");
                mUserListener.onLoginFailed("UserLogin error!!!");
            }
        } else {
            isAuthority = true;
            isAccessTokenInvalid = false;
            YSDKApi.getLoginRecord(ret);
            if (mUser == null) {
                mUser = new FNYybUser();
            }
            // Any platform other than QQ is stored as LOGINTYPE_WX.
            mUser.loginType = (ret.platform == ePlatform.QQ.val() ? LOGINTYPE_QQ : LOGINTYPE_WX);
            mUser.openId = ret.open_id;
            mUser.pf = ret.pf;
            mUser.pfKey = ret.pf_key;
            mUser.accessToken = ret.getAccessToken();
            mUser.payToken = ret.getPayToken();
            mUser.refreshToken = ret.getRefreshToken();

            JSONObject json = new JSONObject();
            try {
                json.put("sdkName", "YSDK");
                json.put("loginType", mUser.loginType);
                json.put("openId", mUser.openId);
                json.put("pf", mUser.pf);
                json.put("pfKey", mUser.pfKey);
                json.put("accessToken", mUser.accessToken);
                json.put("payToken", mUser.payToken);
                json.put("refreshToken", mUser.refreshToken);

                json.put("mid", MID);
                json.put("fnpid", FNConfig.fn_platformId);
                json.put("fngid", FNConfig.fn_gameId);
                if (!FNConfig.fn_platformId.equals(SsjjFNLogManager.fnPlatId)) {
                    json.put("fnpidraw", SsjjFNLogManager.fnPlatId);
                    json.put("fntagraw", SsjjFNLogManager.fnPlatTag);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SsjjFNUser user = new SsjjFNUser();
            user.uid = mUser.openId;
            user.name = "";
            user.ext = json.toString();

            mUid = mUser.openId;
            mLoginType = mUser.loginType;

            // For example, the game called login() once and already got a success, so a later
            // auto-login notify finds 1 >= 1 and is only logged.
            if (loginCallback2GameCount >= invokeLoginCount) {
                // 如果已经通知游戏的登录结果次数 >= 调用登录接口的次数，就不再通知游戏
                LogUtil.i("登录回调给游戏的次数>=游戏内调用登录接口的次数");
                LogUtil.i("登录回调给游戏的次数：" + loginCallback2GameCount);
                LogUtil.i("登录接口调用次数：" + invokeLoginCount);
            } else {
                fnYybFile = SsjjFNUtility.md5(FNConfig.fn_gameId + FNConfig.fn_platformId + mUser.openId + "lost")
                        + ".0";

                doNormalLoginSucceed(user);
            }
        }
    }

    /**
     * 应用宝直购 道具
     *
     * @param a
     * @param productInfo
     * @param listener
     */
    private void daojuPay(final Activity a, final SsjjFNProduct productInfo, final SsjjFNPayListener listener) {
        // Item-purchase route that pay() takes when isDaojuPay is set. On the UI thread it rejects
        // a null or empty price, builds the same callback info as the recharge path and requests
        // an order id. Once that succeeds, the loading dialog closes and startDaojuPay creates the
        // server order. The price is not checked for digits here; startDaojuPay parses it.
        a.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (productInfo.price == null || "".equals(productInfo.price)) {
                    if (listener != null) {
                        listener.onFailed("传入金额有误！");
                    }
                } else {
                    _activity = a;

                    mPayListener = listener;
                    String callbackInfo = "c__" + productInfo.callbackInfo + "s__" + productInfo.serverId + "u__" + productInfo.uid;

                    JSONObject json = new JSONObject();
                    try {
                        json.put("callback", callbackInfo);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String extraInfo = json.toString();

                    showLoadingDialog(a, "正在生成订单... ");
                    mFNSDKOrderId = SsjjFNLogManager.getInstance().getOrderId(productInfo, extraInfo, new SsjjFNOrderListener() {

                        @Override
                        public void onException(SsjjFNException e) {
                            if (listener != null) {
                                listener.onFailed("下单失败！\n" + e.getMessage());
                            }

                            a.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    hideLoadingDialog();
                                }
                            });
                        }

                        @Override
                        public void onCompleted(Bundle data) {
                            a.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    hideLoadingDialog();

                                    // 在这里开始进行道具直购
                                    startDaojuPay(a, productInfo, callbackInfo);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates the server order for an item purchase. The price is parsed as an integer, and a
     * parse failure reports "传入金额有误！". Amounts are sent as price × 10: price "6" with productId
     * "p1" gives amt "60" and payitem "p1*60*1". goodsmeta is the URL-encoded "name*desc". The
     * request is built only for a logged-in YSDK user, and the url_params of a successful reply go
     * to daojuPayInternal.
     */
    private void startDaojuPay(final Activity a, final SsjjFNProduct productInfo, final String callbackInfo) {
        SsjjFNParameters parameters = new SsjjFNParameters();

        int tradeMoney = 0;
        try {
            tradeMoney = Integer.valueOf(productInfo.price);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            if (mPayListener != null) {
                mPayListener.onFailed("传入金额有误！");
            }
            return;
        }

        if (mUser != null) {
            parameters.add("openid", mUser.openId);
            parameters.add("openkey", mUser.loginType == LOGINTYPE_QQ ? mUser.payToken : mUser.accessToken);

            parameters.add("appid", FNConfigYYB.qqAppId);
            parameters.add("session_id", mUser.loginType == LOGINTYPE_QQ ? "openid" : "hy_gameid");
            parameters.add("session_type", mUser.loginType == LOGINTYPE_QQ ? "kp_actoken" : "wc_actoken");

            parameters.add("payitem", productInfo.productId + "*" + (tradeMoney * 10) + "*1");
            parameters.add("goodsmeta", URLEncoder.encode(productInfo.productName + "*" + productInfo.productDesc));
            parameters.add("goodsurl", "");
            parameters.add("pf", mUser.pf);
            parameters.add("pfkey", mUser.pfKey);
            parameters.add("zoneid", "1");

            parameters.add("amt", (tradeMoney * 10) + "");
            parameters.add("max_num", "1");
            parameters.add("appmode", "1");

            parameters.add("type", "buy");
            parameters.add("sdkName", "YSDK");
            parameters.add("fnpid", FNConfig.fn_platformId);
            parameters.add("fnpidraw", SsjjFNLogManager.fnPlatId);

            parameters.add("env", FNConfigYYB.env);

            String url = FNConfigYYB.notifyUrl.replace("fnsdk", "fnapi");
            daojuPayCreateOrder(a, url, parameters, new CreateOrderListener() {

                @Override
                public void onSucceed(String urlParams, String token, String attach) {
                    daojuPayInternal(a, urlParams, callbackInfo);
                }

                @Override
                public void onFailed(int state, String msg) {
                    LogUtil.i("应用宝道具直购，服务端下单失败，state: " + state + " msg: " + msg);
                    sendEvent("daojuPay", "serverOrder@" + mFNSDKOrderId.split("_")[0] + "@" + state + "@" + msg);

                    if (mPayListener != null) {
                        mPayListener.onFailed(state + " " + msg);
                    }
                }
            });
        }
    }

    /**
     * Opens the YSDK goods purchase with the server's url_params, the fixed zone "1", the coin
     * icon as PNG bytes and the callback info as ext. PAYSUCC reports success straight away,
     * without the balance polling of the recharge path. Cancel results map to onCancel, and
     * everything else to onFailed with the PayRet text.
     */
    private void daojuPayInternal(final Activity a, String urlParams, String callbackInfo) {
        String zoneId = "1";
        int resId = a.getResources().getIdentifier("fn_pay_yuanbao", "drawable", a.getPackageName());
        Bitmap bmp = BitmapFactory.decodeResource(a.getResources(), resId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Bitmap 压缩
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] appResData = baos.toByteArray();
        String ysdkExt = callbackInfo;

        YSDKApi.buyGoods(zoneId, urlParams, appResData, ysdkExt, new PayListener() {

            @Override
            public void OnPayNotify(PayRet ret) {
                if (ret.ret == 0) {
                    switch (ret.payState) {
                        case PayRet.PAYSTATE_PAYSUCC:
                            // 用户支付成功
                            LogUtil.i("用户支付成功，支付金额" + ret.realSaveNum + ";使用渠道：" + ret.payChannel
                                    + ";发货状态：" + ret.provideState + ";业务类型：" + ret.extendInfo + ";建议查询余额：" + ret.toString());
                            if (mPayListener != null) {
                                mPayListener.onSucceed();
                            }
                            break;
                        case PayRet.PAYSTATE_PAYCANCEL:
                            LogUtil.i("回调PayListener.onCancel：用户取消支付");
                            if (mPayListener != null) {
                                mPayListener.onCancel();
                            }
                            break;
                        case PayRet.PAYSTATE_PAYERROR:
                            LogUtil.i("回调PayListener.onFailed：" + ret.toString());
                            if (mPayListener != null) {
                                mPayListener.onFailed("支付异常" + ret.toString());
                            }
                            break;
                        case PayRet.PAYSTATE_PAYUNKOWN:
                            LogUtil.i("回调PayListener.onFailed：" + ret.toString());
                            if (mPayListener != null) {
                                mPayListener.onFailed("用户支付结果未知，建议查询余额：" + ret.toString());
                            }
                            break;
                        default:
                    }
                } else {
                    // 用户支付失败
                    switch (ret.flag) {
                        case 3100:
                            // 登陆态过期
                            LogUtil.i("登陆态过期，请重新登陆：" + ret.toString());
                            if (mPayListener != null) {
                                mPayListener.onFailed("登陆态过期，请重新登陆：" + ret.toString());
                            }
                            break;
                        case 4001:
                            LogUtil.i("用户取消支付：" + ret.toString());
                            if (mPayListener != null) {
                                mPayListener.onCancel();
                            }
                            break;
                        case 4002:
                            LogUtil.i("支付失败，参数错误" + ret.toString());
                            if (mPayListener != null) {
                                mPayListener.onFailed("支付失败，参数错误" + ret.toString());
                            }
                            break;
                        default:
                            LogUtil.i("支付异常" + ret.toString());
                            if (mPayListener != null) {
                                mPayListener.onFailed("支付异常" + ret.toString());
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * True when the string holds only the digits 0-9. The pattern also matches the empty string,
     * so "" returns true.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }
}
