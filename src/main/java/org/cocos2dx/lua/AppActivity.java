/*
 * The game's main activity. When it is created it registers itself with AppSDKTool and installs
 * PlatformSDK_union as the platform. It then forwards each lifecycle event, new intent and
 * activity result to the SsjjFNSDK singleton after the framework's own handling.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.lanvelor.fnsdk.core.SsjjFNSDK;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppSDKTool.initActivity(this);
		AppSDKTool.setPlatform(new PlatformSDK_union());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SsjjFNSDK.getInstance().onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SsjjFNSDK.getInstance().onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		SsjjFNSDK.getInstance().onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		SsjjFNSDK.getInstance().onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		SsjjFNSDK.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		SsjjFNSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// destroySDK runs before super.onDestroy, while the activity is still alive, unlike the
		// other callbacks, which call super first.
		AppSDKTool.destroySDK();
		super.onDestroy();
	}
}
