/*
 * Wraps the WeChat open SDK behind a lazily created singleton. init creates the IWXAPI for an app
 * id, hands it to ShareWechatCallback and registers the app; send and the install and Moments
 * checks then go through that API. The share and jumpToBizProfile methods only build request
 * objects, each tagged with a fresh transaction id, and the caller sets the scene and sends them.
 * The size checks only log errors.
 */
package com.lanvelor.fnsdk.share.wechat;

import android.app.Activity;

import com.lanvelor.fnsdk.core.LogUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.MessageFormat;
import java.util.Random;

/**
 * 微信分享
 */
@SuppressWarnings("deprecation")
public class ShareWechat {

	/**
	 * Prefix of every transaction id built here.
	 */
	public final static String FN_TAG = "fn_";
	
	/**
	 * Single instance, created on the first getInstance call.
	 */
	private static ShareWechat mShareWechat = null;
	
	/**
	 * 32 * 1024 = 32768 bytes for thumbnails; SIZE_10M is 10 * 1024 * 1024 = 10485760 bytes.
	 */
	private static final int SIZE_32K = 32*1024;
	private static final int SIZE_10M = 10*1024*1024;
	
	/**
     * 支持朋友圈分享的最低微信API版本
     */
    public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	/**
	 * IWXAPI 是第三方app和微信通信的openapi接口
	 */
	private IWXAPI mApi = null;

