/*
 * Runs plain HTTP requests for the SDK and provides MD5 and dialog helpers. openUrl builds a
 * URL-encoded query from SsjjFNParameters in insertion order and appends it to the URL. It then
 * reads the whole response as UTF-8 and turns any IOException into an SsjjFNException. It blocks
 * while it works, so callers run it inside AsyncTask.doInBackground.
 */
package com.lanvelor.fnsdk.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.lanvelor.fnsdk.core.entity.SsjjFNParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class SsjjFNUtility {

    /**
     * 发起 HTTP 请求，参数经 URL 编码（null 当作 ""）拼在地址后，返回应答内容
     */
    public static String openUrl(Context context, String url, String method, SsjjFNParameters params)
            throws SsjjFNException {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            // Keys and values are UTF-8 URL-encoded, and duplicate keys are sent as separate
            // pairs.
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    if (query.length() > 0) {
                        query.append('&');
                    }
                    String value = params.getValue(i);
                    query.append(URLEncoder.encode(params.getKey(i), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
                }
            }
            String fullUrl = url;
            if (query.length() > 0) {
                // Uses "&" when the URL already has a query. For example, pairs a=1 and b=x y on a
                // URL without "?" add "?a=1&b=x+y".
                fullUrl += (url.contains("?") ? "&" : "?") + query;
            }
            LogUtil.i("openUrl: " + fullUrl);

            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setRequestMethod(method);
            // HttpURLConnection throws an IOException here for error status codes, so an HTTP
            // error reaches callers as an SsjjFNException.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new SsjjFNException("网络请求失败: " + e);
        } finally {
            // Runs on both success and failure, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String md5(String s) {
        try {
            // Returns 32 lowercase hex characters; masking with 0xff keeps negative bytes from
            // printing as ffffff..
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Turns the checked errors into an unchecked exception, so callers need no try block.
            throw new RuntimeException(e);
        }
    }

    /**
     * 无标题的普通对话框
     */
    public static Dialog getDialog(Activity activity) {
        // requestWindowFeature must be called before the dialog's content is set, so it is done
        // here while the dialog is still new.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
