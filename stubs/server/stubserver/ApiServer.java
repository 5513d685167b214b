/*
 * Replacement for the app's three servers, which can't be had here: accounts (api.server.example),
 * shop and user info (api.shop-service.example) and pages (api.camvendor.example). One small HTTP
 * server on 127.0.0.1 keeps its data in memory and answers the calls the app makes (the `s` query
 * parameter picks the call) in the JSON the app reads: `code` (1 = success) and `msg`. The app's
 * URLs stay as they are: its JVM reaches this server through http.proxyHost / http.proxyPort.
 * Verification codes are printed on standard output, which stands in for the SMS or e-mail.
 * Pay orders stay unpaid: this is a billing stand-in, and only a test's own call to markPaid
 * marks one paid.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiServer {

    private static final String DATA_DIR = "stubs/data/";
    private static final String AVATAR_URL = "http://api.camvendor.example/ucam/avatar.png";
    private static final String APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
    private static final String PARTNER_ID = "WECHAT_PARTNER_ID_PLACEHOLDER";
    /**
     * A fixed string here, while WeChat Pay signs with the merchant's own API key, so signatures
     * made with this one won't verify with WeChat.
     */
    private static final String SIGN_KEY = "stub-server-sign-key";
    private static final long MB = 1024L * 1024L;
    private static final long FREE_VOLUME = 50 * MB;

    private static ApiServer sRunning;

    private static class User {
        String id, name, password, token, openId;
        long volume = FREE_VOLUME;
        String volumeTime = "", volumeId = "";
    }

    private static class Order {
        String prepayId, userId, goodsId, volume, price, type, tradeType;
        String state = "unpaid";
        long time;
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, User> mUsersByName = new HashMap<>();
    private final Map<String, User> mUsersById = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, Order> mOrders = new LinkedHashMap<>();
    private final JSONArray mGoods;
    private final byte[] mAvatar;
    private final HttpServer mServer;
    private int mNextUserId = 10001;

    private ApiServer(int port) throws IOException, JSONException {
        mGoods = new JSONArray(new String(Files.readAllBytes(Paths.get(DATA_DIR + "goods.json")), StandardCharsets.UTF_8));
        mAvatar = Files.readAllBytes(Paths.get(DATA_DIR + "avatar.png"));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts the server on a free port, once, and points this JVM's http proxy setting at it. */
    public static synchronized ApiServer start() throws IOException, JSONException {
        if (sRunning == null) {
            sRunning = new ApiServer(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sRunning.getPort()));
        return sRunning;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server on 127.0.0.1:" + server.getPort()
                + "; start the app's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The code last sent to that address, as the SMS or e-mail would carry it. */
    public synchronized String sentCode(String address) {
        return mCodes.get(address);
    }

    /** For tests only: marks the order paid and gives its volume to the user. */
    public synchronized void markPaid(String prepayId) {
        Order order = mOrders.get(prepayId);
        User user = mUsersById.get(order.userId);
        order.state = "paid";
        user.volume += Long.parseLong(order.volume) * MB;
        long days = "year".equals(order.type) ? 365 : 30;
        user.volumeTime = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(System.currentTimeMillis() + days * 24 * 3600 * 1000);
        user.volumeId = order.prepayId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            if (path.endsWith("/ucam/checkon.html")) {
                reply(exchange, 200, "text/html", "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/ucam/avatar.png")) {
                reply(exchange, 200, "image/png", mAvatar);
            } else if (params.containsKey("s")) {
                JSONObject answer;
                synchronized (this) {
                    answer = call(params.get("s"), params);
                }
                reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JSONObject call(String name, Map<String, String> p) throws JSONException {
        switch (name) {
            case "Ucam.app.get_code":
                return sendCode(address(p));
            case "Ucam.user.reg":
                return register(address(p), p.get("password"), p.get("code"));
            case "Ucam.login.login":
                return login(p.get("username"), p.get("password"));
            case "Ucam.user.password":
                return "1".equals(p.get("type")) ? resetCode(address(p)) : resetPassword(address(p), p.get("password"), p.get("code"));
            case "Ucam.login.qq":
                return qqLogin(p.get("openid"), p.get("access_token"));
            case "Ucam.order.volume":
                return ok("ok").put("data", mGoods);
            case "Ucam.order.wechat_pay":
                return wechatPay(p);
            case "Ucam.order.order_details":
                return orderDetails(p.get("prepayid"));
            case "Ucam.order.order_list":
                return orderList(p.get("user_id"), p.get("page"), p.get("number"));
            case "Ucam.user.info":
                return userInfo(p.get("author_id"));
            default:
                return fail("Unknown call " + name);
        }
    }

    private JSONObject sendCode(String address) throws JSONException {
        if (empty(address)) {
            return fail("An email address or phone number is needed");
        }
        String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
        mCodes.put(address, code);
        System.out.println("[ApiServer] verification code for " + address + ": " + code);
        return ok("The code has been sent");
    }

    private boolean takeCode(String address, String code) {
        if (empty(address) || empty(code) || !code.equals(mCodes.get(address))) {
            return false;
        }
        mCodes.remove(address);
        return true;
    }

    private JSONObject register(String address, String password, String code) throws JSONException {
        if (empty(address) || empty(password)) {
            return fail("An address and a password are needed");
        }
        if (mUsersByName.containsKey(address)) {
            return fail("This account already exists");
        }
        if (!takeCode(address, code)) {
            return fail("Wrong verification code");
        }
        return signedIn(newUser(address, password), 1, "Registered");
    }

    private JSONObject login(String name, String password) throws JSONException {
        User user = name == null ? null : mUsersByName.get(name);
        if (user == null || !user.password.equals(password)) {
            return fail("Wrong user name or password");
        }
        return signedIn(user, 1, "Signed in");
    }

    private JSONObject resetCode(String address) throws JSONException {
        if (empty(address) || !mUsersByName.containsKey(address)) {
            return fail("No such account");
        }
        return sendCode(address);
    }

    private JSONObject resetPassword(String address, String password, String code) throws JSONException {
        User user = address == null ? null : mUsersByName.get(address);
        if (user == null || empty(password)) {
            return fail("No such account, or no password");
        }
        if (!takeCode(address, code)) {
            return fail("Wrong verification code");
        }
        user.password = password;
        return ok("The password has been changed");
    }

    private JSONObject qqLogin(String openId, String accessToken) throws JSONException {
        if (empty(openId) || empty(accessToken)) {
            return fail("QQ sign-in needs an openid and an access token");
        }
        for (User user : mUsersById.values()) {
            if (openId.equals(user.openId)) {
                return signedIn(user, 1, "Signed in");
            }
        }
        User user = newUser("qq_" + openId, token());
        user.openId = openId;
        return signedIn(user, 2, "Account made");
    }

    private JSONObject wechatPay(Map<String, String> p) throws JSONException {
        User user = p.get("username") == null ? null : mUsersByName.get(p.get("username"));
        if (user == null || !user.token.equals(p.get("usertoken"))) {
            return fail("Please sign in again");
        }
        JSONObject goods = null;
        for (int i = 0; i < mGoods.length(); i++) {
            if (mGoods.getJSONObject(i).getString("id").equals(p.get("id"))) {
                goods = mGoods.getJSONObject(i);
            }
        }
        if (goods == null || !goods.getString("volume").equals(p.get("volume"))
                || !goods.getString("price_discount").equals(p.get("price"))) {
            return fail("No such item");
        }
        Order order = new Order();
        // Random hex made here; in WeChat Pay the prepay id is issued by WeChat's unified-order
        // call, so the WeChat app cannot pay against this one.
        order.prepayId = "wx" + token();
        order.userId = user.id;
        order.goodsId = goods.getString("id");
        order.volume = goods.getString("volume");
        order.price = goods.getString("price_discount");
        order.type = goods.getString("type");
        order.tradeType = "NATIVE".equals(p.get("trade")) ? "NATIVE" : "APP";
        order.time = System.currentTimeMillis() / 1000;
        mOrders.put(order.prepayId, order);
        JSONObject answer = ok("The order has been made").put("prepayid", order.prepayId);
        if ("NATIVE".equals(order.tradeType)) {
            // In WeChat Pay the native code_url also comes from the unified-order call; here it is
            // only built from the local prepay id.
            return answer.put("code_url", "weixin://wxpay/bizpayurl?pr=" + order.prepayId);
        }
        String nonce = token().substring(0, 16);
        String timestamp = String.valueOf(order.time);
        String signed = "appid=" + APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + PARTNER_ID
                + "&prepayid=" + order.prepayId + "&timestamp=" + timestamp + "&key=" + SIGN_KEY;
        return answer.put("noncestr", nonce).put("timestamp", timestamp).put("sign", md5(signed));
    }

    private JSONObject orderJson(Order order) throws JSONException {
        return new JSONObject().put("prepayid", order.prepayId).put("user_id", order.userId)
                .put("id", order.goodsId).put("volume", order.volume).put("price", order.price)
                .put("trade_type", order.tradeType).put("status", order.state).put("time", order.time);
    }

    private JSONObject orderDetails(String prepayId) throws JSONException {
        Order order = prepayId == null ? null : mOrders.get(prepayId);
        if (order == null) {
            return fail("No such order");
        }
        return ok("ok").put("data", orderJson(order));
    }

    private JSONObject orderList(String userId, String page, String number) throws JSONException {
        List<Order> mine = new ArrayList<>();
        for (Order order : mOrders.values()) {
            if (order.userId.equals(userId)) {
                mine.add(order);
            }
        }
        int size = Math.max(1, parseInt(number, 20));
        int from = (Math.max(1, parseInt(page, 1)) - 1) * size;
        JSONArray data = new JSONArray();
        for (int i = from; i < Math.min(mine.size(), from + size); i++) {
            data.put(orderJson(mine.get(i)));
        }
        return ok("ok").put("total", mine.size()).put("data", data);
    }

    private JSONObject userInfo(String userId) throws JSONException {
        User user = userId == null ? null : mUsersById.get(userId);
        if (user == null) {
            return fail("No such user");
        }
        JSONObject data = new JSONObject().put("user_id", user.id).put("user_name", user.name)
                .put("user_avatar", AVATAR_URL).put("used_size", "0")
                .put("volume_size", String.valueOf(user.volume)).put("volume_time", user.volumeTime)
                .put("volume_id", user.volumeId).put("vip_level", user.volumeId.isEmpty() ? 0 : 1);
        return ok("ok").put("data", data);
    }

    private User newUser(String name, String password) {
        User user = new User();
        user.id = String.valueOf(mNextUserId++);
        user.name = name;
        user.password = password;
        mUsersByName.put(name, user);
        mUsersById.put(user.id, user);
        return user;
    }

    /** The sign-in answer; each sign-in gives the user a new token. */
    private JSONObject signedIn(User user, int code, String msg) throws JSONException {
        user.token = token();
        return new JSONObject().put("code", code).put("msg", msg).put("user_id", user.id)
                .put("user_name", user.name).put("user_token", user.token).put("user_avatar", AVATAR_URL);
    }

    private static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("code", 1).put("msg", msg);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", msg);
    }

    private static String address(Map<String, String> p) {
        return p.containsKey("email") ? p.get("email") : p.get("phone");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String token() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
