/*
 * Connects the game's platform layer to the SsjjFN SDK. init starts the SDK; on success it sets up
 * sharing, the user and payment listeners and a version check, whose result tells AppSDKTool that
 * platform init is finished or closes the game. Login state lives in bIsLogin and is set by
 * listener callbacks, not by login or logout themselves. szOriginUID is derived in updateUserInfo
 * and is then used by payment, the platform logs and sharing. Sharing runs as a chain:
 * loadShareConfig once, then createShareImage, then FNShare.share.
 */
package org.cocos2dx.lua;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.FNInfo;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSDK;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUpdateListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.core.share.FNShare;
import com.lanvelor.fnsdk.core.share.FNShareFactory;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;

import java.net.URLEncoder;
import java.util.List;

public class PlatformSDK_union extends BasePlatformSDK {

	protected boolean bIsLogin = false;
	protected boolean bIsSwitch = false;

	/**
	 * Set on the first usable UID and not reset here, so the login-finish log goes out once per
	 * instance; it also gates every other log type.
	 */
	protected boolean bIsLogUID = false;
	protected boolean bIsGetShareInfo = false;
	/**
	 * The string "null" marks "no UID yet". recharge and updateUserInfo test for it as well as for
	 * null and empty.
	 */
	protected String szOriginUID = "null";

	@Override
	public void init(AppActivity activity) {
		super.init(activity);

		SsjjFNSDK.getInstance().init(m_Activity, new SsjjFNInitListener() {

			@Override
			public void onSucceed() {
				// Share and the listeners are set up only after SDK init succeeds. A failed init
				// leaves them unset and is shown to the player as a toast instead of onPlatformInitFinished.
				FNShare.getInstance().init(m_Activity);
				addUserListerner();
				addRechargeListener();
				checkNewVersion();
			}

			@Override
			public void onFailed(String msg) {
				AppSDKTool.showAndroidLog("SDK初始化失败：" + msg);
			}
		});
	}

