/*
 * Drives a QQ share through a singleton in two steps. openTCEntryActivityAndShare stores the item
 * and listener and starts TCEntryActivity with the target and style as extras;
 * shareFromTCEntryActivity, given that activity, dispatches on style and then target to a method
 * that builds a Bundle and calls the Tencent client. SDK results reach one shared
 * ShareBaseUIListener, directly or through onActivityResult, are posted to the main thread and end
 * in a finishShareOn method that closes the entry activity and notifies the stored listener. init
 * must run first so mTencent exists; unregister clears this shared state and drops the singleton.
 */
package com.lanvelor.fnsdk.share.tencent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.share.FNShareItem;
import com.lanvelor.fnsdk.core.share.FNShareListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class TencentShare implements IShareManager {

    private Tencent mTencent; // Tencent类是SDK的主要实现类，开发者可通过Tencent类访问腾讯开放的OpenAPI。

    /**
     * Item and listener of the share in progress; each new share overwrites them, so only one
     * share is tracked at a time.
     */
    private FNShareItem mFnShareItem;
    private FNShareListener mListener; 

    private String mAppId;
	/**
	 * Set by shareFromTCEntryActivity and closed by finishShare; the Tencent calls use it as their
	 * host activity.
	 */
	private Activity mTCEntryActivity;
	private ShareBaseUIListener mBaseUIListener;
    /**
     * Created lazily by getInstance; unregister sets it back to null, so the next getInstance
     * builds an instance with no Tencent client until init runs again.
     */
    private static TencentShare mInstance = null;
	
    private TencentShare(){}
    
    public static TencentShare getInstance() {
    	
    	// Locking on the class keeps two threads from each creating an instance on first use.
    	synchronized (TencentShare.class) {
			if(mInstance == null) {
				mInstance = new TencentShare();
			}
		}
    	return mInstance;
    }
    
	/**
	 * 在调用share方法之前，一定要调用init方法初始化
	 */
	@Override
	public void init(Activity activity, String appId) {

		mAppId = appId;
		// With a null activity only the app id changes and any existing client is kept.
		if (activity != null) {
			mTencent = Tencent.createInstance(mAppId, activity);
		}
	}
	
	@Override
	public void unregister() {
		// 如果通过init(...)方法初始化时设置了context并且在生命周期方法中回调了onActivityResult(...)需要在Activity的onDestroy中执行releaseResource。
    	if(mBaseUIListener != null){
    		// Cancelling first drops results already posted to the main thread and makes the
    		// listener ignore any later SDK callback.
    		mBaseUIListener.cancel();
    	}
		if (mTencent != null) {
			mTencent.releaseResource();
			mTencent = null;
		}
		
		mTCEntryActivity = null;
		mBaseUIListener = null;
		mFnShareItem = null;
		mListener = null;
		mInstance = null;
	}

	private void setTCEntryActivity(Activity activity) {
		mTCEntryActivity = activity;
	}

	// 设计流程：调起TCEntryActivity，然后 TCEntryActivity真正开始调用share方法进行分享
	// 最后回调到TCEntryActivity,使用onActivityResult分发结果
	/**
	 * 总调度接口，为了支持在TCEntryActivity回调时能真正进行腾讯分享，
	 * 对于不同的分享需求对应的分享方法请使用
	 * openTCEntryActivityAndShare
	 * 来进行
	 * @param activity
	 * @param item
	 * @param target
	 * @param shareStyle
	 * @param listener
	 */
	public void openTCEntryActivityAndShare(Activity activity, final FNShareItem item, final ShareTarget target, final ShareStyle shareStyle, FNShareListener listener) {
		
		// With a null activity nothing is started and the listener is never called; only a log
		// line is written.
		if (activity == null) {
			LogUtil.e("Tencent Share error：you should init first");
		} 
		else {
			// The intent carries only target and style, so item and listener must be stored here
			// for shareFromTCEntryActivity to find them later.
			updateItemAndListener(item, listener);
			// 直接调起TCEntryActivity进行分享
			Intent intent = new Intent(activity, TCEntryActivity.class);
			intent.setAction("action_tencent_start_share");
			// ShareTarget and ShareStyle are switched on by constant name, so they are enums and
			// therefore Serializable, which lets them travel as extras.
			intent.putExtra("share_target", target);
			intent.putExtra("share_style", shareStyle);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * 
	 * 调起的TCEntryActivity进行真正的腾讯分享处理，此方法不能直接调用
	 * 应当在TCEntryActivity中回调后进行
	 * @param activity
	 * @param shareTarget
	 * @param shareStyle
	 */
	protected void shareFromTCEntryActivity(Activity activity, final ShareTarget shareTarget, final ShareStyle shareStyle) {
		
		// Without a stored item and listener there is nobody to report to, so this path only logs.
		if (mFnShareItem == null || mListener == null) {
			
			LogUtil.e("shareError：FNShareItem Or FnShareListener must not be null\n please check your input");
			return;
		}
		
		if (activity == null) {
			finishShareOnFailed("activity must not be null");
		}
		if (shareTarget == null || shareStyle == null) {
			finishShareOnFailed("target and share style must not be null：null");
			return;
		}
		
		// Stored before dispatch because every share method passes mTCEntryActivity to the Tencent
		// client and finishShare closes it.
		setTCEntryActivity(activity);
		
		// Style picks the group method, and each group then switches on QQ or QQZONE.
		switch (shareStyle) {
		case LINK:
			shareLink(shareTarget, mFnShareItem, mListener);
			break;
		case IMAGEURL:
			shareImageUrl(shareTarget, mFnShareItem, mListener);
			break;
		case IMAGE:
			shareImage(shareTarget, mFnShareItem, mListener);
			break;
		case TEXT:
			shareText(shareTarget, mFnShareItem, mListener);
			break;
		default:
			finishShareOnFailed("no support this share style："+ shareStyle);
		}
	}
	
	/** 获取QQ分享的图文 */
	// ----------------------------------------------分享链接----------------------------
	public void shareLink(ShareTarget shareTarget, FNShareItem item, FNShareListener listener) {
		switch (shareTarget) {
		case QQ:
			shareLinkToQQ(item, listener);
			break;
		case QQZONE:
			shareLinkToQQZone(item, listener);
			break;
		default:
			finishShareOnFailed("no such target");
			break;
		}
	}
	
	/** 获取QQ分享的文字 */
	// ----------------------------------------------分享文字----------------------------
	public void shareText(ShareTarget shareTarget, FNShareItem item, FNShareListener listener) {
		switch (shareTarget) {
		case QQ:
			shareTextToQQ(item, listener);
			break;
		case QQZONE:
			// Text to Qzone goes through publishToQzone rather than shareToQzone, the same route
			// local images take.
			publishImageOrTextToQzone(item, listener);
			break;
		default:
			finishShareOnFailed("no such target");
			break;
		}
	}
	
	// ----------------------------------------------分享图片链接----------------------------
	public void shareImageUrl(ShareTarget shareTarget, FNShareItem item, FNShareListener listener) {
		switch (shareTarget) {
		case QQ:
			shareImageUrlToQQ(item, listener);
			break;
		case QQZONE:
			shareImageUrlToQQZone(item, listener);
			break;
		default:
			finishShareOnFailed("no such target");
			break;
		}
	}
	
	// ----------------------------------------------分享图片本地路径----------------------------
	public void shareImage(ShareTarget shareTarget, FNShareItem item, FNShareListener listener) {
		switch (shareTarget) {
		case QQ:
			shareImageToQQ(item, listener);
			break;
		case QQZONE:
			publishImageOrTextToQzone(item, listener);
			break;
		default:
			finishShareOnFailed("no such target");
			break;
		}
	}
	
	
	// ------------------------------具体分享类型的实现------------------------------------
	
	// -------------------------------------分享链接-------------------------------------
	
	/** 分享链接到QQ好友 */
	private void shareLinkToQQ(FNShareItem item, FNShareListener listener) {
		updateItemAndListener(item, listener);
		Bundle shareParams = buildShareQQDefaultBundle(item);
		// The link becomes the target; thumbPath is added as imageUrl only when non-empty, and
		// FNShareImpl blanks it when the file is missing.
		shareParams.putString("targetUrl", item.link);	// 目标Url
		if(!TextUtils.isEmpty(item.thumbPath))
			shareParams.putString("imageUrl", item.thumbPath);
		mTencent.shareToQQ(mTCEntryActivity, shareParams, getShareBaseUIListener());
	}
	
	/** 分享链接到QZone */
	private void shareLinkToQQZone(FNShareItem item, FNShareListener listener) {
		updateItemAndListener(item, listener);
		Bundle shareParams = buildShareQQZoneDefaultBundle(item);
		mTencent.shareToQzone(mTCEntryActivity, shareParams, getShareBaseUIListener());
	}
	
	
	// ----------------------------------------------------分享图片链接-----------------------------------------------
	
	/** 分享图片链接，即分享含网络图片的链接到QQ */
	private void shareImageUrlToQQ(FNShareItem item, FNShareListener listener) {
		updateItemAndListener(item, listener);
		Bundle shareParams = buildShareQQDefaultBundle(item);
		// The network image address serves as both the link target and the picture.
		shareParams.putString("targetUrl", item.imageUrl);			// 目标Url
		shareParams.putString("imageUrl", item.imageUrl);	// 网络图片地址
		mTencent.shareToQQ(mTCEntryActivity, shareParams, getShareBaseUIListener());
	}
		
	/** 分享图片链接，即分享含网络图片的链接到QZone */
	private void shareImageUrlToQQZone(FNShareItem item, FNShareListener listener) {
		updateItemAndListener(item, listener);
		Bundle shareParams = buildShareQQZoneDefaultBundle(item);
		// Thumbnail first, then the image: thumbPath a and imageUrl b give the list [a, b], which
		// replaces the thumbnail-only list the default bundle put under the same key.
		ArrayList<String> imgUrList = new ArrayList<String>();
		if(!TextUtils.isEmpty(item.thumbPath))
			imgUrList.add(item.thumbPath);
		imgUrList.add(item.imageUrl);
		
		shareParams.putString("targetUrl", item.imageUrl);	// 目标Url
		shareParams.putStringArrayList("imageUrl", imgUrList);	// 网络图片地址
		mTencent.shareToQzone(mTCEntryActivity, shareParams, getShareBaseUIListener());
	}
	
	// -----------------------------------------------------------------分享图片---------------------------------------------------
	
	/** 分享图片，即分享图片本地地址到QQ */
	private void shareImageToQQ(FNShareItem item, FNShareListener listener) {
		updateItemAndListener(item, listener);
		Bundle shareParams = buildShareQQDefaultBundle(item);
		// Replaces the req_type 1 set by buildShareQQDefaultBundle.
		shareParams.putInt("req_type", 5);
		shareParams.putString("imageLocalUrl", item.imagePath);
		mTencent.shareToQQ(mTCEntryActivity, shareParams, getShareBaseUIListener());
	}

	/** 分享图片本地地址到QZone */
	private void shareImageToQQZone(FNShareItem item, FNShareListener listener) {
		updateItemAndListener(item, listener);
		Bundle shareParams = buildShareQQZoneDefaultBundle(item);
		ArrayList<String> imgUrList = new ArrayList<String>();
		if(!TextUtils.isEmpty(item.thumbPath))
			imgUrList.add(item.thumbPath);
		imgUrList.add(item.imagePath);
		
		shareParams.putStringArrayList("imageUrl", imgUrList);	// 图片地址
		mTencent.shareToQzone(mTCEntryActivity, shareParams, getShareBaseUIListener());
	}
	// -----------------------------------------------------------------分享文字---------------------------------------------------
	/** 分享文字到QQ好友 */
	private void shareTextToQQ(FNShareItem item, FNShareListener listener) {
		updateItemAndListener(item, listener);
		Bundle shareParams = buildShareQQDefaultBundle(item);
		// FNShareImpl chooses TEXT only when link is blank, so targetUrl here carries that blank
		// or null link.
		shareParams.putString("targetUrl", item.link);	// 目标Url
		// A network image is preferred; the local path is used only when imageUrl is empty.
		if(!TextUtils.isEmpty(item.imageUrl)){
			shareParams.putString("imageUrl", item.imageUrl);	// 网络图片地址
		}
		else if(!TextUtils.isEmpty(item.imagePath)){
			shareParams.putString("imageUrl", item.imagePath);
		}
		mTencent.shareToQQ(mTCEntryActivity, shareParams, getShareBaseUIListener());
	}
	
	/**
	 * QQ好友默认shareParams，标题和描述过长时截断
	 * @param item
	 * @return
	 */
	private Bundle buildShareQQDefaultBundle(FNShareItem item) {
		Bundle shareParams = new Bundle();
		shareParams.putInt("req_type", 1);
		// title and desc must be non-null, or trim throws NullPointerException. The caller's item
		// is changed: a 35-character title is trimmed and cut to its first 30 characters, while a
		// title of 30 or fewer keeps its original spacing.
		if(item.title.trim().length() > 30){
			item.title = item.title.trim().substring(0,30);
			LogUtil.e("分享标题title超过30字符，已截断");
		}
		if(item.desc.trim().length() > 40){
			item.desc = item.desc.trim().substring(0, 40);
			LogUtil.e("分享描述desc超过40字符，已截断");
		}
		
		shareParams.putString("title", item.title);			// 分享的标题。
		shareParams.putString("summary", item.desc);			// 分享的消息摘要
		return shareParams;
	}
	
	private Bundle buildShareQQZoneDefaultBundle(FNShareItem item) {
		Bundle shareParams = new Bundle();
		shareParams.putInt("req_type", 1);
		shareParams.putString("targetUrl", item.link);		// 目标Url。
		
		// Same trimming as the QQ bundle, with limits of 200 for title and 600 for desc.
		if(item.title.trim().length() > 200){
			item.title = item.title.trim().substring(0,200);
			LogUtil.e("分享标题title超过200字符，已截断");
		}
		if(item.desc.trim().length() > 600){
			item.desc = item.desc.trim().substring(0, 600);
			LogUtil.e("分享描述desc超过600字符，已截断");
		}
		shareParams.putString("title", item.title);	// 分享的标题。
		shareParams.putString("summary", item.desc);// 分享的摘要。
		ArrayList<String> imageList = new ArrayList<String>();
		if(!TextUtils.isEmpty(item.thumbPath))
			imageList.add(item.thumbPath);
		// The list is stored even when empty, that is when no thumbnail is set.
		shareParams.putStringArrayList("imageUrl", imageList);// 含有图片的URL或者本地图片的绝对路径
		return shareParams;
	}
	
	/** 分享文字到QZone */
	private void shareTextToQQZone(FNShareItem item, FNShareListener listener) {
		updateItemAndListener(item, listener);
		Bundle shareParams = buildShareQQZoneDefaultBundle(item);
		mTencent.shareToQzone(mTCEntryActivity, shareParams, getShareBaseUIListener());
	}
	
	
	private void publishImageOrTextToQzone(FNShareItem item, FNShareListener listener){

		updateItemAndListener(item, listener);
		Bundle shareParams = buildPublishQQZoneDefaultBundle(item);
		// req_type is added after the bundle is built, since buildPublishQQZoneDefaultBundle sets
		// none.
		shareParams.putInt("req_type", 3);
		
		mTencent.publishToQzone(mTCEntryActivity, shareParams, getShareBaseUIListener());
	}
	
	/** 发表到QZone的参数，只放入非空的字段 */
	private Bundle buildPublishQQZoneDefaultBundle(FNShareItem item) {
		
		Bundle shareParams = new Bundle();
    	
    	// This isNotEmpty does not trim, so a whitespace-only field is still included. Unlike the
    	// share bundles, title and desc are not truncated, and null fields are simply left out.
    	if(isNotEmpty(item.link))
    		shareParams.putString("targetUrl", item.link);
    	if(isNotEmpty(item.title))
    		shareParams.putString("title", item.title);
    	if(isNotEmpty(item.desc))
    		shareParams.putString("summary", item.desc);
    	
    	if(isNotEmpty(item.imagePath)){
    		
    		ArrayList<String> imgPaths = new ArrayList<String>();
    		imgPaths.add(item.imagePath);
    		shareParams.putStringArrayList("imageUrl", imgPaths);
    	}
    	
		return shareParams;
	}
	
	private ShareBaseUIListener getShareBaseUIListener() {
		// One listener is reused across shares; after unregister nulls it, the next call makes a
		// fresh, uncancelled one.
		synchronized (TencentShare.class) {
			
			if(mBaseUIListener == null) {
				mBaseUIListener =  new ShareBaseUIListener();
			}
		}
		return mBaseUIListener;
		
	}
	/**
	 * Turns Tencent SDK callbacks into main-thread messages, which end the current share on
	 * whatever instance getInstance returns at that time.
	 */
	public static class ShareBaseUIListener implements IUiListener {

		private static final int ON_COMPLETE = 0;
		private static final int ON_ERROR = 1;
		private static final int ON_CANCEL = 2;
		private boolean mIsCaneled;
		
		/**
		 * Bound to the main looper so finishShare and the caller's listener run on the UI thread
		 * whatever thread the SDK calls back on.
		 */
		private Handler mHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ON_COMPLETE:
					TencentShare.getInstance().finishShareOnSuccess();
					break;
				case ON_ERROR:
					UiError e = (UiError)msg.obj;
					// The message is errorMessage, plus a comma and errorDetail when the detail is
					// non-null: message m with detail d gives "m, d", and a null errorMessage
					// becomes "null".
					TencentShare.getInstance().finishShareOnFailed(""+ e.errorMessage + (e.errorDetail == null ? "" : ", "+e.errorDetail));
					break;
				case ON_CANCEL:
					TencentShare.getInstance().finishShareOnCancel();
					break;

				default:
					break;
				}
			}
		};
		
		
		/**
		 * Cancellation is permanent for this listener; nothing resets mIsCaneled, so unregister
		 * also discards it.
		 */
		public void cancel(){
			mIsCaneled = true;
			mHandler.removeCallbacksAndMessages(null);
		}

		@Override
		public void onComplete(Object response) {
			if(!mIsCaneled){
				Message msg = mHandler.obtainMessage();
				msg.what = ON_COMPLETE;
				// The response is attached but the handler does not read it, so success carries no
				// payload.
				msg.obj = response;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onError(UiError e) {
			if(!mIsCaneled){
				Message msg = mHandler.obtainMessage();
				msg.what = ON_ERROR;
				msg.obj = e;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onCancel() {
			if(!mIsCaneled){
				Message msg = mHandler.obtainMessage();
				msg.what = ON_CANCEL;
				mHandler.sendMessage(msg);
			}
		}
		
	}

	/**
	 * Every share method calls this again with the values it received, so the stored pair matches
	 * the share being sent.
	 */
	public void updateItemAndListener(FNShareItem item, FNShareListener listener) {
		mFnShareItem = item;
		mListener = listener;
	}

	@Override
	public void onHandleIntent(Intent intent) {
	}
	
	private void finishShare(){
		// 分享结束，关闭Activity
		if(mTCEntryActivity != null)
		{
			mTCEntryActivity.finish();
		}
	}
	
	public void finishShareOnSuccess(){
		
		// Each outcome closes the entry activity before notifying the listener.
		finishShare();
		
		// The listener may be FNShareImpl's wrapper, which forwards only the first outcome it
		// sees.
		if(mListener != null)
			mListener.onSucceed(mFnShareItem);
	}
	
	public void finishShareOnFailed(String errMsg){
		
		finishShare();
		
		if(mListener != null)
			mListener.onFail(mFnShareItem, errMsg);
	}
	
	public void finishShareOnCancel(){
		
		finishShare();
		
		if(mListener != null)
			mListener.onCancel(mFnShareItem);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
				
		// 针对以http请求调起客户端分享的接口，需要再SDK内部回调Tencent.handleResultData，接管上层的回调，
		//否则接入该接口后您无法获得OpenApi的回调结果
		if(mTencent != null){
			// Only these two request codes with RESULT_OK reach handleResultData. Any other
			// combination produces no callback from this path.
			if (requestCode == 10103 || requestCode == 10104) {
				if (resultCode == Activity.RESULT_OK) {
					// Hands the returned data to the same shared listener, so these results also
					// reach the finishShare methods through the main-thread handler.
					Tencent.handleResultData(data, TencentShare.getInstance().getShareBaseUIListener());
				}
			}
		}
	}

	/**
	 * Unlike FNShareImpl's version this does not trim, so a string of spaces counts as non-empty.
	 */
	private boolean isNotEmpty(String str) {
		return (str != null && str.length() >0);
	}
}
