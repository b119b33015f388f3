/*
 * Routes WeChat callback intents on top of the YSDK WeChat entry activity. Each entry point first
 * hands its intent to the shared ShareWechatCallback singleton. If the singleton claims the
 * intent, the activity finishes; otherwise the parent class handles it. For a claimed intent on
 * creation, doOnCreate is called by reflection, and the parent onCreate runs only if that call
 * fails.
 */
package com.tencent.tmgp.msls.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.share.wechat.ShareWechatCallback;
import com.tencent.ysdk.module.user.impl.wx.YSDKWXEntryActivity;

import java.lang.reflect.Method;

/**
 * 新建activity wxapi.WXEntryActivity
 */

public class WXEntryActivity extends YSDKWXEntryActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.i("wx cb onCreate");
		// 处理微信回调
		boolean isHandle = ShareWechatCallback.getInstance().handleWeixin(getIntent());

		// 已处理时优先通过反射调用 doOnCreate，调用失败再走父类 onCreate
		if (isHandle) {
			// getMethod finds only public methods, inherited ones included, so a non-public or
			// absent doOnCreate makes this return false.
			boolean isDoOnCreate = invoke(this, "doOnCreate", new Class[] { Bundle.class }, new Object[] { savedInstanceState });
			if (!isDoOnCreate) {
				super.onCreate(savedInstanceState);
			}
			// Runs after either doOnCreate or the parent onCreate has completed.
			finish();
		} else {
			super.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtil.i("wx cb onNewIntent");
		// 处理微信回调
		boolean isHandle = ShareWechatCallback.getInstance().handleWeixin(intent);

		if (isHandle) {
			finish();
		} else {
			super.onNewIntent(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.i("wx cb onActivityResult");
		// 处理微信回调
		boolean isHandle = ShareWechatCallback.getInstance().handleWeixin(data);

		if (isHandle) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.i("wx onResume");
	}

	/**
	 * @param instance
	 *            当前实例
	 * @param func
	 *            方法名
	 * @param paramTypes
	 *            参数类型
	 * @param paramValues
	 *            参数的值
	 * @return 是否调用成功
	 */
	private boolean invoke(Object instance, String func, Class<?>[] paramTypes, Object[] paramValues) {
		boolean result = false;
		try {
			// 获取调用的方法
			Method method = instance.getClass().getMethod(func, paramTypes);
			// 调用方法
			method.invoke(instance, paramValues);
			// 成功调用
			result = true;
		} catch (Exception e) {
			// An exception thrown inside doOnCreate also lands here, so the result stays false.
			LogUtil.i("invoke err: " + e.getMessage());
		}

		return result;
	}

}