	@Override
	public void quitGame() {
		// Both branches end in onExitHandle on confirmation, so the game quits only after the
		// SDK's exit completes.
		boolean has3rdExitDialog = SsjjFNSDK.getInstance().isSurportFunc(
				SsjjFNTag.FUNC_showPlatformExitDialog);
		if (has3rdExitDialog) {
			SsjjFNSDK.getInstance().showPlatformExitDialog(
					new SsjjFNExitDialogListener() {
						@Override
						public void onExit() {
							onExitHandle();
						}

						@Override
						public void onCancel() {

						}
					});
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
			builder.setMessage("确定退出吗？");
			builder.setPositiveButton("退出",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onExitHandle();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
	}

	@Override
	public boolean isLogin() {

		return bIsLogin;
	}

	@Override
	public void login() {
		// Blocked while a logout-then-login switch is pending, and when already logged in, so it
		// cannot open a second login.
		if(!bIsSwitch && !bIsLogin){
			SsjjFNSDK.getInstance().login(m_Activity);
		}
	}

	@Override
	public void logout() {
		// bIsLogin is not cleared here; the onLogout listener clears it once the SDK confirms.
		if(bIsLogin){
			boolean result = SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_logout);
			if(result){
				SsjjFNSDK.getInstance().logout(m_Activity);	
			}
		}	
	}

	@Override
	public boolean isSupportSwitchUser() {
    	// Reports true when either native switching or logout is available, which matches the two
    	// working paths in switchUser.
    	boolean supported = true;
    	boolean bSwitch = SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_switchUser);
    	if (bSwitch) {
    		AppSDKTool.showLog("支持切换账号");
    	}else {
    		boolean bLogout = SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_logout);
    		if (bLogout) {
    			AppSDKTool.showLog("支持注销账号");
    		}else {
    			AppSDKTool.showLog("不支持切换账号");
    			supported = false;
			}
		}
    	return supported;
	}

	@Override
	public void switchUser() {
        boolean isSupportSwitchUser = SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_switchUser);
        if (isSupportSwitchUser) {
            SsjjFNSDK.getInstance().switchUser(m_Activity);
        }else if(isLogin() && SsjjFNSDK.getInstance().isSurportFunc(SsjjFNTag.FUNC_logout)){
        	// Fallback when the SDK has no native switch but can log out: set bIsSwitch, log out,
        	// and let the onLogout listener clear the flag and call login again. While bIsSwitch is
        	// true, login() does nothing, so a direct login cannot race the pending relogin.
        	bIsSwitch = true;
            logout();
        }else {
        	login();
        }
	}

	@Override
	public String getUserUID() {
		return szOriginUID;
	}

	@Override
	public String getPlatformName() {
		return "union";
	}

	@Override
	public String getSdkVersion() {
		return "none";

	}

	@Override
	public int getPlatformID() {
		// Integer.valueOf throws NumberFormatException if the raw pid is null or not numeric.
		return Integer.valueOf(FNInfo.getRawFNPid());
    }

	@Override
	public String getPlatformApkVersionID() {
		// Same raw pid as getPlatformID, but returned as text, with null mapped to "".
		String szApkVersionID = FNInfo.getRawFNPid();
		if (szApkVersionID == null) {
			szApkVersionID = "";
		}
		return szApkVersionID;
	}

	@Override
	public void destroySDK() {
		SsjjFNSDK.getInstance().onDestroy();
	}

	@Override
	public void recharge(int money, String order, String name) {
		// Refuses payment until updateUserInfo has produced a real UID, because info.uid below
		// needs it.
		if (szOriginUID == null || "null".equals(szOriginUID) || szOriginUID.isEmpty()) {
			AppSDKTool.showTip("数据错误，请重新登录游戏");
			return;
		}
		
		AppSDKTool.showLog("recharge: " + String.valueOf(money) + ", no = "
				+ order + ", name = " + name + ", uid = " + szOriginUID);

		SsjjFNProduct info = new SsjjFNProduct();
		info.uid = szOriginUID;
		info.productName = "充值"; // 商品名称
		info.productDesc = "充值";
		// money is passed unchanged as the price string, for example 6 becomes "6".
		info.price = String.valueOf(money); // 支付金额
		info.productCount = "1";
		info.rate = 10; // 默认消耗比率
		info.productId = name; // 与商品配置中的商品Id一致
		info.coinName = "点券"; // 点券名称
		info.callbackInfo = order; // 回调字段,在回调函数中原样返回
		info.serverId = String.valueOf(m_iServerID);
		info.roleName = m_szRoleName;
		info.roleId = String.valueOf(m_iRoleUIN);
		info.level = String.valueOf(m_iRoleLevel); // 角色等级
		// This listener only logs the outcome of placing the order; the game hears about the paid
		// result through the djSetPayResultListener callback.
		SsjjFNSDK.getInstance().pay(m_Activity, info, new SsjjFNPayListener() {

			@Override
			public void onSucceed() {
				// 下单成功的回调，不一定代表支付成功。支付成功的回调可见addRechargeListener
				AppSDKTool.showLog("订单成功");
			}

			@Override
			public void onFailed(String errorMsg) {
				AppSDKTool.showLog("订单失败：" + errorMsg);
			}

			@Override
			public void onCancel() {
				AppSDKTool.showLog("订单取消");
			}
		});

	}

	@Override
	public void updateRoleInfo(String szName, int iUIN) {
		super.updateRoleInfo(szName, iUIN);

		AppSDKTool.showLog("updateRoleInfo uin: " + iUIN + ", roleName: "
				+ szName);
	}

	// 登陆成功调用，uid 取 account 中最后一个 "_" 之后的部分
	@Override
	public void updateUserInfo(String account, String name) {
		m_szUserUID = account == null ? "null" : account;
		m_szUserAccount = m_szUserUID;
		m_szUserName = name == null ? "null" : name;

		// Example: "ch_99_123" splits to ["ch","99","123"], so the UID is "123"; with no "_" the
		// whole account is kept. "_" alone splits to an empty array, so the else branch keeps "_".
		String sourceStrArray[] = m_szUserUID.split("_");
		if (sourceStrArray.length > 0) {
			szOriginUID = sourceStrArray[sourceStrArray.length - 1];
		} else {
			szOriginUID = m_szUserUID;
		}

		AppSDKTool.showLog("updateUserInfo uid: " + szOriginUID
				+ " , userName: " + m_szUserName);

		// A null account becomes "null" here and is skipped, so the login log waits for a real
		// UID.
		if (!bIsLogUID && !szOriginUID.isEmpty() && !"null".equals(szOriginUID)) {
			bIsLogUID = true;
			sendLogToPlatform(1);
		}

	}

	@Override
	public void sendLogToPlatform(int iType) {
		// Logs sent before the first valid UID are dropped, not queued. Values of iType other than
		// 1 to 5 do nothing.
		if (bIsLogUID) {
			switch (iType) {
			case 1:
				// {1,玩家登入成功}
				SsjjFNSDK.getInstance().logLoginFinish(szOriginUID);
				AppSDKTool.showLog("[send log] sdk login, uid: " + szOriginUID);
				break;
			case 2:
				// {2,选择服务器}
				SsjjFNSDK.getInstance().logSelectServer(
						String.valueOf(m_iRoleLevel), m_szUserName,
						String.valueOf(m_iServerID));
				AppSDKTool.showLog("[send log] select server, username: "
						+ m_szUserName + ",  serverID: " + m_iServerID);
				break;
			case 3:
				// {3,创建角色}
				SsjjFNSDK.getInstance().logCreateRole(
						String.valueOf(m_iRoleUIN), m_szRoleName,
						String.valueOf(m_iServerID), m_szServerName);
				AppSDKTool.showLog("[send log] create role, rolename: "
						+ m_szRoleName + ",  serverID: " + m_iServerID);
				break;
			case 4:
				// {4,进入游戏}
				SsjjFNSDK.getInstance().logEnterGame(
						String.valueOf(m_iRoleUIN), m_szRoleName,
						String.valueOf(m_iRoleLevel),
						String.valueOf(m_iServerID), m_szServerName);
				AppSDKTool.showLog("[send log] start game, rolename: "
						+ m_szRoleName + ",  serverID: " + m_iServerID
						+ ",  level: " + m_iRoleLevel);
				break;
			case 5:
				// {5,角色升级}
				SsjjFNSDK.getInstance().logRoleLevel(
						String.valueOf(m_iRoleLevel),
						String.valueOf(m_iServerID));
				AppSDKTool.showLog("[send log] level up, rolename: "
						+ m_szRoleName + ",  serverID: " + m_iServerID
						+ ",  level: " + m_iRoleLevel);
				
			}
		}

	}

	@Override
	public void shareInfo(String szData) {
		// The config is loaded once; bIsGetShareInfo is set only on success, so a failed load is
		// tried again on the next call.
		if (!bIsGetShareInfo) {
			SsjjFNParams params = new SsjjFNParams();
			params.add("uid", szOriginUID);
			params.add("roleId", String.valueOf(m_iRoleUIN));
			params.add("roleName", m_szRoleName);
			params.add("roleLevel", String.valueOf(m_iRoleLevel));
			params.add("serverId", String.valueOf(m_iServerID));
			params.add("serverName", m_szServerName);

			SsjjFNSDK.getInstance().invoke(m_Activity, "loadShareConfig",
					params, new SsjjFNListener() {
						@Override
						public void onCallback(int code, String msg,
								SsjjFNParams data) {
							if (code == 0) {
								AppSDKTool.showLog("on init shareInfo success");
								bIsGetShareInfo = true;
								// Runs inside the SDK callback, so composing starts only after the
								// config has loaded.
								composeShareInfo(szData);

							} else {
								AppSDKTool.showLog("on init shareInfo fail :"
										+ msg);
							}
						}
					});
		}else {
			composeShareInfo(szData);
		}

	}

	// szData 格式: key1@value1#key2@value2...
	private void composeShareInfo(String szData) {
		// Null or empty data ends the chain silently, with no SDK call.
		if (szData == null || szData.length() <= 0) {
			return;
		}

		// Example: "action@invite#savePath@/a.png" gives action=invite and savePath=/a.png. Empty
		// pieces are skipped, and so are pieces that split into anything other than two parts,
		// such as "a@" or "a@b@c".
		String[] arrParas = szData.split("#");
		if (arrParas.length > 0) {
			SsjjFNParams params = new SsjjFNParams();
			for (int i = 0; i < arrParas.length; i++) {
				if (arrParas[i].length() <= 0) {
					continue;
				}
				String[] arrValue = arrParas[i].split("@");
				if (arrValue.length == 2) {
					params.add(arrValue[0], arrValue[1]);
				}
			}

			// Read before the call so the callback can pass them on. Either is null if its key was
			// absent.
			final String szActionName = params.get("action");
			final String szPath = params.get("savePath");
			SsjjFNSDK.getInstance().invoke(m_Activity, "createShareImage",
					params, new SsjjFNListener() {
						@Override
						public void onCallback(int code, String msg,
								SsjjFNParams data) {
							if (code == 0) {
								AppSDKTool.showLog("on compose shareInfo success : "
										+ szPath);
								// The image written to savePath is shared only after
								// createShareImage reports code 0.
								realShareInfo(szPath, szActionName);
							} else {
								AppSDKTool.showLog("on compose shareInfo fail :"
										+ msg);
							}
						}
					});
		}
	}

	private void realShareInfo(String path, String action) {
		// 最后调用这个接口来分享
		FNShareItem item = FNShareFactory.createImage(path);
		item.uid = szOriginUID;
		item.roleId = String.valueOf(m_iRoleUIN);
		item.roleName = m_szRoleName;
		item.serverId = String.valueOf(m_iServerID);
		item.shareScene = "game_home";
		item.action = action;

		AppSDKTool.showLog("action: " + action);
		AppSDKTool.showLog("path: " + path);

		
		FNShareListener shareListener = new FNShareListener() {
		  @Override
		  public void onSucceed(FNShareItem item) {
		      // 分享成功回调
			  AppSDKTool.showLog("on real shareInfo onSucceed");
		  }
		
		  @Override
		  public void onFail(FNShareItem item, String errMsg) {
		      // 分享失败回调
			  AppSDKTool.showLog("on real shareInfo onFail :" + errMsg);
		  }


		  @Override
		  public void onCancel(FNShareItem item) {
		      // 分享取消回调
			  AppSDKTool.showLog("on real shareInfo onCancel");
		  }
		};
		
		List<String> supportPlatformList = FNShare.getInstance()
				.getSurportList();
		FNShare.getInstance().share(m_Activity, supportPlatformList, item, shareListener);
	}

	private void checkNewVersion() {
		SsjjFNSDK.getInstance().checkAndUpdateVersion(m_Activity,
				new SsjjFNUpdateListener() {
					// Three outcomes let the game continue through onPlatformInitFinished: a
					// cancelled normal update, no new version, and a failed check. A cancelled
					// forced update exits instead, and the remaining callbacks take no action
					// here.
					@Override
					public void onCancelNormalUpdate() {
						// 新版本，非强制更新，取消更新后正常进入游戏
						AppSDKTool.onPlatformInitFinished();
					}

					@Override
					public void onCancelForceUpdate() {
						// 新版本，强制更新，强制关闭游戏
						onExitHandle();
					}

					@Override
					public void onException(String exception) {

					}

					@Override
					public void onForceUpdateLoading() {

					}

					@Override
					public void onNetWorkError() {

					}

					@Override
					public void onNormalUpdateLoading() {

					}

					@Override
					public void onNotNewVersion() {
						// 不是新版本，正常进入游戏
						AppSDKTool.onPlatformInitFinished();
					}

					@Override
					public void onNotSDCard() {

					}

					@Override
					public void onCheckVersionFailure() {
						// 检测新版本失败，正常进入游戏
						AppSDKTool.onPlatformInitFinished();
					}
				});

	}

	private void addUserListerner() {
		SsjjFNSDK.getInstance().setUserListener(new SsjjFNUserListener() {
			@Override
			public void onLoginSucceed(SsjjFNUser user) {
				onLoginSuccUpdateUser(user);

				AppSDKTool.showLog("onLoginSucceed");
			}

			@Override
			public void onLoginFailed(String msg) {
				AppSDKTool.showLog("onLoginFailed： " + msg);
			}

			@Override
			public void onLoginCancel() {
				AppSDKTool.showLog("onLoginCancel");
			}

			@Override
			public void onSwitchUser(SsjjFNUser user) {
				// The game is first told the old account logged out, then the new user goes
				// through the normal login-success path, which sets bIsLogin again.
				AppSDKTool.onUserAccountLogout();
				onLoginSuccUpdateUser(user);
				AppSDKTool.showLog("onSwitchUser");
			}

			@Override
			public void onLogout() {
				// Clearing this lets login() proceed again, including the relogin below.
				bIsLogin = false;
				
				AppSDKTool.onUserAccountLogout();

				AppSDKTool.showLog("onLogout");
				
				// 切换账号时先注销，注销完成后重新登录
				if (bIsSwitch) {
					bIsSwitch = false;
	                login();
	            }
			}

			@Override
			public void onLogoutException(String msg) {
				AppSDKTool.showLog("onLogoutException: "
						+ (msg == null ? "" : msg));
			}
		});
	}

	private void addRechargeListener() {
		SsjjFNParams params = new SsjjFNParams();
		SsjjFNSDK.getInstance().invoke(m_Activity, "djSetPayResultListener",
				params, new SsjjFNListener() {
					@Override
					public void onCallback(int code, String msg,
							SsjjFNParams data) {
						// Only code 0 reaches the game, as "success". Other codes are only logged.
						if (code == 0) {
							AppSDKTool.onRechargeFinished("success");
						} else {
							AppSDKTool.showLog("recharge result msg: " + msg);
						}
					}
				});
	}

	private void onExitHandle() {
		// onQuitGame is reported only when the SDK calls onCompleted.
		SsjjFNSDK.getInstance().exit(new SsjjFNExitListener() {
			@Override
			public void onCompleted() {

				AppSDKTool.onQuitGame("success");
			}
		});
	}

	private void onLoginSuccUpdateUser(SsjjFNUser user) {
		// Marked as logged in even when the uid is missing; in that case updateUserInfo is skipped
		// and the previous szOriginUID stays.
		bIsLogin = true;
		if (user.uid != null && !user.uid.isEmpty()) {
			updateUserInfo(user.uid, user.name);
		}
		try {
			// The extra user data is URL-encoded as UTF-8, with null treated as ""; if encoding
			// throws, the key becomes "null".
			m_szUserKey = URLEncoder.encode(user.ext == null ? "" : user.ext,
					"UTF-8");
		} catch (Exception e) {
			m_szUserKey = "null";
			e.printStackTrace();
		}

		// The game is told login succeeded in every case, after the user fields are updated.
		AppSDKTool.onLoginFinished("success");
	}

	private void showInToast(String msg) {
		// Messages are shown prefixed with "[mslog]" as a short toast on the activity.
		Toast.makeText(m_Activity, "[mslog]" + msg, Toast.LENGTH_SHORT).show();
	}

}
