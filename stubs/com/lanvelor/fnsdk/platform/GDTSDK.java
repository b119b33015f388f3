/*
 * Stand-in for the GDT (广点通) ad-activation service wrapper, which is not rebuilt here.
 * Verification and activation always answer "failed": this build has no ad service.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;

public class GDTSDK {

    private static GDTSDK sInstance;

    public interface GDTVerifyListener {
        void onSucceed();

        void onFailed(String msg);
    }

    public interface GDTActivateListener {
        void onSucceed();

        void onFailed(String msg);
    }

    public static synchronized GDTSDK getInstance() {
        if (sInstance == null) {
            sInstance = new GDTSDK();
        }
        return sInstance;
    }

    public void activateVerify(Activity activity, String uid, String mid, GDTVerifyListener listener) {
        listener.onFailed("no ad service");
    }

    public void activate(Activity activity, GDTActivateListener listener) {
        listener.onFailed("no ad service");
    }

    public String getData(Activity activity) {
        return "";
    }
}
