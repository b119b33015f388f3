/*
 * Implements the share API for two QQ targets, friends and zone. init registers each target's key,
 * display name and icon. share checks the activity, target and item, and creates the TencentShare
 * client on first use. doShare then picks a share style from the first filled item field, writing
 * shareType and possibly blanking thumbPath on the caller's item. Results return through
 * WrapShareListener, which logs an event for every outcome but forwards only the first.
 */
package com.lanvelor.fnsdk.share.tencent;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.share.FNShareApi;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.lanvelor.fnsdk.core.share.ShareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FNShareImpl implements FNShareApi{

	/**
	 * Keys registered by init; isSurport compares them exactly, while doShare matches them
	 * ignoring case.
	 */
	public static String TO_friends = "qq_friends";
	public static String TO_zone = "qq_zone";
	
	private final List<String> mSurportList = new ArrayList<String>();
	private final Map<String,String> mNames = new HashMap<String,String>();
	private final Map<String,Bitmap> mIcons = new HashMap<String,Bitmap>();
	private Activity mActivity = null;
	private boolean isShareInit = false;
	
	private void reset(){
		
		mIcons.clear();
		mNames.clear();
		mSurportList.clear();
	}
	
	private void addSurportList(String key,String name){
		mSurportList.add(key);
		mNames.put(key, name);
		
		// The icon is looked up with mActivity, which is why init assigns the activity before
		// registering keys.
		mIcons.put(key, ShareUtil.getShareIcon(mActivity, key));
	}
	
	@Override
	public boolean isSurport(String shareTo) {
		return mSurportList.contains(shareTo);
	}

	@Override
	public List<String> getSurportList() {
		// Returns the internal list itself, not a copy, so a caller that edits it changes what
		// isSurport accepts.
		return mSurportList;
	}

	@Override
	public Bitmap getIcon(String shareTo) {
		return mIcons.get(shareTo);
	}

	@Override
	public String getName(String shareTo) {
		return mNames.get(shareTo);
	}

	@Override
	public void init(Activity activity) {
		this.mActivity = activity;
		// Clearing first keeps repeated init calls from duplicating entries; two calls still leave
		// exactly two keys.
		reset();
		addSurportList(TO_friends,"QQ好友");
		addSurportList(TO_zone,"QQ空间");
	}
	
	@Override
	public void release(Activity activity) {
	}
	
	@Override
	public void share(final Activity activity,final String shareTo, final FNShareItem item,final FNShareListener listener) {
		
		if(activity == null){
			if(listener != null)
				listener.onFail(item, "activity must not null");
			return;
		}
		
		this.mActivity = activity;
		
		if(!isSurport(shareTo)){
			if(listener != null)
				listener.onFail(item, "不支持分享到 " + shareTo);
			return;
		}
		
		// Checked after the target, so an unsupported target is reported even when item is null.
		if(item == null){
			if(listener != null)
				listener.onFail(item, "参数有误 item = "+item );
			return;
		}
		
		// The Tencent client is created once per instance with the first share's activity; later
		// shares skip this.
		if(!isShareInit) {
			TencentShare.getInstance().init(mActivity, FNShareConfig.qqAppId);
			isShareInit = true;
		}
		
		doShare(activity, shareTo, item, listener);
	}

	private void doShare(final Activity activity,final String shareTo, final FNShareItem item,final FNShareListener listener) {
		
		ShareStyle shareStyle = null;
		ShareTarget shareTarget = null;
		
		if(shareTo.equalsIgnoreCase(TO_friends)) {
			shareTarget = ShareTarget.QQ;
		} else if(shareTo.equalsIgnoreCase(TO_zone)) {
			shareTarget = ShareTarget.QQZONE;
		}
		
		// Fields are tried in the order link, imageUrl, imagePath, desc, title. For example, an
		// item with a blank link but imageUrl and desc set becomes shareType image with style
		// IMAGEURL, and desc only travels as the summary.
		if(isNotEmpty(item.link)){
			item.shareType = "link";
			shareStyle = ShareStyle.LINK;
			
			// Only link shares check the thumbnail file; a missing file is replaced by an empty
			// string so TencentShare leaves the image out.
			if(isNotEmpty(item.thumbPath) && !new File(item.thumbPath).exists()){
				String msg = "缩略图thumbPath不存在："+item.thumbPath+"，已置空";
				LogUtil.e(msg);
				
				item.thumbPath = "";
			}
		}
		else if(isNotEmpty(item.imageUrl)){
			item.shareType = "image";
			shareStyle = ShareStyle.IMAGEURL;
		}
		else if(isNotEmpty(item.imagePath)){
			item.shareType = "image";
			shareStyle = ShareStyle.IMAGE;
		}
		else if(isNotEmpty(item.desc)){
			item.shareType = "text";
			shareStyle = ShareStyle.TEXT;
		}
		else if(isNotEmpty(item.title)){
			item.shareType = "text";
			shareStyle = ShareStyle.TEXT;
		}else{
			if(listener != null){
				listener.onFail(item, "参数值不完整：" + item);
			}
			return;
		}
		
		if(shareTarget != null){
			
			LogUtil.i("start send \n" + item);
			WrapShareListener wrapListener = new WrapShareListener(shareTo, listener);
			// The start event is logged before the entry activity opens; the wrapper later logs
			// the matching succ, fail or cancel event.
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item==null?"":item.shareType)+"#start");
			TencentShare.getInstance().openTCEntryActivityAndShare(activity,item, shareTarget, shareStyle, wrapListener);
			
		}else{
			if(listener != null)
				listener.onFail(item, "不支持分享到："+shareTo);
		}
	
	}
	
	/**
	 * Trims first, so a whitespace-only value counts as empty here.
	 */
	private boolean isNotEmpty(String str){
		return (str != null && str.trim().length() >0);
	}
	
	private boolean isEmpty(String str){
		return (str == null || str.trim().length() ==0);
	}

	@Override
	public boolean checkShare(String shareTo) {
		// Ignores shareTo and only tests whether the QQ package is installed, showing a toast when
		// it is not.
		boolean bRet = true;
		if (!hasInstallApp()) {
			bRet = false;
			Toast.makeText(mActivity, "您未安装QQ，请选择其它方式分享", Toast.LENGTH_SHORT).show();
		}
		return bRet;
	}
	
	private boolean hasInstallApp() {
		boolean bRet = true;
		PackageManager packageManager = mActivity.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which is the
			// usual path to false here.
			PackageInfo pkgInfo = packageManager.getPackageInfo("com.tencent.mobileqq",
				PackageManager.GET_ACTIVITIES);
			if (null == pkgInfo) {
				bRet = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			bRet = false;
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Logs an analytics event on every callback but passes only the first outcome to the wrapped
	 * listener; later success, failure or cancel calls are dropped.
	 */
	private class WrapShareListener implements FNShareListener{
		
		FNShareListener listener;
		boolean hasCall = false;
		String shareTo;
		
		WrapShareListener(String shareTo, FNShareListener listener){
			this.listener = listener;
			this.shareTo = shareTo;
			this.hasCall = false;
		}

		@Override
		public void onSucceed(FNShareItem item) {
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item==null?"":item.shareType)+"#succ");
			if(!hasCall && listener != null)
				listener.onSucceed(item);
			hasCall = true;
		}

		@Override
		public void onFail(FNShareItem item, String errMsg) {
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item==null?"":item.shareType)+"#fail");
			if(!hasCall && listener != null)
				listener.onFail(item, errMsg);
			hasCall = true;
		}

		@Override
		public void onCancel(FNShareItem item) {
			SsjjFNLogManager.getInstance().sendEvent(mActivity, "share", shareTo, (item==null?"":item.shareType)+"#cancel");
			if(!hasCall && listener != null)
				listener.onCancel(item);
			hasCall = true;
		}
		
	}
}
