/*
 * The four share forms; TCEntryActivity receives one as a serializable intent extra.
 */
package com.lanvelor.fnsdk.share.tencent;

/**
 * 分享方式：链接、网络图片、本地图片、文字
 */
public enum ShareStyle {
	LINK, IMAGEURL, IMAGE, TEXT
}
