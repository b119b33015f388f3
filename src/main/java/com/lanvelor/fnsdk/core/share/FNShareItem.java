/*
 * Mutable content of one share: the caller fills the content and player fields, the plugin writes
 * shareType, and FNShare writes shareTo.
 */
package com.lanvelor.fnsdk.core.share;

/**
 * 一次分享的内容。所有字段初始为 ""，插件按 link、imageUrl、imagePath、desc、title 的顺序选择分享方式
 */
public class FNShareItem {

	public String title = "";
	public String desc = "";
	public String link = "";
	public String thumbPath = "";
	public String imageUrl = "";
	public String imagePath = "";

	/** 插件填写的分享方式：link、image、text */
	public String shareType = "";
	/** 选择的分享目标 */
	public String shareTo = "";

	public String uid = "";
	public String roleId = "";
	public String roleName = "";
	public String serverId = "";
	public String shareScene = "";
	public String action = "";
}
