/*
 * Stand-in for Tencent YSDK's YSDKWXEntryActivity (YSDK's WeChat sign-in screen is not rebuilt
 * here): the app's wxapi.WXEntryActivity extends it and hands it the intents that are not a
 * share's. It gives each intent to YSDKApi.handleIntent and closes, as the WeChat entry screen does.
 */
package com.tencent.ysdk.module.user.impl.wx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.ysdk.api.YSDKApi;

public class YSDKWXEntryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YSDKApi.handleIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        YSDKApi.handleIntent(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YSDKApi.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
