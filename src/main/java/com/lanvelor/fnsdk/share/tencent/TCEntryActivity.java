/*
 * Activity that only forwards calls. When it is created, it passes the target and style from its
 * intent to the TencentShare singleton, and it passes every activity result back to that same
 * singleton.
 */
package com.lanvelor.fnsdk.share.tencent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 透明的中转页：由 TencentShare 调起，在这里真正调用QQ分享，QQ的结果也回到这里再交给 TencentShare
 */
public class TCEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// An intent with any other action starts no share.
		if ("action_tencent_start_share".equals(intent.getAction())) {
			ShareTarget target = (ShareTarget) intent.getSerializableExtra("share_target");
			ShareStyle style = (ShareStyle) intent.getSerializableExtra("share_style");
			TencentShare.getInstance().shareFromTCEntryActivity(this, target, style);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TencentShare.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
