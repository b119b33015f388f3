/*
 * Connects the Lua script layer, through Cocos2dxLuaJavaBridge, to the Android activity, a
 * platform SDK object and a speech SDK object, all held in static fields. Script code registers
 * Lua function IDs with the addCallBack methods. SDK events such as onLoginFinished then pass
 * their string through excuteCallBack to that Lua function on the GL thread. Script commands such
 * as login, recharge or startSpeech are posted to the UI thread and forwarded to m_Platform or
 * m_Speech when those are set. initActivity must run before setPlatform and before any posting
 * method, because those dereference m_Activity. The native onPlatformInitFinishedCallBack fires
 * only once both initPlatformSDK and onPlatformInitFinished have been called, in either order.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.widget.Toast;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AppSDKTool
{
	/**
	 * Selectors for getPhoneInfoByType, numbered 1 to 9. Any other value falls through the switch
	 * and yields "".
	 */
	public static final int INFO_PHONE_MODEL = 1; // 手机型号
	public static final int INFO_PHONE_VERSION = 2; // 操作系统版本号
	public static final int INFO_PHONE_SDK = 3; // 操作系统SDK号
	public static final int INFO_PHONE_NET = 4; // 网络类型
	public static final int INFO_PHONE_SCREEN = 5; // 屏幕宽高
	public static final int INFO_PHONE_SIM_SVR = 6; // 运营商名称
	public static final int INFO_PHONE_DEVICEID = 7; // 设备ID
	public static final int INFO_PHONE_NUMBER = 8; // 手机号
	public static final int INFO_EXTERNAL_PATH = 9; // SD卡存储路径

	// 脚本回调函数
	protected static int m_funcShowLog = 0; // 打印调试
	/**
	 * Each m_func field is set by its addCallBack method and read only when the matching event
	 * fires, so a later registration replaces the earlier one for all future events.
	 */
	protected static int m_funcShowTip = 0; // 打印提示
	protected static int m_funcOnUserAccountLogout = 0; // 用户注销
	protected static int m_funcOnSwitchUserAccountFinished = 0; // 账号切换成功
	protected static int m_funcOnLoginFinished = 0; // 账号登录成功
	protected static int m_funcOnQuitGame = 0; // 退出游戏账号
	protected static int m_funcOnRechargeFinished = 0; // 支付成功回调
	protected static int m_funcOnBindPhone = 0; // 绑定手机
	protected static int m_funcOnCheckBindPhone = 0; // 检查绑定手机
	protected static int m_funcOnVolumeChange = 0; // 麦克风音量大小变化
	protected static int m_funcOnSpeechFinished = 0; // 语音识别成功
	protected static int m_funcOnSpeechError = 0; // 语音识别错误
	protected static int m_funcOnPcmFinished = 0; // 语音PCM播放结束
	protected static int m_funcOnFaceBookFriendListGetBack = 0; // Facebook好友列表回调
	protected static int m_funcOnFaceBookShareSuccess = 0; // Facebook分享成功回调
	protected static int m_funcOnWechatMessage = 0; // 微信消息处理

	/**
	 * Most methods that post work dereference this without a null check, so initActivity must have
	 * stored it first. Only showToastLog and showAndroidLog tolerate null.
	 */
	protected static AppActivity m_Activity = null; // 用于流程调用的Activity
	/**
	 * While null, every platform command does nothing and every platform getter returns its
	 * default. setPlatform never leaves it null, but destroySDK sets it back to null.
	 */
	protected static BasePlatformSDK m_Platform = null; // SDK实例类指针
	protected static BaseSpeechSDK m_Speech = null; // SpeechSDK实例类指针

	/**
	 * Read into recharge order IDs and getKey. It stays 0 until setPlayerUIN is called.
	 */
	protected static int mPlayerUIN = 0; // 用户唯一ID
	/**
	 * Rebuilt by each initActivity as model|release|line number, for example "M1|12|0" when the
	 * SIM reports no number.
	 */
	protected static String mLocalPhoneInfo = "0|0|0"; // 本地手机信息 型号|系统版本号|手机号
	/**
	 * This flag and the next are written from whichever threads call initPlatformSDK and
	 * onPlatformInitFinished. volatile makes each write visible to the check in
	 * onPlatformInitWaitingAndFinished.
	 */
	protected static volatile boolean mOnPlatformInitWaiting = false; // 平台初始化流程等待中
	protected static volatile boolean mOnPlatformInitFinished = false; // 平台初始化流程结束

	/**
	 * Safe to call again. The speech SDK is created only when m_Speech is null, so it survives
	 * repeat calls until destroySDK clears it.
	 */
	public static void initActivity(AppActivity _aParent)
	{
		// Must be assigned before building mLocalPhoneInfo, because the INFO_PHONE_NUMBER lookup
		// calls m_Activity.getSystemService.
		m_Activity = _aParent; // AppActivity
		// 语音接口初始化
		if (m_Speech == null)
		{
			m_Speech = new BaseSpeechSDK();
			m_Speech.init(_aParent);
		}
		mLocalPhoneInfo = getPhoneInfoByType(INFO_PHONE_MODEL) + "|" +
				getPhoneInfoByType(INFO_PHONE_VERSION) + "|" +
				getPhoneInfoByType(INFO_PHONE_NUMBER);
	}

	/**
	 * A null argument installs the default BasePlatformSDK and immediately marks platform init as
	 * finished. A real SDK is initialised with m_Activity, so initActivity must come first. Its
	 * finished flag is set only when onPlatformInitFinished is called later.
	 */
	public static void setPlatform(BasePlatformSDK platform)
	{
		m_Platform = platform;
		if (m_Platform == null)
		{
			m_Platform = new BasePlatformSDK();
			onPlatformInitFinished(); // 无平台时使用默认实现并直接视为初始化完成
		}
		else
		{
			m_Platform.init(m_Activity);
		}
	}

	/**
	 * 语音上传接口
	 * @param szFileName		语音唯一标识ID
	 * @param byteArr			音频数据
	 * @param szMessage			语音识别结构
	 * @param iChannel			频道ID
	 * @param iDstUIN			用户ID
	 * @param iVoiceTime		播放时长
	 * @return void
	 */
	public static native void onUploadPCMByteArr(String szFileName, byte[] byteArr, String szMessage, final int iChannel, final int iDstUIN, int iVoiceTime);
	// 平台初始化结束回调
	private static native void onPlatformInitFinishedCallBack();

	/**
	 * One half of the init handshake. If initPlatformSDK has already set the waiting flag, this
	 * call fires the native callback; otherwise it only records that the platform is ready.
	 */
	public static void onPlatformInitFinished()
	{
		mOnPlatformInitFinished = true;
		onPlatformInitWaitingAndFinished();
	}

	/**
	 * Hops to the GL thread so the native upload runs where the engine side runs, not on the
	 * thread that produced the audio.
	 */
	public static void uploadPCMByteArr(final String szFileName, final byte[] byteArr, final String szMessage, final int iChannel, final int iDstUIN, final int iVoiceTime)
	{
		m_Activity.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				onUploadPCMByteArr(szFileName, byteArr, szMessage, iChannel, iDstUIN, iVoiceTime);
			}
		});
	}

	/**
	 * Creates the Toast directly, so it must be called on the UI thread. showAndroidLog does that
	 * posting for other callers.
	 */
	public static void showToastLog(String szLog)
	{
		if (m_Activity != null) Toast.makeText(m_Activity, szLog, Toast.LENGTH_LONG).show();
	}

	// 平台初始化流程等待中、结束 回调
	private static void onPlatformInitWaitingAndFinished()
	{
		// Both flags must be true. For example, initPlatformSDK alone leaves finished false and
		// nothing fires; a later onPlatformInitFinished makes both true and the callback is
		// queued. Neither flag is reset here, so any later call to either method queues the
		// callback again.
		if (mOnPlatformInitWaiting && mOnPlatformInitFinished)
		{
			m_Activity.runOnGLThread(new Runnable()
			{
				@Override
				public void run()
				{
					onPlatformInitFinishedCallBack();
				}
			});
		}
	}

	// 注意：平台初始化完成后要调用该接口，进去准备下一步
	public static void initPlatformSDK()
	{
		// The other half of the handshake. It fires immediately if the platform already reported
		// completion; otherwise it waits for onPlatformInitFinished.
		mOnPlatformInitWaiting = true;
		onPlatformInitWaitingAndFinished();
	}

	// 下载完成后安装apk
	public static void installAPK(final String szApkPath)
	{
		// A missing file means nothing happens and the process keeps running.
		File apkfile = new File(szApkPath);
		if (apkfile.exists())
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Points the view intent at the file as a file: URI with the APK MIME type, so the
				// system package installer handles it.
				intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
				// NEW_TASK starts the installer in its own task, apart from the game task that is
				// about to end.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_Activity.startActivity(intent);
				// Reached only if startActivity did not throw. The game process ends right after
				// handing off to the installer. If the intent cannot be started, the exception is
				// printed and the process stays alive.
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 通过URL下载并安装apk文件
	 **/
	public static void installApkWithUrl(final String szApkUrl)
	{
		try
		{
			// Opens the URL with a generic VIEW intent and lets the system choose an app to handle
			// it. No download happens in this method.
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(szApkUrl));
			m_Activity.startActivity(intent);
			// As in installAPK, the process is killed only after startActivity returns without an
			// exception.
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 获取跟目录
	 * @return String
	 */
	public static String getStoragePath()
	{
		// Returns "" when no external storage directory is available.
		String sdRootString = "";
		File sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		if (sdDir != null)
		{
			// Builds the app folder under the external root. For a root of /sdcard the result is
			// /sdcard/msdzlsjjb/ with a trailing separator.
			String sPath = sdDir.getPath() + File.separator + "msdzlsjjb";
			File dirs = new File(sPath);
			// mkdir creates only this one level. The path is returned whether or not the folder
			// now exists.
			if (!dirs.exists()) dirs.mkdir();
			sPath += File.separator;
			sdRootString = sPath;
		}
		return sdRootString;
	}

	/**
	 * Cpp中的 AppUtils::showAndroidLog() 功能
	 * @param szLog 显示的Toast提示信息
	 * @return void
	 */
	public static void showAndroidLog(final String szLog)
	{
		if (m_Activity != null)
		{
			// Posts to the UI thread because showToastLog creates the Toast directly and may be
			// called here from the GL or another thread.
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AppSDKTool.showToastLog(szLog);
				}
			});
		}
	}

	/**
	 * Cpp中的 AppUtils::showAndroidLog() 功能
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackShowLog(int iFuncID)
	{
		// Like every addCallBack method, this only stores the Lua function ID. Nothing is called
		// until the matching event method runs.
		m_funcShowLog = iFuncID;
	}

	/**
	 * Cpp中的 showTips() 功能
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackShowTip(int iFuncID)
	{
		m_funcShowTip = iFuncID;
	}

	/**
	 * Cpp中的 onUserAccountLogout() 功能
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackOnUserAccountLogout(int iFuncID)
	{
		m_funcOnUserAccountLogout = iFuncID;
	}

	/**
	 * Cpp中的 onSwitchUserAccountFinished() 功能
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackOnSwitchUserAccountFinished(int iFuncID)
	{
		m_funcOnSwitchUserAccountFinished = iFuncID;
	}

	/**
	 * Cpp中的 onLoginFinished() 功能
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackOnLoginFinished(int iFuncID)
	{
		m_funcOnLoginFinished = iFuncID;
	}

	/**
	 * Cpp中的 onQuitGame() 功能
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackOnQuitGame(int iFuncID)
	{
		m_funcOnQuitGame = iFuncID;
	}

	/**
	 * Cpp中的 onRechargeFinished() 功能
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackOnRechargeFinished(int iFuncID)
	{
	    m_funcOnRechargeFinished = iFuncID;
    }

	/**
	 * 绑定手机
	 * @param iFuncID 回调函数ID
	 */
	public static void addCallBackOnBindPhone(int iFuncID)
	{
	    m_funcOnBindPhone = iFuncID;
    }

	/**
	 * 已和服务器通信，验证是否绑定成功
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackOnCheckBindPhone(int iFuncID)
	{
	    m_funcOnCheckBindPhone = iFuncID;
    }

	/**
	 * 麦克风音量大小变化
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackOnVolumeChange(int iFuncID)
	{
	    m_funcOnVolumeChange = iFuncID;
    }

	/**
	 * 语音识别成功
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackOnSpeechFinished(int iFuncID)
	{
	    m_funcOnSpeechFinished = iFuncID;
    }

	/**
	 * 语音识别出错
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackOnSpeechError(int iFuncID)
	{
	    m_funcOnSpeechError = iFuncID;
    }

	/**
	 * PCM播放结束
	 * @param iFuncID 回调函数ID
	 * @return void
	 */
	public static void addCallBackOnPcmFinished(int iFuncID)
	{
		m_funcOnPcmFinished = iFuncID;
	}

	public static void addCallBackOnFaceBookFriendListGetBack(int iFuncID)
	{
		m_funcOnFaceBookFriendListGetBack = iFuncID;
	}

	public static void addCallBackOnFaceBookShareSuccess(int iFuncID)
	{
		m_funcOnFaceBookShareSuccess = iFuncID;
	}

    public static void addCallBackWechatMessage(int iFuncID)
    {
        m_funcOnWechatMessage = iFuncID;
    }


	public static void clearCallBacks()
	{
		// Each stored handle is released through the bridge before its field is zeroed. Reversing
		// the order would pass 0 and skip the release.
		removeCallBack(m_funcShowLog);
        removeCallBack(m_funcShowTip);
        removeCallBack(m_funcOnUserAccountLogout);
        removeCallBack(m_funcOnSwitchUserAccountFinished);
        removeCallBack(m_funcOnLoginFinished);
        removeCallBack(m_funcOnQuitGame);
        removeCallBack(m_funcOnRechargeFinished);
        removeCallBack(m_funcOnBindPhone);
        removeCallBack(m_funcOnCheckBindPhone);
        removeCallBack(m_funcOnVolumeChange);
        removeCallBack(m_funcOnSpeechFinished);
        removeCallBack(m_funcOnSpeechError);
		removeCallBack(m_funcOnPcmFinished);
		removeCallBack(m_funcOnFaceBookFriendListGetBack);
		removeCallBack(m_funcOnFaceBookShareSuccess);
		removeCallBack(m_funcOnWechatMessage);
		// Zeroing all sixteen IDs makes every later event a no-op in excuteCallBack until new IDs
		// are registered.
		m_funcShowLog = m_funcShowTip = m_funcOnUserAccountLogout = m_funcOnSwitchUserAccountFinished = 0;
		m_funcOnLoginFinished = m_funcOnQuitGame = m_funcOnRechargeFinished = m_funcOnBindPhone = 0;
		m_funcOnCheckBindPhone = m_funcOnVolumeChange = m_funcOnSpeechFinished = m_funcOnSpeechError = 0;
		m_funcOnPcmFinished = m_funcOnFaceBookFriendListGetBack = m_funcOnFaceBookShareSuccess = m_funcOnWechatMessage = 0;
	}

	/**
	 * Cpp中的 AppUtils::showAndroidLog() 功能
	 * @param msg 显示的Toast提示信息
	 * @return void
	 */
    public static void showLog(String msg)
    {
        // Routes to the script's log handler. If no handler is registered, the message is dropped
        // rather than shown.
        excuteCallBack(m_funcShowLog, msg);
    }

	/**
	 * Cpp中的 showTips() 功能
	 * @param msg 显示的Tip提示信息
	 * @return void
	 */
	public static void showTip(String msg)
	{
		excuteCallBack(m_funcShowTip, msg);
	}

	/**
	 * Cpp中的 AppSDKTool::onUserAccountLogout() 功能
	 * @return void
	 */
    public static void onUserAccountLogout()
    {
    	// Forwarded with the default "success" string, so the Lua handler receives the same
    	// argument type as the JSON overload.
    	excuteCallBack(m_funcOnUserAccountLogout);
    }

	/**
	 * Cpp中的 onUserAccountLogout() 功能
	 * @param msg 返回的JSON数据
	 * @return void
	 */
	public static void onUserAccountLogout(String msg)
	{
		// 注销完成，可以在这里处理自己的逻辑
		excuteCallBack(m_funcOnUserAccountLogout, msg);
	}

	/**
	 * Cpp中的 onSwitchUserAccountFinished() 功能
	 * @return void
	 */
	public static void onSwitchUserAccountFinished()
	{
		excuteCallBack(m_funcOnSwitchUserAccountFinished);
    }

	/**
	 * Cpp中的 onSwitchUserAccountFinished() 功能
	 * @param msg 返回的JSON数据
	 * @return void
	 */
	public static void onSwitchUserAccountFinished(String msg)
	{
		// 切换账号成功，在这里处理自己的逻辑
		excuteCallBack(m_funcOnSwitchUserAccountFinished, msg);
	}

	/**
	 * Cpp中的 onLoginFinished() 功能
	 * @return void
	 */
	public static void onLoginFinished()
	{
		// The no-argument event forms all deliver "success" through the one-argument
		// excuteCallBack.
		excuteCallBack(m_funcOnLoginFinished);
	}

	/**
	 * Cpp中的 onLoginFinished() 功能
	 * @param msg 返回的JSON数据
	 * @return void
	 */
	public static void onLoginFinished(String msg)
	{
		// 登陆成功，可以在这里处理自己的逻辑
		excuteCallBack(m_funcOnLoginFinished, msg);
	}

	/**
	 * Cpp中的 onQuitGame() 功能
	 * @return void
	 */
	public static void onQuitGame()
	{
		excuteCallBack(m_funcOnQuitGame);
	}

	/**
	 * Cpp中的 onQuitGame() 功能
	 * @param msg 返回的JSON数据
	 * @return void
	 */
	public static void onQuitGame(String msg)
	{
		// 退出游戏账号，在这里处理自己的逻辑
		excuteCallBack(m_funcOnQuitGame, msg);
	}

	/**
	 * Cpp中的 onRechargeFinished() 功能
	 * @return void
	 */
	public static void onRechargeFinished()
	{
		excuteCallBack(m_funcOnRechargeFinished);
	}

	/**
	 * Cpp中的 onRechargeFinished() 功能
	 * @param msg 返回的JSON数据
	 * @return void
	 */
	public static void onRechargeFinished(String msg)
	{
		// 充值成功的处理，可在这里增加自己的处理逻辑
		excuteCallBack(m_funcOnRechargeFinished, msg);
	}

	/**
	 * 绑定手机成功
	 * @param msg 返回的JSON数据
	 * @return void
	 */
	public static void onBindPhone(String msg)
	{
		excuteCallBack(m_funcOnBindPhone, msg);
	}

	/**
	 * 已和服务器通信，验证时否绑定成功
	 * @param msg 返回的JSON数据
	 * @return void
	 */
	public static void onCheckBindPhone(String msg)
	{
		excuteCallBack(m_funcOnCheckBindPhone, msg);
	}

	/**
	 * 麦克风音量大小变化
	 * @param msg 返回的JSON数据
	 * @return void
	 */
	public static void onVolumeChange(String msg)
	{
		excuteCallBack(m_funcOnVolumeChange, msg);
	}

	/**
	 * 语音识别成功
	 * @param msg 返回的JSON数据
	 * @return void
	 */
	public static void onSpeechFinished(String msg)
	{
		excuteCallBack(m_funcOnSpeechFinished, msg);
	}

	/**
	 * 语音识别出错
	 * @return void
	 */
	public static void onSpeechError()
	{
		// Errors carry no detail to Lua; the handler receives only "success" as its string.
		excuteCallBack(m_funcOnSpeechError);
	}

	/**
	 * PCM播放结束
	 * @return void
	 */
	public static void onPcmFinished()
	{
		excuteCallBack(m_funcOnPcmFinished);
	}

	/**
	 * 获取Facebook好友列表
	 * @return void
	 */
	public static void onFaceBookFriendListGetBack(String msg)
	{
		excuteCallBack(m_funcOnFaceBookFriendListGetBack, msg);
	}

	/**
	 * 执行分享成功回调函数
	 * @return void
	 */
	public static void onFaceBookShareSuccess()
	{
		// Like onSpeechError, this passes only the default string.
		excuteCallBack(m_funcOnFaceBookShareSuccess);
	}

    public static void onWeChatMessage(String msg)
    {
        excuteCallBack(m_funcOnWechatMessage, msg);
    }

	/**
	 * 移除函数回调
	 * @param func 回调索引ID
	 * @return void
	 */
	private static void removeCallBack(int func)
	{
	    // 0 is the unregistered value and is skipped. clearCallBacks resets the stored IDs to 0, so
	    // events after it are dropped until new ones are registered.
	    if( func != 0 ) Cocos2dxLuaJavaBridge.releaseLuaFunction(func);
	}

	/**
	 * 执行回调函数
	 * @param func 回调索引ID
	 * @return void
	 */
	private static void excuteCallBack(int func)
	{
		// The default payload for events that carry no data, so Lua handlers always receive one
		// string argument.
		excuteCallBack(func, "success");
	}

	/**
	 * 执行回调函数
	 * @param func 回调索引ID
	 * @param msg 返回的JSON数据
	 * @return void
	 */
	private static void excuteCallBack(final int func, final String msg)
	{
		// The ID is checked on the calling thread, and the captured value is used later on the GL
		// thread. Clearing the field after posting does not cancel a queued call.
		if( func != 0 ) {
			// Lua functions run through the bridge on the GL thread. SDK events may arrive on the
			// UI thread or SDK threads, so every event is marshalled there.
			m_Activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// The Lua function receives msg as its only argument, for example the JSON
					// from the platform or "success".
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(func, msg);
				}
			});
		}
	}

	/**
	 * Like the other platform commands below, this returns at once and the SDK call runs later on
	 * the UI thread. Results come back through the on* event methods, not a return value.
	 */
	public static void quitGame()
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.quitGame();
				}
			});
		}
	}

	public static void login()
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.login();
				}
			});
		}
	}

	public static void logout()
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.logout();
				}
			});
		}
	}

	public static void switchUser()
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.switchUser();
				}
			});
		}
	}

	public static void recharge(final int money)
	{
		// Uses no product name and the order type "pay".
		recharge(money, null, "pay");
	}

	public static void recharge(final int money, final String name, final String mtype)
	{
		if (m_Platform != null)
		{
			// The order ID is built on the calling thread, so its timestamp is the request time.
			// For example, mtype "pay", UIN 1001 and 123456 ms give "pay_1001_123456".
			final String order = mtype + "_" + mPlayerUIN + "_" + System.currentTimeMillis(); // 类型_UIN_时间
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The SDK receives the amount, the generated order ID and the name, which may
					// be null.
					m_Platform.recharge(money, order, name);
				}
			});
		}
	}

	public static void bindPhone()
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.bindPhone();
				}
			});
		}
	}

	public static void checkBindPhoneState()
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.checkBindPhoneState();
				}
			});
		}
	}

	public static void showGameForum()
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.showGameForum();
				}
			});
		}
	}

	public static void updateUserInfo(final String account, final String gameName)
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.updateUserInfo(account, gameName);
				}
			});
		}
	}

	public static void updateRoleInfo(final String szName, final int iUIN)
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.updateRoleInfo(szName, iUIN);
				}
			});
		}
	}

	public static void updateRoleLevel(final int iLevel)
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.updateRoleLevel(iLevel);
				}
			});
		}
	}

	public static void sendLogToPlatform(final int iType)
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.sendLogToPlatform(iType);
				}
			});
		}
	}

	public static void shareInfo(final String szData)
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.shareInfo(szData);
				}
			});
		}
	}

	/**
	 * Runs synchronously on the caller's thread. It returns false when no platform is set.
	 */
	public static boolean isWeChatInstalled()
	{
		return (m_Platform != null ? m_Platform.isWeChatInstalled() : false);
	}

	public static void shareWechatMeesage(final int mediaType, final int sceneType, final String szTitle, final String szDesc, final String szThumbUrl, final String szWebUrl)
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.shareWechatMeesage(mediaType, sceneType, szTitle, szDesc, szThumbUrl, szWebUrl);
				}
			});
		}
	}

	/**
	 * 语音功能接口
	 */
	public static void startSpeech(final int iChannel, final int iDstUin)
	{
		// m_Speech is set from the first initActivity until destroySDK. Speech commands before
		// initActivity, or after destroySDK, are ignored.
		if (m_Speech != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Speech.startSpeech(iChannel, iDstUin);
				}
			});
		}
	}

	public static void stopSpeech()
	{
		if (m_Speech != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Speech.stopSpeech();
				}
			});
		}
	}

	public static void cancelSpeech()
	{
		if (m_Speech != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Speech.cancelSpeech();
				}
			});
		}
	}

	public static void uploadSpeechWords(final String words)
	{
		if (m_Speech != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Speech.uploadSpeechWords(words);
				}
			});
		}
	}

	public static void startSpeaking(final String str)
	{
		if (m_Speech != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					m_Speech.startSpeaking(str);
				}
			});
		}
	}

	public static void stopSpeaking()
	{
		if (m_Speech != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					m_Speech.stopSpeaking();
				}
			});
		}
	}

	public static void setSpeechSavePath(final String path)
	{
		if (m_Speech != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					m_Speech.setSpeechSavePath(path);
				}
			});
		}
	}

	public static void playPcmFile(final String key)
	{
		// Passes a null directory, leaving its meaning to BaseSpeechSDK.playPcmFile.
		playPcmFile(key, null);
	}

	public static void playPcmFile(final String szFileName, final String dirUrl)
	{
		if (m_Speech != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Speech.playPcmFile(szFileName, dirUrl);
				}
			});
		}
	}

	public static void stopPcmFile()
	{
		if (m_Speech != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Speech.stopPcmFile();
				}
			});
		}
	}
	
	/**
	 * FaceBook相关接口
	 */
	// 登录FaceBook
	public static void onFaceBookLogin()
	{
		// Login result data reaches script through the platform's own events. No Lua callback is
		// attached here.
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.onFaceBookLogin();
				}
			});
		}
	}

	// 邀请好友
	public static void onFaceBookInvite()
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.onFaceBookInvite();
				}
			});
		}
	}

	// 图文分享
	public static void onFaceBookShare(final int iShareID, final String szTitle, final String szDesc, final String szPngUrl, final String szContentUrl)
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_Platform.onFaceBookShare(iShareID, szTitle, szDesc, szPngUrl, szContentUrl);
				}
			});
		}
	}

	// 请求FaceBook好友列表 -- 返回的JSON在 onFaceBookFriendListGetBack
	public static void requestFaceBookFriendList()
	{
		if (m_Platform != null)
		{
			m_Activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The list arrives later through onFaceBookFriendListGetBack, not as a return
					// value.
					m_Platform.requestFaceBookFriendList();
				}
			});
		}
	}
	
	public static boolean isLogin()
	{
		// This getter and the ones after it call the platform synchronously on the caller's thread
		// instead of posting. They return false, "" or 0 when no platform is set.
		return (m_Platform != null ? m_Platform.isLogin() : false);
	}

	public static String getPlatformName()
	{
		return (m_Platform != null ? m_Platform.getPlatformName() : "");
	}

	public static String getUserUID()
	{
		return (m_Platform != null ? m_Platform.getUserUID() : "");
	}

	public static String getUserAccount()
	{
		return (m_Platform != null ? m_Platform.getUserAccount() : "");
	}

	public static String getUserName()
	{
		return (m_Platform != null ? m_Platform.getUserName() : "");
	}

	public static String getUserKey()
	{
		return (m_Platform != null ? m_Platform.getUserKey() : "");
	}

	public static void setServerID(int iServerID, String szServerName)
	{
		// Unlike the commands above, this is applied immediately on the calling thread rather than
		// posted to the UI thread.
		if (m_Platform != null)
		{
			m_Platform.setServerID(iServerID, szServerName);
		}
	}

	public static int getServerID()
	{
		return (m_Platform != null ? m_Platform.getServerID() : 0);
	}

	public static int getPlatformID()
	{
		return (m_Platform != null ? m_Platform.getPlatformID() : 0);
	}

	public static String getPlatformSdkVersion ()
	{
		return (m_Platform != null ? m_Platform.getSdkVersion () : "");
	}

	public static boolean isSupportSwitchUser()
	{
		// The one getter whose default is true. Without a platform, switching user is reported as
		// supported.
		return (m_Platform != null ? m_Platform.isSupportSwitchUser() : true);
	}

	public static String getPlatformApkVersionID()
	{
		return (m_Platform != null ? m_Platform.getPlatformApkVersionID() : "");
	}

	public static void destroySDK()
	{
		// After this, platform commands become no-ops and getters return their defaults until
		// setPlatform is called again. The init handshake flags and the registered callback IDs
		// are left unchanged.
		if (m_Platform != null)
		{
			System.out.print("destroy");
			m_Platform.destroySDK();
			m_Platform = null;
		}
		// The speech instance is dropped after onDestroy, so the next initActivity makes a new one.
		if (m_Speech != null)
		{
			m_Speech.onDestroy();
			m_Speech = null;
		}
	}

	/**
	 * 业务层接口
	 */
	public static String getPhoneInfo()
	{
		// Returns the value cached by the last initActivity. It is not re-read, so it keeps
		// "0|0|0" if initActivity never ran.
		return mLocalPhoneInfo;
	}

	/**
	 * Every branch may produce null, and it becomes "" at the end. Callers therefore always get a
	 * non-null string, and "" for unknown selectors.
	 */
	public static String getPhoneInfoByType(final int iType)
	{
		String ret = null;
		switch (iType)
		{
		case INFO_PHONE_MODEL:
			ret = Build.MODEL;
			break;
		case INFO_PHONE_VERSION:
			ret = Build.VERSION.RELEASE;
			break;
		case INFO_PHONE_SDK:
			ret = Build.VERSION.SDK;
			break;
		case INFO_PHONE_NET:
			{
				// This case and the screen, SIM, device ID and number cases read system services
				// from m_Activity. They need initActivity to have run.
				ConnectivityManager conMgr = (ConnectivityManager) (m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE));
				NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
				// Three distinct results: "null" means there is no active network, "disconnect"
				// means one exists but is not connected, and connected networks map to a type
				// name.
				if (networkInfo == null)
				{
					ret = "null";
				}
				else if (networkInfo.isConnected())
				{
					int nType = networkInfo.getType();
					if (nType == ConnectivityManager.TYPE_ETHERNET)
					{
						ret = "ethernet";
					}
					else if (nType == ConnectivityManager.TYPE_WIFI)
					{
						ret = "wifi";
					}
					else if (nType == ConnectivityManager.TYPE_MOBILE)
					{
						// Mobile subtypes map to a generation label. For example,
						// NETWORK_TYPE_HSDPA gives "3G", NETWORK_TYPE_LTE gives "4G", and any
						// subtype not listed gives "mobile".
						int subType = networkInfo.getSubtype();
						switch (subType)
						{
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_IDEN:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
							ret = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							ret = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							ret = "4G";
							break;
						default:
							ret = "mobile";
							break;
						}
					}
					else
					{
						ret = "unknown";
					}
				}
				else
				{
					ret = "disconnect";
				}
			}
			break;
		case INFO_PHONE_SCREEN:
			{
				Display display = m_Activity.getWindowManager().getDefaultDisplay();
				// Formatted as width*height in pixels of the default display, for example
				// "1080*1920".
				ret = Integer.toString(display.getWidth()) + "*" + Integer.toString(display.getHeight());
			}
			break;
		case INFO_PHONE_SIM_SVR:
			{
				TelephonyManager telMgr = (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
				ret = telMgr.getSimOperatorName();
			}
			break;
		case INFO_PHONE_DEVICEID:
			{
				TelephonyManager telMgr =  (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
				ret = telMgr.getDeviceId();
			}
			break;
		case INFO_PHONE_NUMBER:
			{
				TelephonyManager telMgr =  (TelephonyManager) m_Activity.getSystemService(Context.TELEPHONY_SERVICE);
				ret = telMgr.getLine1Number();
				// A blank or whitespace-only number becomes "0", so mLocalPhoneInfo keeps three
				// non-empty fields. For example, "  " trims to "" and yields "0".
				if (ret == null || ret.trim().equals("")) ret = "0";
			}
			break;
		case INFO_EXTERNAL_PATH:
			ret = getStoragePath();
			break;
		}
		// Covers service calls that return null, such as getSimOperatorName or getDeviceId, as
		// well as unmatched selectors.
		if (ret == null) ret = "";
		return ret;
	}

	public static void setPlayerUIN(int iUIN)
	{
		// Affects only order IDs and keys created after this call. Earlier orders keep the UIN
		// they captured.
		mPlayerUIN = iUIN;
	}

	public static String getKey()
	{
		// The time comes first here, the reverse of the recharge order IDs. For example, 123456 ms
		// and UIN 1001 give "123456_1001", and two calls in the same millisecond for the same UIN
		// return the same key.
		return System.currentTimeMillis() + "_" + mPlayerUIN;
	}

	public static String getFaceBookUID()
	{
		// The default here is the literal string "null", unlike the "" returned by the other
		// string getters.
		return m_Platform != null ? m_Platform.getFaceBookUID() : "null";
	}
}
