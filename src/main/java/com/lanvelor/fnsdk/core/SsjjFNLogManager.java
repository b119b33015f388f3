/*
 * Sends statistics events and registers orders with the fn server, and runs background work for
 * the rest of the SDK. Each log method builds a SsjjFNParameters, and sendLog adds the common
 * fields and sends them as a GET in an AsyncTask. getOrderId builds a local order number,
 * registers it on the server in the background and reports the outcome on the main thread. The
 * application context saved by logAppOpen is shared with the later log calls, getmDid and
 * SsjjFNTempManager, so logAppOpen has to run before them. A device id is generated once and kept
 * in SharedPreferences.
 */
package com.lanvelor.fnsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNOrderListener;
import com.lanvelor.fnsdk.platform.FNConfig;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 统计日志、下单，以及后台任务
 */
public class SsjjFNLogManager {

    /** 本包原始的平台id和平台标识，SsjjFNSDK.init 时从 FNConfig 取得 */
    public static String fnPlatId = FNConfig.fn_platformId;
    /**
     * Reassigned in SsjjFNSDK.init alongside fnPlatId.
     */
    public static String fnPlatTag = FNConfig.fn_platformTag;

    private static final String PATH_LOG = "/api/log";
    private static final String PATH_ORDER = "/api/order";
    private static final String PREFS = "fnsdk_log";

    /**
     * Lazily created by the synchronized getInstance, so only one manager exists per process.
     */
    private static SsjjFNLogManager sInstance;

    /**
     * Null until logAppOpen runs; did() calls getSharedPreferences on it, so log calls made
     * earlier would throw.
     */
    private Context mContext;
    /**
     * Sequence suffix for order ids; it is guarded by this, and it runs 1 to 999 and then back to
     * 0.
     */
    private int mOrderSeq = 0;

    public interface PayNotifyUrlListener {
        void onSucceed();

        void onFailed(int state, String msg);
    }

    public static synchronized SsjjFNLogManager getInstance() {
        if (sInstance == null) {
            sInstance = new SsjjFNLogManager();
        }
        return sInstance;
    }

    Context getContext() {
        return mContext;
    }

    public void logAppOpen(Context context) {
        // The application context is kept instead of the passed activity, so the stored context
        // stays valid after that activity is gone.
        mContext = context.getApplicationContext();
        sendLog(mContext, "app_open", new SsjjFNParameters());
    }

    public void logBeforeLogin() {
        sendLog(mContext, "before_login", new SsjjFNParameters());
    }

    public void logLoginFinish(String uid) {
        SsjjFNParameters p = new SsjjFNParameters();
        p.add("uid", uid);
        sendLog(mContext, "login", p);
    }

    public void logSelectServer(String roleLevel, String uid, String userName, String serverId) {
        SsjjFNParameters p = new SsjjFNParameters();
        p.add("uid", uid);
        p.add("roleLevel", roleLevel);
        p.add("userName", userName);
        p.add("serverId", serverId);
        sendLog(mContext, "select_server", p);
    }

    public void logCreateRole(String roleName, String uid, String serverId) {
        SsjjFNParameters p = new SsjjFNParameters();
        p.add("uid", uid);
        p.add("roleName", roleName);
        p.add("serverId", serverId);
        sendLog(mContext, "create_role", p);
    }

    public void logRoleLevel(String roleLevel, String uid, String serverId) {
        SsjjFNParameters p = new SsjjFNParameters();
        p.add("uid", uid);
        p.add("roleLevel", roleLevel);
        p.add("serverId", serverId);
        sendLog(mContext, "role_level", p);
    }

    public void sendEvent(Context context, String tag, String eventName, String eventValue) {
        SsjjFNParameters p = new SsjjFNParameters();
        p.add("tag", tag);
        p.add("event", eventName);
        p.add("value", eventValue);
        sendLog(context, "event", p);
    }

