/*
 * Builds share items; createImage sets only imagePath and leaves every other field as an empty
 * string.
 */
package com.lanvelor.fnsdk.core.share;

public class FNShareFactory {

	/**
	 * 分享一张本地图片
	 */
	public static FNShareItem createImage(String imagePath) {
		FNShareItem item = new FNShareItem();
		item.imagePath = imagePath;
		return item;
	}
}
