/*
 * The game calls this singleton as its entry point to the SDK. init loads the channel adapter
 * class by reflection, records the raw platform ids, and then most calls are passed straight to
 * that adapter. pay wraps the game's listener so that each result also reaches a listener
 * registered through invoke("djSetPayResultListener"). invoke also offers loadShareConfig, which
 * fetches drawing settings into mShareConfig, and createShareImage, which later draws a PNG from
 * those settings. checkAndUpdateVersion asks the fn server for the newest versionCode and shows an
 * update dialog when the server's number is higher.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;

import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.platform.FNConfig;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * fn SDK 入口：把各接口交给渠道适配器，另提供分享图、支付结果监听和版本检查
 */
public class SsjjFNSDK {

    /**
     * Loaded by name in init, so the adapter class only has to be present at runtime with a
     * no-argument constructor.
     */
    private static final String ADAPTER_CLASS = "com.lanvelor.fnsdk.platform.FNAdapterYYB";
    private static final String PATH_VERSION = "/api/version";
    private static final String PATH_SHARE_CONFIG = "/api/share";

    /** 支付结果监听（djSetPayResultListener）收到的code */
    private static final int PAY_RESULT_SUCCEED = 0;
    private static final int PAY_RESULT_FAILED = 1;
    private static final int PAY_RESULT_CANCEL = 2;

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static SsjjFNSDK sInstance;

    /**
     * Null until init succeeds. The delegating methods without a null check, including onDestroy,
     * therefore need a successful init first.
     */
    private SsjjFNAdapter mAdapter;
    /**
     * Replaced or cleared, when null is passed, by invoke("djSetPayResultListener").
     */
    private SsjjFNListener mPayResultListener;
    /**
     * Set only when loadShareConfig succeeds; createShareImage reads it.
     */
    private JSONObject mShareConfig;

    public static synchronized SsjjFNSDK getInstance() {
        if (sInstance == null) {
            sInstance = new SsjjFNSDK();
        }
        return sInstance;
    }

    /**
     * If the adapter cannot be built, the listener gets onFailed and the method returns, so
     * neither the platform ids nor mAdapter are set.
     */
    public void init(Activity activity, SsjjFNInitListener listener) {
        try {
            // setAccessible lets a non-public constructor be used as well.
            Constructor<?> c = Class.forName(ADAPTER_CLASS).getDeclaredConstructor();
            c.setAccessible(true);
            mAdapter = (SsjjFNAdapter) c.newInstance();
        } catch (Exception e) {
            LogUtil.e("create adapter failed: " + e);
            if (listener != null) {
                listener.onFailed("渠道适配器创建失败: " + e);
            }
            return;
        }
        // Copied before mAdapter.init, so fnPlatId and fnPlatTag keep the values FNConfig held
        // before the adapter's init runs.
        SsjjFNLogManager.fnPlatId = FNConfig.fn_platformId;
        SsjjFNLogManager.fnPlatTag = FNConfig.fn_platformTag;
        mAdapter.init(activity, listener);
    }

    public boolean isSurportFunc(String name) {
        return mAdapter.isSurportFunc(name);
    }

    public void login(Activity activity) {
        mAdapter.login(activity);
    }

    public void logout(Activity activity) {
        mAdapter.logout(activity);
    }

    public void switchUser(Activity activity) {
        mAdapter.switchUser(activity);
    }

    public void setUserListener(SsjjFNUserListener listener) {
        mAdapter.setUserListener(listener);
    }

    public void showPlatformExitDialog(SsjjFNExitDialogListener listener) {
        mAdapter.showPlatformExitDialog(listener);
    }

    public void exit(SsjjFNExitListener listener) {
        mAdapter.exit(listener);
    }

    /**
     * 支付，结果同时告诉 djSetPayResultListener 注册的监听（code 0 为支付成功）
     */
    public void pay(Activity activity, SsjjFNProduct product, final SsjjFNPayListener listener) {
        // The wrapper tells the game's listener first, and then the global pay result listener
        // with code 0, 1 or 2.
        mAdapter.pay(activity, product, new SsjjFNPayListener() {

            @Override
            public void onSucceed() {
                if (listener != null) {
                    listener.onSucceed();
                }
                notifyPayResult(PAY_RESULT_SUCCEED, "支付成功");
            }

            @Override
            public void onFailed(String errorMsg) {
                if (listener != null) {
                    listener.onFailed(errorMsg);
                }
                // The global listener gets the adapter's error text with a prefix; the game's
                // listener gets the text unchanged.
                notifyPayResult(PAY_RESULT_FAILED, "支付失败: " + errorMsg);
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
                notifyPayResult(PAY_RESULT_CANCEL, "支付取消");
            }
        });
    }

