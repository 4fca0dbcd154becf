// Stand-in for the game's servers on 127.0.0.1: the bradanix passport API over TLS on the port of
// the passport_host setting (key and certificate from the key store that javax.net.ssl.keyStore
// names), and the pay gate (gate.php), the login check url and the exception report over plain
// http on the port of pay_host. State is in memory; requests are handled on the servers' own threads.
package com.bradanix.standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts from Android string resources and the key= line of the sdk.cfg asset, replacing any
 * server already running on the same passport port, and serves both listeners through one handler.
 * That handler merges query and body parameters, with the body winning on duplicate keys, records
 * them per path for last(), and dispatches under the instance lock, so all account and order state
 * changes one request at a time. Passport sign-ins issue a fresh sid and token with an md5 sign
 * over the client time. A getorder creates an order that one matching submit marks paid. The check
 * path verifies sorted parameters plus the sdk.cfg key and the current sid. Test hooks arm
 * one-shot failures. Every reply is HTTP 200, with errors carried in JSON ret or code.
 */
public class StandInServer {
    private static final String SALT = "YOUR_SIGNIN_VERIFY_SALT";
    private static StandInServer running;

    private static class Account {
        int uid;
        String username, password, pid = "", sid = "", token = "";
    }

    private static class Order {
        String pid, price, currency;
        boolean paid;
    }

    private final HttpsServer server;
    private final HttpServer plain;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int port;
    private final String api, appKey, signKey, checkPath;
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private final Map<Integer, Account> byUid = new HashMap<>();
    private final Map<String, Account> byName = new HashMap<>(), byDevice = new HashMap<>(),
            byGoogle = new HashMap<>(), byFb = new HashMap<>(), bySid = new HashMap<>();
    private final Map<String, String[]> products = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private int nextUid = 100001, orderCount = 0;
    private int updateCode = 0;
    private String updateUrl = "", updateMsg = "";
    private Integer failRet, failPayRet;
    private String failMsg, failPayMsg;
    private boolean failGoodSign;

