/*
 * Tencent share manager contract: initialize with an app id, unregister, and receive incoming
 * intents and activity results.
 */
package com.lanvelor.fnsdk.share.tencent;

import android.app.Activity;
import android.content.Intent;

/**
 * 腾讯分享管理接口
 */
public interface IShareManager {

	void init(Activity activity, String appId);

	void unregister();

	void onHandleIntent(Intent intent);

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
