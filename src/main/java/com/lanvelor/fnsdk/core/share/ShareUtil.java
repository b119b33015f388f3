/*
 * Static image helpers for sharing: look up a target's icon by drawable name, and shrink a bitmap
 * until its compressed bytes fit in 32 KB by halving both sides on each pass. It also offers a
 * permission check.
 */
package com.lanvelor.fnsdk.core.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ShareUtil {

	/** 微信缩略图最大32K */
	private static final int SIZE_32K = 32 * 1024;

	/**
	 * 分享目标的图标：与目标同名的 drawable，没有时为 null
	 */
	public static Bitmap getShareIcon(Context context, String shareTo) {
		// getIdentifier returns 0 when no drawable has the target's name, and that case is
		// returned as null.
		int id = context.getResources().getIdentifier(shareTo, "drawable", context.getPackageName());
		if (id == 0) {
			return null;
		}
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/**
	 * 分享链接用的缩略图，压缩到32K以内
	 */
	public static byte[] getBitmapByteArrayFit32kForShareLink(Context context, String path) {
		return getBitmapByteArrayFit32k(context, path, false);
	}

	/**
	 * 读取图片文件并缩小到压缩后不超过32K，路径没有图片时返回 null
	 * @param isPng true 按PNG压缩，false 按JPEG压缩
	 */
	public static byte[] getBitmapByteArrayFit32k(Context context, String path, boolean isPng) {
		// A null path, a blank path, or a path that is not a regular file gives null before any
		// decoding starts.
		if (path == null || path.trim().length() == 0 || !new File(path).isFile()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}

		byte[] data = fit32k(bitmap, isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
		// This method owns the decoded bitmap, so it recycles it here; fit32k recycles only the
		// copies it creates.
		bitmap.recycle();
		return data;
	}

	/**
	 * 压缩图片，每次缩小到原来的一半，直到不超过32K；传入的图片不回收
	 */
	public static byte[] fit32k(Bitmap bitmap, Bitmap.CompressFormat format) {
		byte[] data = compress(bitmap, format);
		Bitmap current = bitmap;
		// The loop stops once the bytes fit in 32 KB or a side reaches 1 pixel, so very small
		// images can still return more than 32 KB. Example: a 1000x800 image is retried at
		// 500x400, then at 250x200, and so on.
		while (data.length > SIZE_32K && current.getWidth() > 1 && current.getHeight() > 1) {
			Bitmap smaller = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
			// The caller's bitmap is never recycled; each intermediate copy is freed as soon as
			// its smaller copy exists.
			if (current != bitmap) {
				current.recycle();
			}
			current = smaller;
			data = compress(current, format);
		}
		if (current != bitmap) {
			current.recycle();
		}
		return data;
	}

	private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 85 affects JPEG only; PNG is lossless and ignores the quality value.
		bitmap.compress(format, 85, out);
		return out.toByteArray();
	}

	/**
	 * 应用是否拥有该权限
	 */
	public static boolean hasPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName())
				== PackageManager.PERMISSION_GRANTED;
	}
}
