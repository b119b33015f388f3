/*
 * Singleton that routes each share target to a plugin. init fills the plugin list with the Tencent
 * and WeChat FNShareApi implementations and initializes each one, and every later lookup takes the
 * first plugin whose isSurport accepts the target. Before init the list is empty, so
 * getSurportList returns an empty list and share offers no choices.
 */
package com.lanvelor.fnsdk.core.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享入口：管理QQ和微信两个分享插件，弹出分享目标选择框并把选中的目标交给对应插件
 */
public class FNShare {

	private static FNShare mInstance = null;

	private final List<FNShareApi> mPlugins = new ArrayList<FNShareApi>();

	private FNShare() {
	}

	public synchronized static FNShare getInstance() {
		if (mInstance == null) {
			mInstance = new FNShare();
		}
		return mInstance;
	}

	public void init(Activity activity) {
		// The list is cleared first, so calling init again replaces the two plugins instead of
		// appending a second copy of each.
		mPlugins.clear();
		mPlugins.add(new com.lanvelor.fnsdk.share.tencent.FNShareImpl());
		mPlugins.add(new com.lanvelor.fnsdk.share.wechat.FNShareImpl());
		for (FNShareApi plugin : mPlugins) {
			plugin.init(activity);
		}
	}

	/**
	 * 所有插件支持的分享目标
	 */
	public List<String> getSurportList() {
		List<String> list = new ArrayList<String>();
		for (FNShareApi plugin : mPlugins) {
			list.addAll(plugin.getSurportList());
		}
		return list;
	}

	/**
	 * Returns the first plugin in list order that accepts the target, or null when none does.
	 */
	private FNShareApi getPlugin(String shareTo) {
		for (FNShareApi plugin : mPlugins) {
			if (plugin.isSurport(shareTo)) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * 弹出分享目标选择框，选中后交给支持该目标的插件分享
	 */
	public void share(final Activity activity, List<String> shareToList, final FNShareItem item,
			final FNShareListener listener) {
		// keys and names are filled together, so the index the dialog reports on a click selects
		// the matching target key; targets that no plugin supports are left out of both lists.
		final List<String> keys = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		for (String shareTo : shareToList) {
			FNShareApi plugin = getPlugin(shareTo);
			if (plugin != null) {
				keys.add(shareTo);
				names.add(plugin.getName(shareTo));
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String shareTo = keys.get(which);
				FNShareApi plugin = getPlugin(shareTo);
				// The chosen target is written into the caller's item before checkShare, so the
				// plugin and the listener callbacks both see it.
				item.shareTo = shareTo;
				if (plugin.checkShare(shareTo)) {
					plugin.share(activity, shareTo, item, listener);
				}
			}
		});
		builder.show();
	}
}