    /**
     * The common fields are appended after the caller's fields, so they come last in the query
     * string. For example, 1700000000123 ms becomes time=1700000000, because the time is sent in
     * whole seconds.
     */
    private void sendLog(final Context context, final String type, final SsjjFNParameters p) {
        p.add("type", type);
        p.add("fngid", FNConfig.fn_gameId);
        p.add("fnpid", FNConfig.fn_platformId);
        p.add("fnpidraw", fnPlatId);
        p.add("channel", getChannel());
        p.add("did", did(context));
        p.add("time", System.currentTimeMillis() / 1000 + "");
        final String url = FNConfig.fn_serverUrl + PATH_LOG;

        // The request runs on the thread pool. A failure is only written to the log, with no retry
        // and no callback.
        execAsyncTask(new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... args) {
                try {
                    SsjjFNUtility.openUrl(context, url, "GET", p);
                } catch (SsjjFNException e) {
                    LogUtil.e("log " + type + " failed: " + e.getMessage());
                }
                return null;
            }
        });
    }

    /**
     * 生成订单号并在后台向 fn 服务器登记，登记结果回调 listener（主线程）
     *
     * @return 订单号_平台id
     */
    public String getOrderId(SsjjFNProduct product, String extraInfo, final SsjjFNOrderListener listener) {
        final String orderId;
        synchronized (this) {
            // Incrementing inside synchronized keeps two threads from getting the same suffix.
            // After 999 the value wraps to 0, so ids stay unique only while fewer than 1000 orders
            // are created in the same millisecond.
            mOrderSeq = (mOrderSeq + 1) % 1000;
            // Builds 17 digits of local time plus a zero-padded 3-digit suffix, for 20 digits in
            // total; for example, sequence 7 adds "007".
            orderId = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date())
                    + String.format(Locale.CHINA, "%03d", mOrderSeq);
        }

        final SsjjFNParameters p = new SsjjFNParameters();
        p.add("orderId", orderId);
        p.add("uid", product.uid);
        p.add("money", product.price);
        p.add("productId", product.productId);
        p.add("productName", product.productName);
        p.add("serverId", product.serverId);
        p.add("roleId", product.roleId);
        p.add("roleName", product.roleName);
        p.add("level", product.level);
        p.add("callbackInfo", product.callbackInfo);
        p.add("extraInfo", extraInfo);
        p.add("fngid", FNConfig.fn_gameId);
        p.add("fnpid", FNConfig.fn_platformId);
        p.add("fnpidraw", fnPlatId);
        final String url = FNConfig.fn_serverUrl + PATH_ORDER;
        // Captures the context now, so the background task uses the one that was set when the
        // order was created.
        final Context context = mContext;

        execAsyncTask(new AsyncTask<String, String, SsjjFNException>() {

            @Override
            protected SsjjFNException doInBackground(String... args) {
                try {
                    JSONObject json = new JSONObject(SsjjFNUtility.openUrl(context, url, "GET", p));
                    // A missing "ret" reads as -99, so any response without ret 0 counts as a
                    // failed order.
                    if (json.optInt("ret", -99) != 0) {
                        return new SsjjFNException("下单失败 " + json.optInt("ret", -99) + " " + json.optString("msg"));
                    }
                    return null;
                } catch (SsjjFNException e) {
                    return e;
                } catch (Exception e) {
                    // Catches JSON parse errors and other runtime errors and turns them into an
                    // SsjjFNException, so onPostExecute always gets either null or an exception.
                    return new SsjjFNException("下单结果解析失败: " + e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(SsjjFNException e) {
                if (listener == null) {
                    return;
                }
                if (e == null) {
                    Bundle data = new Bundle();
                    // The listener gets the bare order id, without the platform suffix that the
                    // method returns.
                    data.putString("orderId", orderId);
                    listener.onCompleted(data);
                } else {
                    listener.onException(e);
                }
            }
        });

        // Returned right away, before the server has answered. The value has the form "<20
        // digits>_<fnPlatId>", so callers do not learn here whether registration succeeded.
        return orderId + "_" + fnPlatId;
    }

    public void execAsyncTask(AsyncTask<String, ?, ?> task) {
        // THREAD_POOL_EXECUTOR runs tasks in parallel, so log and order requests may finish in any
        // order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The channel reported in logs is the raw platform id, not the id FNConfig may hold later.
     */
    public String getChannel() {
        return fnPlatId;
    }

    /**
     * 设备id，首次生成后保存在 SharedPreferences
     */
    public String getmDid() {
        return did(mContext);
    }

    /**
     * On first use, it stores a dash-free UUID, 32 hex characters, with a synchronous commit;
     * later calls return the same stored value.
     */
    private String did(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String did = sp.getString("did", null);
        if (did == null) {
            did = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("did", did).commit();
        }
        return did;
    }
}