	private ShareWechat() {
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public synchronized static ShareWechat getInstance() {
		if (mShareWechat == null) {
			mShareWechat = new ShareWechat();
		}

		return mShareWechat;
	}

	/**
	 * 分享初始化
	 * @param activity
	 * @param appKey
	 */
	protected void init(Activity activity, String appKey) {
		// mApi stays null until this runs, so send and the checks all need init first; calling
		// init again replaces the API and registers again.
		mApi = WXAPIFactory.createWXAPI(activity, appKey, false);
		ShareWechatCallback.getInstance().init(activity, mApi);
		regToAttachmentBar(appKey);
	}

	/**
	 * 发送一个分享请求
	 */
	public boolean send(BaseReq req) {
		// Returns the SDK's answer to sendReq; FNShareImpl treats false as a failed launch.
		return mApi.sendReq(req);
	}
	
	private static Random mRnd = new Random();
	
	/**
	 * 分享文本
	 */
	public SendMessageToWX.Req shareText(String text) {
		// The same text is used as the message body and as its description.
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text_");
		req.message = msg;
		return req;
	}

	/**
	 * 分享链接
	 * 
	 * @param url  被分享的网页地址
	 * @param title 网页标题
	 * @param description 网页描述
	 * @param thumbData 缩略图，大小需要小于32k
	 */
	public SendMessageToWX.Req shareLink(String url, String title,
			String description, byte[] thumbData) {
		
		// Only logs; the thumbnail is attached as given.
		checkThumbData(thumbData);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		msg.thumbData = thumbData;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("link_");
		req.message = msg;
		return req;
	}


	/**
	 * 分享图片
	 * @param thumbData 缩略图，大小需要小于32k
	 */
	public SendMessageToWX.Req shareImg(WXImageObject imgObj,
			byte[] thumbData) {
		
		checkThumbData(thumbData);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// Every image share gets this fixed description.
		msg.description = "我的图片";
		msg.thumbData = thumbData;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img_");
		req.message = msg;
		return req;
	}

	public SendMessageToWX.Req shareImgUrl(String imageUrl,
			byte[] thumbData) {
		WXImageObject imgObj = new WXImageObject();
		imgObj.imagePath =imageUrl;
		return shareImg(imgObj, thumbData);
	}

	public SendMessageToWX.Req shareImgPath(String imagePath,
			byte[] thumbData) {
		WXImageObject imgObj = new WXImageObject();
		imgObj.imagePath = imagePath;
		return shareImg(imgObj, thumbData);
	}

	public SendMessageToWX.Req shareImgData(byte[] imageData,
			byte[] thumbData) {
		WXImageObject imgObj = new WXImageObject();
		imgObj.imageData = imageData;
		return shareImg(imgObj, thumbData);
	}

	public SendMessageToWX.Req shareApp(String title, String description,
			byte[] thumbData, String extInfo) {

		checkThumbData(thumbData);
		
		WXAppExtendObject appdata = new WXAppExtendObject();
		// String concatenation turns a null extInfo into the text "null".
		appdata.extInfo = "" + extInfo;
		WXMediaMessage msg = new WXMediaMessage();
		msg.thumbData = thumbData;
		msg.title = title;
		msg.description = description;
		msg.mediaObject = appdata;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("app_");
		req.message = msg;
		return req;
	}

	public SendMessageToWX.Req shareFile(String title,
			String description, byte[] fileData, byte[] thumbData) {
		
		// Both checks only log; the file and thumbnail go into the request as given.
		checkFileData(fileData);
		checkThumbData(thumbData);
		
		WXFileObject obj = new WXFileObject();
		obj.fileData = fileData;
		
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = obj;
		msg.description = description;
		msg.thumbData = thumbData;
		msg.title = title;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("file_");
		req.message = msg;
		return req;
	}
	
	/**
	 * 跳转到公众号资料页 </br>
	 * @param toUserName 
	 * 		公众号</br>
	 * @param extMsg				
     *		传给公众号的参数
	 */
	public JumpToBizProfile.Req jumpToBizProfile(String toUserName, String extMsg) {
		
		JumpToBizProfile.Req req = new JumpToBizProfile.Req();
		req.toUserName = toUserName;
		req.profileType = 0;
		req.extMsg = extMsg;
		
    	req.transaction = buildTransaction("biz_");
    	
    	return req;
	}

	/**
	 * 将当前的AppID注册到微信中
	 */
	public boolean regToAttachmentBar(String mAppId) {
		// Returns the SDK's registration result; init does not use it.
		return mApi.registerApp(mAppId);
	}

	/**
	 * 将当前AppID从微信中移除
	 */
	public void unregFromAttachmentBar() {
		mApi.unregisterApp();
	}

	/**
	 * @return false 未安装微信 true 已安装微信
	 */
	public boolean checkWxInstalled() {
		return mApi.isWXAppInstalled();
	}
	
	public boolean checkIsSupportMoments() {
		// Moments count as supported when WeChat reports an API level of at least
		// TIMELINE_SUPPORTED_VERSION.
		return mApi.getWXAppSupportAPI() >= ShareWechat.TIMELINE_SUPPORTED_VERSION;
	}

	/**
	 * 每个请求创建唯一id
	 */
	private String buildTransaction(String type) {
		// Example: "fn_link_1700000000000" followed by a random "0000"–"9999", so two requests in
		// the same millisecond seldom share an id.
		return MessageFormat.format("{0}{1}{2}",FN_TAG, type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis(), String.format("%04d", mRnd.nextInt(10000)));
	}
	
	/**
	 * A thumbnail of exactly 32768 bytes passes and one of 32769 fails; the return value tells
	 * whether it passed.
	 */
	private boolean checkThumbData(byte[] thumbData) {
		boolean ret = false;
		
		if(null == thumbData) {
			LogUtil.e("#### thumbData = null!");
		}else if(thumbData.length > SIZE_32K) {//缩略图最大支持32K
			LogUtil.e("#### thumbData.length must less than 32k!, " + thumbData.length + "B");
		}else {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * The limit is exclusive: 10485760 bytes fails, while one byte less passes.
	 */
	private boolean checkImageData(byte[] imageData) {
		boolean ret = false;
		
		if(null == imageData) {
			LogUtil.e("#### imageData = null!");
		}else if(imageData.length >= SIZE_10M) {//图片必须小于10M
			LogUtil.e("#### imageData.length must less than 10M!, " + imageData.length + "B");	
		}else {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Same exclusive 10485760-byte limit as for images; a null array fails.
	 */
	private boolean checkFileData(byte[] fileData) {
		boolean ret = false;
		
		if(null == fileData) {
			LogUtil.e("#### fileData = null!");
		}else if(fileData.length >= SIZE_10M) {//文件必须小于10M
			LogUtil.e("#### fileData.length must less than 10M!, " + fileData.length + "B");	
		}else {
			ret = true;
		}
		
		return ret;
	}
}
