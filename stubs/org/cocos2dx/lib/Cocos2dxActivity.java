/*
 * Stand-in for the Cocos2d-x engine's activity (the engine and its renderer are not rebuilt
 * here). onCreate loads the engine's native library; the main looper stands for the GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.loadLibrary("cocos2dlua");
	}

	public void runOnGLThread(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
