/*
 * Stand-in for the fn game server (order registration, version, share config, logs and the
 * YSDK pay notify / query / item-buy addresses). A JDK HttpServer on 127.0.0.1 at a free port;
 * every answer is computed from the request, the player balance comes from the YSDK stand-in.
 *
 *   /api/order    registers an order: ret 0 with the orderId, -1 when orderId/uid/money is missing or bad
 *   /api/version  the newest versionCode (setVersion), whether it is forced, and its download url
 *   /api/share    the share picture config for the role in the request (-1 without roleId)
 *   /api/log      ret 0 for a log with a type, -1 without
 *   /fnsdk/...    pay notify, type normal or supply: takes rmbCount yuan from openid's balance
 *                 (ret 0), ret 1 when the balance is short, -1 on missing parameters
 *   /fnapi/...    type query: ret 0 and data.balance in yuan (-1 without openid);
 *                 type buy: ret 0 with url_params, token and attach (-1 without openid/payitem)
 */
package com.lanvelor.fnsdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.ysdk.api.YSDKApi;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FNServer {

    private final HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private int versionCode = 1;
    private boolean force = false;

    private FNServer(HttpServer server) {
        this.server = server;
    }

    public static FNServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            final FNServer fn = new FNServer(http);
            http.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    fn.handle(exchange);
                }
            });
            http.start();
            return fn;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    /** The newest versionCode the server reports, and whether updating to it is forced. */
    public synchronized void setVersion(int versionCode, boolean force) {
        this.versionCode = versionCode;
        this.force = force;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
        StringBuilder line = new StringBuilder(path).append('?');
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (line.charAt(line.length() - 1) != '?') {
                line.append('&');
            }
            line.append(e.getKey()).append('=').append(e.getValue());
        }
        synchronized (this) {
            requests.add(line.toString());
        }

        JSONObject answer;
        try {
            if (path.equals("/api/order")) {
                answer = order(q);
            } else if (path.equals("/api/version")) {
                answer = version(exchange);
            } else if (path.equals("/api/share")) {
                answer = shareConfig(q);
            } else if (path.equals("/api/log")) {
                answer = empty(q.get("type")) ? fail(-1, "缺少type") : new JSONObject().put("ret", 0);
            } else if (path.startsWith("/fnsdk/")) {
                answer = notify(q);
            } else if (path.startsWith("/fnapi/")) {
                answer = api(q);
            } else {
                answer = null;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }

        byte[] body = (answer == null ? "not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject order(Map<String, String> q) throws Exception {
        String orderId = q.get("orderId");
        if (empty(orderId) || empty(q.get("uid")) || !positiveNumber(q.get("money"))) {
            return fail(-1, "参数错误");
        }
        return new JSONObject().put("ret", 0).put("orderId", orderId);
    }

    private synchronized JSONObject version(HttpExchange exchange) throws Exception {
        int newest = versionCode;
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/app_" + newest + ".apk";
        JSONObject data = new JSONObject().put("versionCode", newest).put("force", force).put("url", url);
        return new JSONObject().put("ret", 0).put("data", data);
    }

    private JSONObject shareConfig(Map<String, String> q) throws Exception {
        if (empty(q.get("roleId"))) {
            return fail(-1, "参数错误");
        }
        String roleName = q.get("roleName") == null ? "" : q.get("roleName");
        String serverName = q.get("serverName") == null ? "" : q.get("serverName");
        JSONObject data = new JSONObject()
                .put("title", roleName + "邀请你来" + serverName + "一起玩")
                .put("width", 480)
                .put("height", 270)
                .put("bgColor", "#1E3A5F")
                .put("textColor", "#FFFFFF");
        return new JSONObject().put("ret", 0).put("data", data);
    }

    // the adapter's notify address: type normal (after a YSDK pay) and supply (pay from the balance)
    private JSONObject notify(Map<String, String> q) throws Exception {
        String type = q.get("type");
        if (!"normal".equals(type) && !"supply".equals(type)) {
            return fail(-1, "未知type");
        }
        String openId = q.get("openid");
        String money = q.get("rmbCount");
        if (empty(openId) || empty(q.get("orderId")) || !positiveNumber(money)) {
            return fail(-1, "参数错误");
        }
        if (!YSDKApi.takeBalance(openId, Double.parseDouble(money))) {
            return fail(1, "余额不足");
        }
        return new JSONObject().put("ret", 0).put("orderId", q.get("orderId"));
    }

    // the query / buy address: the notify address with "fnsdk" replaced by "fnapi"
    private JSONObject api(Map<String, String> q) throws Exception {
        String type = q.get("type");
        String openId = q.get("openid");
        if ("query".equals(type)) {
            if (empty(openId)) {
                return fail(-1, "参数错误");
            }
            double balance = YSDKApi.getBalance(openId);
            String yuan = balance == Math.floor(balance) ? String.valueOf((long) balance) : String.valueOf(balance);
            return new JSONObject().put("ret", 0).put("data", new JSONObject().put("balance", yuan));
        } else if ("buy".equals(type)) {
            String payItem = q.get("payitem");
            if (empty(openId) || empty(payItem)) {
                return fail(-1, "参数错误");
            }
            String token = md5(openId + payItem + q.get("amt"));
            return new JSONObject().put("ret", 0)
                    .put("url_params", "/v1/r/" + q.get("appid") + "/mobile_goods_info?token_id=" + token)
                    .put("token", token)
                    .put("attach", payItem);
        }
        return fail(-1, "未知type");
    }

    private static JSONObject fail(int ret, String msg) throws Exception {
        return new JSONObject().put("ret", ret).put("msg", msg);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean positiveNumber(String s) {
        try {
            return Double.parseDouble(s) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
