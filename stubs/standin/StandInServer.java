/*
 * Stand-in for the servers the code reaches by fixed host name, none of which can be had here: the
 * pay SDK's sign-in (ptlogin.examplepay.example), token check (dev.api.examplepay.example), union
 * config (exchange.paysdk.example) and statistics (stat.paysdk.example); the recharge centre's
 * billing servers (pay.example, m.paycenter.example, m.pay-center.example); and the game's own
 * login and order servers that the elravik framework calls (game.elravik.example).
 *
 * It runs inside the JVM that runs the code: start() serves HTTP on port 80 and, when the
 * system property standin.keystore names a PKCS12 keystore (password standin.storepass), HTTPS on
 * port 443, at the address the hosts file gives all the names (127.0.0.1). The names reach it through the hosts file stubs/hosts (-Djdk.net.hosts.file) and
 * the certificate through -Djavax.net.ssl.trustStore. Every answer is computed from the request
 * and the state below. Billing answers unpaid: the order of a pay request is paid only after a
 * test calls markPaid; a coin exchange is paid from the balance a test set with setBalance.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {
    /** The manifest's YJ_APPKEY / YJ_APPSECRET, also the developer info's uApiKey / uApiSecret. */
    public static final String APP_KEY = "example-game-key";
    public static final String APP_SECRET = "example-game-secret";
    public static final String GAME_UNION = "2103";

    private static final String CALLBACK = "http://www.login-callback.example/?";
    private static final String NOTIFY = "http://pay.example/pay/sdk_pay_notify.php";
    private static final String SESSION = "standin_session";
    // A uid sending this many pay requests within the window must pass a captcha first
    private static final int FAST_REQUESTS = 3;
    private static final long FAST_WINDOW_MILLIS = 1000;

    // Channels of the pay config: id, sdk_name, sdk_rank, sdk_allow_money, sdk_hand_money
    private static final String[][] CHANNELS = {
            { "0", "游币", "1", "1,5,10,20,50,100,200,500", "1-5000" },
            { "77", "支付宝", "2", "10,20,30,50,100,200,300,500,1000", "1-5000" },
            { "71", "支付宝网页", "2", "10,20,30,50,100,200,300,500,1000", "1-5000" },
            { "710", "网银", "3", "10,20,50,100,200,500,1000,2000,5000", "1-5000" },
            { "72", "骏卡", "4", "5,10,15,20,30,50,100", "5-100" },
            { "73", "移动充值卡", "5", "10,20,30,50,100,300,500", "10-500" },
            { "74", "联通充值卡", "5", "20,30,50,100,300,500", "20-500" },
            { "75", "电信充值卡", "5", "20,30,50,100,300,500", "20-500" },
            { "76", "财付通", "6", "10,20,50,100,200,500,1000", "1-5000" },
            { "79", "短信充值", "7", "1,2,5,10,20,30", "1-30" },
            { "80", "短信充值", "7", "1,2,5,10,20,30", "1-30" },
            { "82", "短信充值", "7", "1,2,5,10,20,30", "1-30" },
            { "222", "一卡通", "8", "5,10,15,30,50,100", "5-100" } };
    private static final String BANKS = "ICBC,工商银行|CCB,建设银行|ABC,农业银行|BOC,中国银行|CMB,招商银行";

    // Seven-segment digits for the captcha image: segment rectangles, and the segments of 0..9
    private static final int[][] SEGMENTS = { { 0, 0, 12, 3 }, { 9, 0, 3, 12 }, { 9, 12, 3, 12 },
            { 0, 21, 12, 3 }, { 0, 12, 3, 12 }, { 0, 0, 3, 12 }, { 0, 10, 12, 3 } };
    private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

    private static boolean started;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> uids = new HashMap<String, String>();
    private static final Map<String, Token> tokens = new HashMap<String, Token>();
    private static final Map<String, Integer> balances = new HashMap<String, Integer>();
    private static final Map<String, Boolean> orders = new HashMap<String, Boolean>();
    private static final Map<String, Integer> statCounts = new HashMap<String, Integer>();
    private static final Map<String, String> captchas = new HashMap<String, String>();
    private static final Map<String, Deque<Long>> payTimes = new HashMap<String, Deque<Long>>();
    private static final Set<String> captchaRequired = new HashSet<String>();
    private static final Set<String> plainRequests = new HashSet<String>();
    private static final Map<String, String[]> shutdownWindows = new HashMap<String, String[]>();
    private static int unionState;
    private static boolean support;
    private static long tokenLifetime;
    private static int orderCount;
    private static String lastOrderId;
    private static String lastCaptcha;

    static {
        reset();
    }

    private static class Token {
        final String uid;
        final String userName;
        final long expiredAt;

        Token(String uid, String userName, long expiredAt) {
            this.uid = uid;
            this.userName = userName;
            this.expiredAt = expiredAt;
        }
    }

    /**
     * Starts the servers once per JVM; later calls do nothing.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            StandInServer handler = new StandInServer();
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("pay.example"), 80), 0);
            serve(http, handler);
            String keystore = System.getProperty("standin.keystore");
            if (keystore != null) {
                char[] password = System.getProperty("standin.storepass", "").toCharArray();
                KeyStore store = KeyStore.getInstance("PKCS12");
                InputStream in = new FileInputStream(keystore);
                store.load(in, password);
                in.close();
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, password);
                SSLContext context = tlsContext();
                context.init(keys.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("pay.example"), 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(context));
                serve(https, handler);
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private static void serve(HttpServer server, HttpHandler handler) {
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * Conscrypt's TLS when it is on the class path (Robolectric puts it first, and the JDK's TLS
     * server then fails), else the JDK's.
     */
    private static SSLContext tlsContext() throws Exception {
        try {
            Object provider = Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
            return SSLContext.getInstance("TLS", (Provider) provider);
        } catch (ClassNotFoundException e) {
            return SSLContext.getInstance("TLS");
        }
    }

    // ===== Test control =====

    /** Back to the first state: union state 2 with support, tokens living a week, no balances, orders, reports. */
    public static synchronized void reset() {
        unionState = 2;
        support = true;
        tokenLifetime = 7 * 24 * 3600;
        balances.clear();
        orders.clear();
        statCounts.clear();
        captchas.clear();
        payTimes.clear();
        captchaRequired.clear();
        plainRequests.clear();
        shutdownWindows.clear();
        lastOrderId = null;
        lastCaptcha = null;
    }

    /** The union config's state: 2 chooses the recharge centre, any other web pay. */
    public static synchronized void setUnionState(int state) {
        unionState = state;
    }

    /** The union config's support: true lets the recharge centre take sums beyond the fixed ones. */
    public static synchronized void setSupport(boolean supported) {
        support = supported;
    }

    /** Seconds a token issued from now on stays valid; 0 or less issues expired tokens. */
    public static synchronized void setTokenLifetime(long seconds) {
        tokenLifetime = seconds;
    }

    /** Gives a channel of the pay config a shutdown window, times as "yyyy-MM-dd HH:mm:ss". */
    public static synchronized void setShutdownWindow(String channel, String start, String end) {
        shutdownWindows.put(channel, new String[] { start, end });
    }

    public static synchronized void setBalance(String uid, int balance) {
        balances.put(uid, balance);
    }

    /** Marks a billing order paid; false when no such order was made. */
    public static synchronized boolean markPaid(String orderId) {
        if (!orders.containsKey(orderId)) {
            return false;
        }
        orders.put(orderId, true);
        return true;
    }

    /** The last billing order made (a pay request or coin exchange), or null. */
    public static synchronized String lastOrderId() {
        return lastOrderId;
    }

    /** The code in the last captcha image served, or null. */
    public static synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    /** Reports received on a statistics path, e.g. "/exchange_mobile/log.js". */
    public static synchronized int getStatCount(String path) {
        Integer count = statCounts.get(path);
        return count == null ? 0 : count;
    }

    /** Whether a request came over plain HTTP for host + path, with "?ac=" and its action if it had one. */
    public static synchronized boolean servedPlain(String request) {
        return plainRequests.contains(request);
    }

    // ===== Requests =====

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), params);
            synchronized (StandInServer.class) {
                dispatch(exchange, host.toLowerCase(), path, params);
            }
        } finally {
            exchange.close();
        }
    }

    private static void dispatch(HttpExchange exchange, String host, String path, Map<String, String> p)
            throws IOException {
        String ac = get(p, "ac");
        if (!(exchange instanceof HttpsExchange)) {
            plainRequests.add(host + path + (ac.isEmpty() ? "" : "?ac=" + ac));
        }
        if (host.equals("ptlogin.examplepay.example")) {
            signIn(exchange, p);
        } else if (host.equals("dev.api.examplepay.example") && path.equals("/Rest") && ac.equals("checkToken")) {
            sendJson(exchange, checkToken(p));
        } else if (host.equals("exchange.paysdk.example") && path.equals("/union")) {
            sendJson(exchange, union(p));
        } else if (host.equals("stat.paysdk.example") && path.endsWith("/log.js")) {
            Integer count = statCounts.get(path);
            statCounts.put(path, count == null ? 1 : count + 1);
            send(exchange, 200, "application/javascript", new byte[0]);
        } else if (host.equals("game.elravik.example") && path.equals("/login")) {
            sendJson(exchange, gameLogin(p));
        } else if (host.equals("game.elravik.example") && path.equals("/order")) {
            sendJson(exchange, gameOrder(p));
        } else if (!host.equals("pay.example") && !host.equals("m.paycenter.example")
                && !host.equals("m.pay-center.example")) {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        } else if (path.matches("/pay/icon/\\d+\\.png")) {
            int channel = Integer.parseInt(path.replaceAll("\\D", ""));
            send(exchange, 200, "image/png", png(64, 64, Color.HSBtoRGB((channel % 13) / 13f, 0.6f, 0.9f), ""));
        } else if (path.equals("/pay/sdk_pay_page.php")) {
            String display = NOTIFY + "?ac=display&order=" + get(p, "order");
            String page = "<html><body><a href=\"" + display + "\">" + display + "</a></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
        } else if (path.equals("/pay/sdk_pay_notify.php") && ac.equals("captcha")) {
            String session = randomHex(16);
            lastCaptcha = String.valueOf(1000 + random.nextInt(9000));
            captchas.put(session, lastCaptcha);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/");
            send(exchange, 200, "image/png", png(90, 36, 0xFFFFFF, lastCaptcha));
        } else if (path.equals("/pay/sdk_pay_notify.php")) {
            sendJson(exchange, billing(ac, p, exchange.getRequestHeaders().getFirst("Cookie")));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    /**
     * The login page. With a user name and a password it signs in (same name, same uid; any
     * non-empty password) and redirects to the callback URL the login dialog watches for.
     */
    private static void signIn(HttpExchange exchange, Map<String, String> p) throws IOException {
        String userName = get(p, "username");
        if (userName.isEmpty() || get(p, "password").isEmpty()) {
            String form = "<html><body><form method=\"post\"><input name=\"username\"/>"
                    + "<input name=\"password\" type=\"password\"/><input type=\"submit\"/></form></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", form.getBytes("UTF-8"));
            return;
        }
        String uid = uids.get(userName);
        if (uid == null) {
            uid = String.valueOf(10001 + uids.size());
            uids.put(userName, uid);
        }
        String token = randomHex(16);
        long expiredAt = now() / 1000 + tokenLifetime;
        tokens.put(token, new Token(uid, userName, expiredAt));
        String url = CALLBACK + "uid=" + uid + "&username=" + URLEncoder.encode(userName, "UTF-8")
                + "&display_name=" + URLEncoder.encode(userName, "UTF-8") + "&expired_at=" + expiredAt
                + "&access_token=" + token;
        exchange.getResponseHeaders().add("Location", url);
        send(exchange, 302, "text/plain", url.getBytes("UTF-8"));
    }

    private static boolean validToken(String uid, String token) {
        Token issued = tokens.get(token);
        return issued != null && issued.uid.equals(uid) && now() / 1000 < issued.expiredAt;
    }

    private static boolean validApp(String key, String secret) {
        return APP_KEY.equals(key) && APP_SECRET.equals(secret);
    }

    private static String checkToken(Map<String, String> p) {
        if (!validApp(p.get("app_key"), p.get("app_secret"))) {
            return json("code", 10002, "message", "app_key_error");
        }
        if (!validToken(get(p, "uid"), get(p, "access_token"))) {
            return json("code", 10001, "message", "token_invalid");
        }
        return json("code", 10000, "message", "ok");
    }

    private static String union(Map<String, String> p) throws IOException {
        if (!validApp(p.get("app_key"), p.get("app_secret"))) {
            return "app_key_error";
        }
        return json("gameUnion", GAME_UNION, "gameName", URLEncoder.encode("示例游戏", "UTF-8"),
                "support", support, "name", URLEncoder.encode("元宝", "UTF-8"), "rate", 10, "state", unionState);
    }

    private static String gameLogin(Map<String, String> p) {
        String uid = get(p, "uid");
        if (!validApp(p.get("uapi_key"), p.get("uapi_secret")) || !validToken(uid, get(p, "token"))) {
            return json("status", "fail", "msg", "token_invalid");
        }
        return json("status", "ok", "ext", json("uid", uid, "username", tokens.get(get(p, "token")).userName));
    }

    private static String gameOrder(Map<String, String> p) {
        String[] required = { "uapi_key", "uapi_secret", "order_type", "money", "game_user_id", "game_server_id",
                "product_id", "product_name", "coin_num" };
        for (String key : required) {
            if (get(p, key).isEmpty()) {
                return json("status", "fail", "msg", "missing " + key);
            }
        }
        if (!validApp(p.get("uapi_key"), p.get("uapi_secret"))) {
            return json("status", "fail", "msg", "uapi_key_error");
        }
        return json("status", "ok", "data", new Raw(json("order_id", "EL" + newOrderNumber())));
    }

    /**
     * The recharge centre's sdk_pay_notify.php actions other than the captcha image.
     */
    private static String billing(String ac, Map<String, String> p, String cookie) {
        if (ac.equals("paycon")) {
            if (!GAME_UNION.equals(p.get("game_union"))) {
                return json("stat", "error", "msg", "game_union_error");
            }
            return json("stat", "success", "pay_config", new Raw(payConfig()));
        }
        if (ac.equals("display")) {
            String id = p.containsKey("porder") ? get(p, "porder") : get(p, "order");
            Boolean paid = orders.get(id);
            if (paid == null) {
                return json("stat", "error", "upstat", 1, "msg", "订单不存在");
            }
            return json("stat", "success", "ordernum", id, "order_stat", paid ? "1" : "0", "upstat", paid ? 1 : 0,
                    "msg", null);
        }
        String uid = get(p, "uid");
        if (!validToken(uid, get(p, "token")) || !GAME_UNION.equals(p.get("game_union"))) {
            return json("stat", "error", "msg", "token_invalid");
        }
        if (ac.equals("amount")) {
            Integer balance = balances.get(uid);
            return json("stat", "success", "amount",
                    new Raw(json("u_avallable_amount", String.valueOf(balance == null ? 0 : balance))));
        }
        if (ac.equals("checkcap")) {
            String session = cookie == null ? "" : cookie.replaceAll(".*" + SESSION + "=([0-9a-f]*).*", "$1");
            String code = captchas.get(session);
            if (code == null || !code.equals(p.get("captcha"))) {
                return json("stat", "captcha_error");
            }
            captchas.remove(session);
            captchaRequired.remove(uid);
            payTimes.remove(uid);
            return json("stat", "success");
        }
        if (!ac.equals("exchange") && !ac.equals("api")) {
            return json("stat", "error", "msg", "unknown_action");
        }
        if (!get(p, "pay_money").matches("[1-9]\\d{0,8}")) {
            return json("stat", "error", "msg", "pay_money_error");
        }
        if (!get(p, "sdk_sign").equals(sign(p))) {
            return json("stat", "error", "msg", "sign_error");
        }
        if (tooFast(uid)) {
            return json("stat", "request_unusual");
        }
        int money = Integer.parseInt(p.get("pay_money"));
        return ac.equals("exchange") ? exchange(uid, money) : payRequest(p, money);
    }

    /**
     * The sdk_sign a pay request must carry: the MD5 hex of uid, token, uname, server, game_union,
     * mark and pay_money joined by "|", a missing value counting as "" (the recharge Order's sign()).
     */
    private static String sign(Map<String, String> p) {
        String text = get(p, "uid") + "|" + get(p, "token") + "|" + get(p, "uname") + "|" + get(p, "server") + "|"
                + get(p, "game_union") + "|" + get(p, "mark") + "|" + get(p, "pay_money");
        StringBuilder sign = new StringBuilder();
        for (byte b : digest("MD5", text)) {
            sign.append(String.format("%02x", b & 0xff));
        }
        return sign.toString();
    }

    private static boolean tooFast(String uid) {
        if (captchaRequired.contains(uid)) {
            return true;
        }
        long now = now();
        Deque<Long> times = payTimes.get(uid);
        if (times == null) {
            times = new ArrayDeque<Long>();
            payTimes.put(uid, times);
        }
        times.addLast(now);
        while (now - times.getFirst() > FAST_WINDOW_MILLIS) {
            times.removeFirst();
        }
        if (times.size() >= FAST_REQUESTS) {
            captchaRequired.add(uid);
            return true;
        }
        return false;
    }

    /** Coin exchange: paid at once from the uid's balance when it covers the sum. */
    private static String exchange(String uid, int money) {
        Integer balance = balances.get(uid);
        if (balance == null || balance < money) {
            return json("stat", "error", "order", "", "msg", "游币余额不足");
        }
        balances.put(uid, balance - money);
        String id = newOrder();
        orders.put(id, true);
        return json("stat", "success", "order_stat", "1", "ordernum", id);
    }

    /** A pay request: a new unpaid order and what the channel's handler needs to pay it. */
    private static String payRequest(Map<String, String> p, int money) {
        String type = get(p, "pay_type");
        if (type.matches("72|73|74|75|169|222") && (get(p, "kastr").isEmpty() || get(p, "kapwd").isEmpty())) {
            return json("stat", "error", "msg", "卡号或密码为空");
        }
        if (type.equals("710") && get(p, "pay_bank").isEmpty()) {
            return json("stat", "error", "msg", "未选择银行");
        }
        if (!type.matches("71|72|73|74|75|76|77|79|80|82|169|222|710")) {
            return json("stat", "error", "msg", "pay_type_error");
        }
        String id = newOrder();
        if (type.equals("77")) {
            String params = "partner=\"" + APP_KEY + "\"&seller=\"pay.example\"&out_trade_no=\"" + id + "\"&subject=\""
                    + get(p, "subject") + "\"&body=\"" + get(p, "body") + "\"&total_fee=\"" + money + "\"";
            return json("stat", "success", "order", id, "params", params, "sign",
                    Base64.getEncoder().encodeToString(digest("SHA-256", params + APP_SECRET)));
        }
        if (type.equals("79") || type.equals("80")) {
            return json("stat", "success", "order", id, "order_msg", "CZ" + money + "#" + id, "phone_num", "106" + type + "0000");
        }
        if (type.equals("82")) {
            return json("stat", "success", "order", id, "merid", "9000", "goodsid", "001", "merdate",
                    new SimpleDateFormat("yyyyMMdd").format(new Date()), "money", money * 100L, "merpriv", get(p, "uid"),
                    "expand", "", "goodsinf", get(p, "subject"), "needolcheck", false);
        }
        return json("stat", "success", "order", id, "url", "http://pay.example/pay/sdk_pay_page.php?order=" + id);
    }

    private static String payConfig() {
        StringBuilder config = new StringBuilder("{");
        for (String[] channel : CHANNELS) {
            String id = channel[0];
            String[] window = shutdownWindows.containsKey(id) ? shutdownWindows.get(id) : new String[] { "", "" };
            String entry = json("sdk_name", channel[1], "sdk_rank", Integer.parseInt(channel[2]),
                    "ico_url", "http://pay.example/pay/icon/" + id + ".png", "sdk_allow_money", channel[3],
                    "sdk_hand_money", channel[4], "shutdown", channel[1] + "维护中，请选择其他方式", "starttime", window[0],
                    "endtime", window[1], "intro", "到账时间:1-5分钟", "helpurl", "http://my.pay-center.example/help/article-pay",
                    "sdk_finish_time", 120, "sdk_unknow_err", "支付结果未知，请稍后查询", "tip", 0, "sdk_pay_type",
                    Integer.parseInt(id), "stat", 1, "bank", id.equals("710") ? BANKS : "");
            config.append(config.length() > 1 ? "," : "").append(quote(id)).append(':').append(entry);
        }
        return config.append('}').toString();
    }

    private static String newOrder() {
        lastOrderId = newOrderNumber();
        orders.put(lastOrderId, false);
        return lastOrderId;
    }

    private static String newOrderNumber() {
        orderCount = (orderCount + 1) % 10000;
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", orderCount);
    }

    // ===== Helpers =====

    /** JSON text already built, put into an object as it is. */
    private static class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }
    }

    /**
     * A JSON object from key, value pairs: strings are quoted, Raw text is nested as it is, and
     * numbers, booleans and null are written as they are.
     */
    private static String json(Object... pairs) {
        StringBuilder text = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            text.append(i > 0 ? "," : "").append(quote((String) pairs[i])).append(':');
            if (value instanceof String) {
                text.append(quote((String) value));
            } else {
                text.append(value instanceof Raw ? ((Raw) value).text : value);
            }
        }
        return text.append('}').toString();
    }

    private static String quote(String value) {
        StringBuilder text = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                text.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                text.append(String.format("\\u%04x", (int) c));
            } else {
                text.append(c);
            }
        }
        return text.append('"').toString();
    }

    private static String get(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    /**
     * The real clock. Inside Robolectric, System.currentTimeMillis() in instrumented code reads the
     * paused virtual clock, which stands still between requests.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            text.append(String.format("%02x", random.nextInt(256)));
        }
        return text.toString();
    }

    /** A PNG of one colour, with the digits drawn dark in seven segments. */
    private static byte[] png(int width, int height, int rgb, String digits) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.DARK_GRAY);
        for (int i = 0; i < digits.length(); i++) {
            int segments = DIGITS[digits.charAt(i) - '0'];
            for (int s = 0; s < SEGMENTS.length; s++) {
                if ((segments >> s & 1) != 0) {
                    int[] r = SEGMENTS[s];
                    graphics.fillRect(10 + 20 * i + r[0], 6 + r[1], r[2], r[3]);
                }
            }
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
