/*
 * Contract that each share plugin implements: setup and release per activity, the target keys it
 * handles with their icons and display names, a pre-share check, and the share itself, which
 * reports to an FNShareListener.
 */
package com.lanvelor.fnsdk.core.share;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.List;

/**
 * 分享插件接口，QQ和微信的 FNShareImpl 都实现它
 */
public interface FNShareApi {

	void init(Activity activity);

	void release(Activity activity);

	boolean isSurport(String shareTo);

	List<String> getSurportList();

	Bitmap getIcon(String shareTo);

	String getName(String shareTo);

	/**
	 * 选择分享目标后、真正分享之前的检查，不通过时由插件自己提示
	 */
	boolean checkShare(String shareTo);

	void share(Activity activity, String shareTo, FNShareItem item, FNShareListener listener);
}
