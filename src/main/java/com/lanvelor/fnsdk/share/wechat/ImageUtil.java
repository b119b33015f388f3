/*
 * Image helpers for WeChat sharing: download a picture into memory and decode it to fit inside a
 * given box, and compress a bitmap to 32 KB through ShareUtil.fit32k.
 */
package com.lanvelor.fnsdk.share.wechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvelor.fnsdk.core.share.ShareUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

	/**
	 * 下载网络图片，解码后不超过 width x height
	 */
	public static Bitmap getBitmapFromUrl(String url, int width, int height) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		byte[] data;
		try {
			InputStream in = conn.getInputStream();
			// The whole response is kept in memory so the bytes can be decoded twice: once for the
			// bounds and once for the pixels.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			data = out.toByteArray();
		} finally {
			conn.disconnect();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		// The power-of-two sample doubles while the next halving would still reach the box.
		// Example: a 2000x1000 image in a 300x300 box takes sample 4 and decodes at 500x250, which
		// the step below scales to 300x150.
		while (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		// decodeByteArray returns null for bytes that are not an image, and that null is returned
		// as is.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			return null;
		}

		// 采样后仍然超出时再按比例缩小
		if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * 压缩图片，必要时缩小，直到不超过32K
	 */
	public static byte[] getBitmapByteArrayFit32k(Bitmap bitmap) {
		return ShareUtil.fit32k(bitmap, Bitmap.CompressFormat.JPEG);
	}
}