    /**
     * Called from the wrapper in pay, and it passes no result data.
     */
    private void notifyPayResult(int code, String msg) {
        if (mPayResultListener != null) {
            mPayResultListener.onCallback(code, msg, null);
        }
    }

    public void logLoginFinish(String uid) {
        mAdapter.logLoginFinish(uid);
    }

    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        mAdapter.logEnterGame(roleId, roleName, roleLevel, serverId, serverName);
    }

    public void logSelectServer(String roleLevel, String userName, String serverId) {
        mAdapter.logSelectServer(roleLevel, userName, serverId);
    }

    public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
        mAdapter.logCreateRole(roleId, roleName, serverId, serverName);
    }

    public void logRoleLevel(String roleLevel, String serverId) {
        mAdapter.logRoleLevel(roleLevel, serverId);
    }

    /**
     * 扩展功能：djSetPayResultListener、loadShareConfig、createShareImage；其它功能回调非0
     */
    public void invoke(Activity activity, String funcName, SsjjFNParams params, SsjjFNListener listener) {
        // Names are matched exactly. An unknown name with a null listener is ignored, and with a
        // listener it gets code -1.
        if ("djSetPayResultListener".equals(funcName)) {
            mPayResultListener = listener;
        } else if ("loadShareConfig".equals(funcName)) {
            loadShareConfig(activity, params, listener);
        } else if ("createShareImage".equals(funcName)) {
            createShareImage(params, listener);
        } else if (listener != null) {
            listener.onCallback(-1, "不支持的功能: " + funcName, null);
        }
    }

    /**
     * The caller's params are copied in order, then fngid and fnpid are appended. SsjjFNParameters
     * keeps duplicates, so a caller key with the same name is sent twice.
     */
    private void loadShareConfig(final Activity activity, SsjjFNParams params, final SsjjFNListener listener) {
        final SsjjFNParameters p = new SsjjFNParameters();
        for (Map.Entry<String, String> e : params.map.entrySet()) {
            p.add(e.getKey(), e.getValue());
        }
        p.add("fngid", FNConfig.fn_gameId);
        p.add("fnpid", FNConfig.fn_platformId);
        final String url = FNConfig.fn_serverUrl + PATH_SHARE_CONFIG;

        SsjjFNLogManager.getInstance().execAsyncTask(new AsyncTask<String, String, String>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask orders so that
            // the read sees the write.
            private JSONObject config;

            @Override
            protected String doInBackground(String... args) {
                try {
                    JSONObject json = new JSONObject(SsjjFNUtility.openUrl(activity, url, "GET", p));
                    if (json.optInt("ret", -99) != 0) {
                        // A missing "ret" reads as -99 and is reported as a failure.
                        return "加载分享配置失败 " + json.optInt("ret", -99) + " " + json.optString("msg");
                    }
                    // getJSONObject throws if "data" is missing, which ends in the catch below as
                    // a failure.
                    config = json.getJSONObject("data");
                    return null;
                } catch (Exception e) {
                    return "加载分享配置失败: " + e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String error) {
                if (error == null) {
                    // On failure the previously loaded config is kept, so an earlier successful
                    // load can still be used.
                    mShareConfig = config;
                }
                if (listener != null) {
                    // Code 0 means success and code 1 means failure; no data is passed.
                    listener.onCallback(error == null ? 0 : 1, error == null ? "加载分享配置成功" : error, null);
                }
            }
        });
    }

    /**
     * 按保存的分享配置画分享图：标题，再逐行画 action、savePath 以外的参数值，PNG 写到 savePath
     */
    private void createShareImage(SsjjFNParams params, SsjjFNListener listener) {
        // Runs on the calling thread: drawing and the PNG write both happen before this method
        // returns.
        String savePath = params.get("savePath");
        try {
            // Before any successful loadShareConfig this is null, and the first getInt throws a
            // NullPointerException. The catch turns it into callback code 1.
            JSONObject config = mShareConfig;
            int width = config.getInt("width");
            int height = config.getInt("height");
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.parseColor(config.getString("bgColor")));

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor(config.getString("textColor")));
            // Sizes follow the image height. For height 800, textSize is 80: the title is drawn at
            // 120 px at x 80, y 160, and each parameter line moves down 120 px, giving y 280, 400
            // and so on.
            float textSize = height / 10f;
            paint.setTextSize(textSize * 1.5f);
            float y = textSize * 2;
            canvas.drawText(config.getString("title"), textSize, y, paint);

            paint.setTextSize(textSize);
            for (Map.Entry<String, String> e : params.map.entrySet()) {
                // These two keys control the call and are not drawn; every other value is drawn in
                // map order.
                if ("action".equals(e.getKey()) || "savePath".equals(e.getKey())) {
                    continue;
                }
                y += textSize * 1.5f;
                canvas.drawText(e.getValue(), textSize, y, paint);
            }

            File file = new File(savePath);
            // Parent directories are created first, so a savePath in a folder that does not exist
            // yet can still be written.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            bitmap.recycle();
        } catch (Exception e) {
            LogUtil.e("createShareImage failed: " + e);
            if (listener != null) {
                listener.onCallback(1, "生成分享图失败: " + e.getMessage(), null);
            }
            return;
        }
        // On success, the listener gets code 0 and the same savePath back in the data.
        if (listener != null) {
            SsjjFNParams data = new SsjjFNParams();
            data.add("savePath", savePath);
            listener.onCallback(0, "生成分享图成功", data);
        }
    }

    /**
     * 向 fn 服务器查询最新版本号，与本应用的 versionCode 比较
     */
    public void checkAndUpdateVersion(final Activity activity, final SsjjFNUpdateListener listener) {
        // A failure reading versionCode reports onCheckVersionFailure at once, on the calling
        // thread, without a network request. listener is dereferenced without a check, so it must
        // not be null.
        final SsjjFNParameters p = new SsjjFNParameters();
        final int versionCode;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogUtil.e("read versionCode failed: " + e);
            listener.onCheckVersionFailure();
            return;
        }
        p.add("fngid", FNConfig.fn_gameId);
        p.add("fnpid", FNConfig.fn_platformId);
        p.add("fnpidraw", SsjjFNLogManager.fnPlatId);
        p.add("packageName", activity.getPackageName());
        p.add("versionCode", versionCode + "");
        final String url = FNConfig.fn_serverUrl + PATH_VERSION;

        SsjjFNLogManager.getInstance().execAsyncTask(new AsyncTask<String, String, Boolean>() {
            // Filled in doInBackground and used in onPostExecute.
            private int newest;
            private boolean force;
            private String downloadUrl;

            @Override
            protected Boolean doInBackground(String... args) {
                try {
                    JSONObject json = new JSONObject(SsjjFNUtility.openUrl(activity, url, "GET", p));
                    if (json.optInt("ret", -99) != 0) {
                        LogUtil.e("check version: " + json);
                        return false;
                    }
                    JSONObject data = json.getJSONObject("data");
                    // getInt throws when versionCode is missing, so that case counts as a failed
                    // check. force defaults to false and url defaults to "".
                    newest = data.getInt("versionCode");
                    force = data.optBoolean("force");
                    downloadUrl = data.optString("url");
                    return true;
                } catch (Exception e) {
                    LogUtil.e("check version failed: " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (!ok) {
                    listener.onCheckVersionFailure();
                } else if (newest <= versionCode) {
                    listener.onNotNewVersion();
                } else {
                    showUpdateDialog(activity, newest, force, downloadUrl, listener);
                }
            }
        });
    }

    /**
     * setCancelable(false) means the dialog closes only through one of its two buttons. The force
     * flag chooses the message, the negative button text and which listener method runs.
     */
    private void showUpdateDialog(final Activity activity, int newVersion, final boolean force, final String url,
                                  final SsjjFNUpdateListener listener) {
        AlertDialog.Builder builder = UpdateUtil.getAlertDialogBuilder(activity);
        builder.setTitle("发现新版本");
        builder.setMessage(force ? "发现新版本（" + newVersion + "），需要更新后才能进入游戏"
                : "发现新版本（" + newVersion + "），是否现在更新？");
        builder.setCancelable(false);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The download URL is opened with an ACTION_VIEW intent before the listener is
                // told that the update has started.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                if (force) {
                    listener.onForceUpdateLoading();
                } else {
                    listener.onNormalUpdateLoading();
                }
            }
        });
        // In force mode the negative button reads as exit and reports onCancelForceUpdate;
        // otherwise it reports onCancelNormalUpdate.
        builder.setNegativeButton(force ? "退出游戏" : "以后再说", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (force) {
                    listener.onCancelForceUpdate();
                } else {
                    listener.onCancelNormalUpdate();
                }
            }
        });
        builder.show();
    }

    /**
     * These lifecycle forwards check for null, so they are harmless before init or after a failed
     * init.
     */
    public void onResume() {
        if (mAdapter != null) {
            mAdapter.onResume();
        }
    }

    public void onPause() {
        if (mAdapter != null) {
            mAdapter.onPause();
        }
    }

    public void onStop() {
        if (mAdapter != null) {
            mAdapter.onStop();
        }
    }

    public void onRestart() {
        if (mAdapter != null) {
            mAdapter.onRestart();
        }
    }

    public void onNewIntent(Intent intent) {
        if (mAdapter != null) {
            mAdapter.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mAdapter != null) {
            mAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Unlike the other lifecycle forwards, this one has no null check.
     */
    public void onDestroy() {
        mAdapter.onDestroy();
    }
}