    public static synchronized StandInServer start(Context ctx) {
        try {
            String host = setting(ctx, "passport_host"), payHost = setting(ctx, "pay_host");
            int port = Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
            int plainPort = Integer.parseInt(payHost.substring(payHost.lastIndexOf(':') + 1));
            String signKey = "";
            BufferedReader in = new BufferedReader(new InputStreamReader(ctx.getAssets().open("sdk.cfg"), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().startsWith("key=")) signKey = line.trim().substring(4);
            }
            in.close();
            String checkPath = URI.create(setting(ctx, "check_url")).getPath();
            if (running != null && running.port == port) running.stop();
            running = new StandInServer(port, plainPort, setting(ctx, "passport_api"), setting(ctx, "gamecaff_app_key"), signKey,
                    checkPath == null || checkPath.isEmpty() ? "/check" : checkPath);
            return running;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private StandInServer(int port, int plainPort, String api, String appKey, String signKey, String checkPath) throws IOException, GeneralSecurityException {
        this.port = port;
        this.api = api;
        this.appKey = appKey;
        this.signKey = signKey;
        this.checkPath = checkPath;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", plainPort), 0);
        for (HttpServer s : new HttpServer[]{server, plain}) {
            s.createContext("/", this::handle);
            s.setExecutor(executor);
            s.start();
        }
    }

    // TLS with the key and certificate of the key store that javax.net.ssl.keyStore names
    private static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    public void stop() {
        server.stop(0);
        plain.stop(0);
        executor.shutdownNow();
        synchronized (StandInServer.class) {
            if (running == this) running = null;
        }
    }

    // test hook: what init answers as update_code, update_url, update_msg
    public synchronized void setUpdate(int code, String url, String msg) {
        updateCode = code;
        updateUrl = url;
        updateMsg = msg;
    }

    // test hook: the next passport sign-in reply is this error, signed right or wrong
    public synchronized void failNext(int ret, String msg, boolean goodSign) {
        failRet = ret;
        failMsg = msg;
        failGoodSign = goodSign;
    }

    // test hook: a product of the pay gate's own table
    public synchronized void addProduct(String pid, String price, String currency) {
        products.put(pid, new String[]{price, currency});
    }

    // test hook: the next getorder or submit answers {"ret":ret,"msg":msg}
    public synchronized void failNextPay(int ret, String msg) {
        failPayRet = ret;
        failPayMsg = msg;
    }

    // params of the last request to a path: "/api/signin", "/check", "/report", "/gate.php?opt=getorder"...
    public synchronized Map<String, String> last(String path) {
        return lastParams.get(path);
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        boolean json = true;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/gate.php")) {
                    lastParams.put(path + "?opt=" + p.get("opt"), p);
                    reply = gate(p);
                } else {
                    lastParams.put(path, p);
                    if (path.equals("/report")) {
                        json = false;
                        reply = "ok";
                    } else if (path.equals(checkPath)) {
                        reply = check(p);
                    } else if (path.startsWith("/" + api + "/")) {
                        reply = passport(path.substring(api.length() + 2), p);
                    } else {
                        reply = answer(404, "unknown path " + path);
                    }
                }
            }
        } catch (Exception e) {
            reply = answer(500, String.valueOf(e));
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private String passport(String name, Map<String, String> p) {
        if (name.equals("init")) {
            String sid = p.get("sid");
            return obj("ret", "", "msg", "", "sid", sid != null && bySid.containsKey(sid) ? sid : "",
                    "update_code", updateCode, "update_url", updateUrl, "update_msg", updateMsg,
                    "pubkey", "c3RhbmQtaW4tcHVia2V5", "thirdpay", 0, "thirdpaylevel", 0, "xd_uid", 0,
                    "web_payment_level", 0).toString();
        }
        if (name.equals("guestbindgoogle2") || name.equals("guestbinding")) {
            boolean google = name.equals("guestbindgoogle2");
            String id = google ? p.get("openid") : p.get("fid");
            Account a = byUid.get(toInt(p.get("uid")));
            if (a == null) return answer(1010, "Unknown account");
            if (empty(id)) return answer(1011, "Nothing to bind");
            (google ? byGoogle : byFb).put(id, a);
            if (a.pid.isEmpty()) a.pid = (google ? "google:" : "fb:") + id;
            return answer(0, google ? "Bound to Google" : "Bound to Facebook");
        }
        String time = p.containsKey("time") ? p.get("time") : "";
        if (failRet != null && name.matches("auth|signin|reg|guest|guest2|google|fb")) {
            int ret = failRet;
            failRet = null;
            return error(time, ret, failMsg, failGoodSign);
        }
        Account a;
        switch (name) {
            case "auth":
                a = byUid.get(toInt(p.get("uid")));
                if (a == null || a.token.isEmpty() || !a.token.equals(p.get("token"))) {
                    return error(time, 8898, "Token expired", true);
                }
                return signedIn(time, a);
            case "signin":
            case "reg":
                String uname = p.get("username"), pswd = p.get("password");
                if (empty(uname) || empty(pswd)) return error(time, 1001, "Account name and password are required", true);
                a = byName.get(uname);
                if (name.equals("reg")) {
                    if (a != null) return error(time, 1004, "Account name is taken", true);
                    a = newAccount(uname, "passport:" + uname);
                    a.password = pswd;
                    byName.put(uname, a);
                } else if (a == null) {
                    return error(time, 1003, "Account does not exist", true);
                } else if (!a.password.equals(pswd)) {
                    return error(time, 1002, "Wrong password", true);
                }
                return signedIn(time, a);
            case "guest":
            case "guest2":
                return signInBy(time, byDevice, p.get("device_id"), "guest", "", "Device id is required");
            case "google":
                return signInBy(time, byGoogle, p.get("id"), "google_", "google:", "Google id is required");
            case "fb":
                return signInBy(time, byFb, p.get("fbid"), "fb_", "fb:", "Facebook id is required");
            default:
                return answer(404, "unknown api " + name);
        }
    }

    private String signInBy(String time, Map<String, Account> map, String key, String namePrefix, String pidPrefix, String missing) {
        if (empty(key)) return error(time, 1005, missing, true);
        Account a = map.get(key);
        if (a == null) {
            a = newAccount(null, pidPrefix.isEmpty() ? "" : pidPrefix + key);
            a.username = namePrefix + (pidPrefix.isEmpty() ? a.uid : key);
            map.put(key, a);
        }
        return signedIn(time, a);
    }

    private Account newAccount(String username, String pid) {
        Account a = new Account();
        a.uid = nextUid++;
        a.username = username;
        a.pid = pid;
        byUid.put(a.uid, a);
        return a;
    }

    private String signedIn(String clientTime, Account a) {
        bySid.remove(a.sid);
        a.sid = random();
        a.token = random();
        bySid.put(a.sid, a);
        String t = String.valueOf(System.currentTimeMillis() / 1000);
        String passport = "P" + a.uid;
        String sign = md5(md5(clientTime + t + "0" + a.uid + a.username + a.pid + passport) + SALT);
        return obj("ret", 0, "msg", "Welcome, " + a.username, "uid", a.uid, "username", a.username, "pid", a.pid,
                "passport", passport, "sid", a.sid, "token", a.token, "time", Long.parseLong(t), "sign", sign).toString();
    }

    private String error(String clientTime, int ret, String msg, boolean goodSign) {
        String t = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = goodSign ? md5(md5(clientTime + t + ret) + SALT) : md5("wrong sign");
        return obj("ret", ret, "msg", msg, "time", Long.parseLong(t), "sign", sign).toString();
    }

    private String gate(Map<String, String> p) throws JSONException {
        if (failPayRet != null) {
            int ret = failPayRet;
            failPayRet = null;
            return answer(ret, failPayMsg);
        }
        String opt = p.get("opt");
        String k = md5(appKey + p.get("time"));
        if ("getorder".equals(opt)) {
            if (!md5(k + p.get("appid") + p.get("svrid") + p.get("uid") + p.get("pid") + "1" + p.get("mark")).equals(p.get("sign"))) {
                return answer(1, "Bad sign");
            }
            String[] product = products.get(p.get("pid"));
            if (product == null) return answer(2, "Unknown product");
            Order o = new Order();
            o.pid = p.get("pid");
            o.price = product[0];
            o.currency = product[1];
            String id = "SO" + System.currentTimeMillis() + (++orderCount);
            orders.put(id, o);
            return obj("ret", 0, "msg", "", "data", obj("order_id", id)).toString();
        }
        if ("submit".equals(opt)) {
            String orderId = p.get("orderid");
            if (!md5(k + p.get("receipt") + orderId + p.get("tid")).equals(p.get("sign"))) {
                return answer(1, "Bad sign");
            }
            Order o = orders.get(orderId);
            if (o == null || o.paid) return answer(3, "Unknown or paid order");
            JSONObject data;
            try {
                data = new JSONObject(new JSONObject(p.get("receipt")).getString("INAPP_PURCHASE_DATA"));
            } catch (JSONException | NullPointerException e) {
                return answer(4, "Bad receipt");
            }
            if (!orderId.equals(data.optString("developerPayload")) || !o.pid.equals(data.optString("productId"))) {
                return answer(4, "Receipt does not match the order");
            }
            o.paid = true;
            return obj("ret", 0, "msg", "", "data", obj("price", o.price, "currency", o.currency)).toString();
        }
        return answer(5, "Unknown opt");
    }

    private String check(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (e.getKey().equals("sign")) continue;
            sb.append("&").append(e.getKey()).append("=").append(e.getValue());
        }
        String signed = sb.length() > 0 ? sb.substring(1) : "";
        if (!md5(signed + signKey).equals(p.get("sign"))) return obj("code", 1, "msg", "bad sign").toString();
        Account a = byUid.get(toInt(p.get("uid")));
        if (a == null || a.sid.isEmpty() || !a.sid.equals(p.get("sid"))) {
            return obj("code", 1, "msg", "invalid token").toString();
        }
        return obj("code", 0, "uid", String.valueOf(a.uid), "msg", "ok").toString();
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String answer(int ret, String msg) {
        return obj("ret", ret, "msg", msg).toString();
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static String setting(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return id == 0 ? "" : ctx.getResources().getString(id);
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
