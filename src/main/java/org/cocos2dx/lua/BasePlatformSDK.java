/*
 * Fallback platform implementation: every action does nothing, and the queries report no login, no
 * WeChat, no user switching and empty names. Only the user, role and server setters store state
 * for the getters. Subclasses override what their platform supports, and init must run first to
 * set the activity.
 */
package org.cocos2dx.lua;

/**
 * 平台接口默认实现：没有平台时使用，各平台继承后覆盖自己支持的功能
 */
public class BasePlatformSDK
{
	protected AppActivity m_Activity = null;

	/**
	 * The user fields start as empty strings, so the getters return "" until updateUserInfo or a
	 * subclass sets them.
	 */
	protected String m_szUserUID = "";
	protected String m_szUserAccount = "";
	protected String m_szUserName = "";
	protected String m_szUserKey = "";

	protected int m_iServerID = 0;
	protected String m_szServerName = "";

	protected String m_szRoleName = "";
	protected int m_iRoleUIN = 0;
	protected int m_iRoleLevel = 0;

	public void init(AppActivity activity)
	{
		m_Activity = activity;
	}

	public void destroySDK()
	{
	}

	public void quitGame()
	{
	}

	public void login()
	{
	}

	public void logout()
	{
	}

	public void switchUser()
	{
	}

	public void recharge(int money, String order, String name)
	{
	}

	public void bindPhone()
	{
	}

	public void checkBindPhoneState()
	{
	}

	public void showGameForum()
	{
	}

	public void updateUserInfo(String account, String name)
	{
		// One account string fills both the UID and the account field; the user key is left
		// unchanged.
		m_szUserUID = account;
		m_szUserAccount = account;
		m_szUserName = name;
	}

	public void updateRoleInfo(String szName, int iUIN)
	{
		m_szRoleName = szName;
		m_iRoleUIN = iUIN;
	}

	public void updateRoleLevel(int iLevel)
	{
		m_iRoleLevel = iLevel;
	}

	public void sendLogToPlatform(int iType)
	{
	}

	public void shareInfo(String szData)
	{
	}

	public boolean isWeChatInstalled()
	{
		return false;
	}

	public void shareWechatMeesage(int mediaType, int sceneType, String szTitle, String szDesc, String szThumbUrl, String szWebUrl)
	{
	}

	public void onFaceBookLogin()
	{
	}

	public void onFaceBookInvite()
	{
	}

	public void onFaceBookShare(int iShareID, String szTitle, String szDesc, String szPngUrl, String szContentUrl)
	{
	}

	public void requestFaceBookFriendList()
	{
	}

	public String getFaceBookUID()
	{
		// Returns the four-letter text "null", not a null reference.
		return "null";
	}

	public boolean isLogin()
	{
		return false;
	}

	public String getPlatformName()
	{
		return "";
	}

	public String getUserUID()
	{
		return m_szUserUID;
	}

	public String getUserAccount()
	{
		return m_szUserAccount;
	}

	public String getUserName()
	{
		return m_szUserName;
	}

	public String getUserKey()
	{
		return m_szUserKey;
	}

	public void setServerID(int iServerID, String szServerName)
	{
		m_iServerID = iServerID;
		m_szServerName = szServerName;
	}

	public int getServerID()
	{
		return m_iServerID;
	}

	/**
	 * 0 is the platform id reported when no subclass overrides this method.
	 */
	public int getPlatformID()
	{
		return 0;
	}

	public String getSdkVersion()
	{
		return "";
	}

	public boolean isSupportSwitchUser()
	{
		return false;
	}

	public String getPlatformApkVersionID()
	{
		return "";
	}
}
