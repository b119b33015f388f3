/*
 * The two Tencent share targets; TCEntryActivity receives one as a serializable intent extra.
 */
package com.lanvelor.fnsdk.share.tencent;

/**
 * 分享目标：QQ好友、QQ空间
 */
public enum ShareTarget {
	QQ, QQZONE
}
