// Stand-in for the SDK's account and pay servers (https://sdk-api.example/ and
// https://pay.sdk-service.example/): an in-memory JDK HttpsServer with the services that SdkApiClient and
// PayService post. Settings are system properties: stub.port, stub.keystore, stub.appKey, stub.bindEmail,
// stub.switches, stub.payState.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Unlike a real back end, all accounts, codes and orders live only in this object's maps, so
 * stop() or a new process forgets them, uids restart at 1 and order ids at 100001.
 */
public class StubServer {

    /** Roles reported by sdk.game.enterGame, in order (the data JSON of each request). */
    public static final List<JSONObject> roles = Collections.synchronizedList(new ArrayList<JSONObject>());

    private static StubServer running;

    private static class Account {
        String uid, sid = "", email = "empty", password = "", nickName;
    }

    private static class Order {
        String id, uid, productId, price;
        boolean paid, sent;
    }

    private final HttpsServer server;
    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byUid = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byUdid = new HashMap<>();
    private final Map<String, Account> byFacebook = new HashMap<>();
    private final Map<String, Account> byGoogle = new HashMap<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Set<String> usedPurchases = new HashSet<>();
    private int orderCount;

    private StubServer(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer(Integer.parseInt(System.getProperty("stub.port", "443")));
            } catch (Exception e) {
                throw new IllegalStateException("stub-server: cannot start: " + e, e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public int getPort() {
        return port;
    }

    public static void main(String[] args) {
        System.out.println("stub-server: listening on 127.0.0.1:" + start().getPort());
    }

    private synchronized void handle(HttpExchange ex) {
        String body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                type = "text/html; charset=utf-8";
                // A GET of /pay?order=id marks that order paid outright; no payment is taken.
                Order order = ex.getRequestURI().getPath().equals("/pay")
                        ? orders.get(form(ex.getRequestURI().getRawQuery()).get("order")) : null;
                if (order == null) {
                    status = 404;
                    body = "<html><body><h1>not found</h1></body></html>";
                } else {
                    order.paid = true;
                    body = "<html><body><h1>paid</h1><p>order " + order.id + "</p></body></html>";
                }
            } else {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                body = serve(form(new String(buf.toByteArray(), StandardCharsets.UTF_8))).toString();
            }
        } catch (Exception e) {
            body = reply(0, "server error: " + e, null).toString();
        }
        try {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            System.out.println("stub-server: reply failed: " + e);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(String s) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private JSONObject serve(Map<String, String> p) throws Exception {
        String service = get(p, "service");
        String dataText = get(p, "data");
        String appKey = System.getProperty("stub.appKey", "");
        if (!md5(service + get(p, "appid") + appKey + dataText).equals(p.get("sign"))) {
            return reply(0, "sign error", null);
        }
        JSONObject d = new JSONObject(dataText.isEmpty() ? "{}" : dataText);
        String email = d.optString("email", "");
        Account a;
        switch (service) {
            case "sdk.user.reg":
                if (email.isEmpty() || d.optString("password", "").isEmpty()) {
                    return reply(0, "email and password required", null);
                }
                if (byEmail.containsKey(email)) {
                    return reply(0, "this email is already registered", null);
                }
                a = newAccount(email.substring(0, Math.max(1, email.indexOf('@'))));
                a.email = email;
                a.password = d.optString("password");
                byEmail.put(email, a);
                return login(a, "register success");
            case "sdk.user.login":
                a = byEmail.get(email);
                if (a == null) {
                    return reply(0, "this email is not registered", null);
                }
                if (!a.password.equals(d.optString("password"))) {
                    return reply(0, "wrong password", null);
                }
                return login(a, "login success");
            case "sdk.user.loginVisitor":
                return loginBy(byUdid, d.optString("udid", ""), "guest", "udid");
            case "sdk.user.facebookLogin":
                if (d.optString("token", "").isEmpty()) {
                    return reply(0, "facebook token required", null);
                }
                return loginBy(byFacebook, d.optString("userId", ""), "fb", "facebook userId");
            case "sdk.user.googleLogin":
                return loginBy(byGoogle, d.optString("id", ""), "google", "google id");
            case "sdk.user.getEmailCode":
                if (!byEmail.containsKey(email)) {
                    return reply(0, "this email is not registered", null);
                }
                String code = String.format("%06d", random.nextInt(1000000));
                emailCodes.put(email, code);
                // The code goes to standard output, not to the mailbox.
                System.out.println("stub-server: mail to " + email + ": code " + code);
                return reply(1, "code sent", null);
            case "sdk.user.checkEmail":
                if (!codeMatches(email, d)) {
                    return reply(0, "wrong verification code", null);
                }
                return reply(1, "code ok", null);
            case "sdk.user.lookForPwd":
                a = byEmail.get(email);
                if (a == null || !codeMatches(email, d)) {
                    return reply(0, "wrong verification code", null);
                }
                if (d.optString("passwordNew", "").isEmpty()) {
                    return reply(0, "new password required", null);
                }
                a.password = d.optString("passwordNew");
                emailCodes.remove(email);
                return reply(1, "password reset", null);
            case "sdk.user.updatePwd":
                a = byEmail.get(email);
                if (a == null) {
                    return reply(0, "this email is not registered", null);
                }
                if (!a.password.equals(d.optString("passwordOld"))) {
                    return reply(0, "wrong old password", null);
                }
                a.password = d.optString("passwordNew", a.password);
                return reply(1, "password changed", null);
            case "sdk.user.bindEmail":
                a = byUid.get(d.optString("uid", ""));
                if (a == null) {
                    return reply(0, "unknown user", null);
                }
                if (email.isEmpty() || d.optString("password", "").isEmpty()) {
                    return reply(0, "email and password required", null);
                }
                if (byEmail.containsKey(email)) {
                    return reply(0, "this email is already used", null);
                }
                if (!"empty".equals(a.email)) {
                    return reply(0, "this account already has an email", null);
                }
                a.email = email;
                a.password = d.optString("password");
                byEmail.put(email, a);
                return reply(1, "email bound", accountData(a));
            case "sdk.game.switchState":
                JSONObject switches = new JSONObject();
                switches.put("bindEmail", Integer.parseInt(System.getProperty("stub.bindEmail", "0")));
                switches.put("showFacebook", 1);
                switches.put("showTwitter", 0);
                JSONObject extra = new JSONObject(System.getProperty("stub.switches", "{}"));
                for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                    String key = it.next();
                    switches.put(key, extra.get(key));
                }
                return reply(1, "ok", switches);
            case "sdk.game.enterGame":
                roles.add(d);
                System.out.println("stub-server: enter game: " + d);
                return reply(1, "ok", null);
            case "sdk.game.initsdk":
                return reply(1, "ok", null);
            case "sdk.pay.getPayState":
                if (!byUid.containsKey(d.optString("uid", ""))) {
                    return reply(0, "unknown user", null);
                }
                return reply(1, "ok", new JSONObject().put("payState", System.getProperty("stub.payState", "2")));
            case "sdk.pay.getOrder":
                if (!byUid.containsKey(d.optString("uid", ""))) {
                    return reply(0, "unknown user", null);
                }
                Order o = new Order();
                o.id = String.valueOf(100000 + ++orderCount);
                o.uid = d.optString("uid");
                o.productId = d.optString("productId", "");
                o.price = d.optString("price", "");
                orders.put(o.id, o);
                return reply(1, "ok", new JSONObject().put("order_id", o.id)
                        .put("pay_url", "https://pay.sdk-service.example/pay?order=" + o.id));
            case "sdk.pay.query":
                o = orders.get(d.optString("orderId", ""));
                if (o == null || !o.uid.equals(d.optString("uid"))) {
                    return reply(0, "order not found", null);
                }
                if (!o.paid) {
                    return reply(0, "not paid", null);
                }
                JSONObject paid = orderData(o);
                o.sent = true;
                return reply(1, "paid", paid);
            case "sdk.pay.google":
                return verifyGoogle(p, d);
            default:
                return reply(0, "unknown service " + service, null);
        }
    }

    /**
     * Trusts the purchase JSON as sent: no Google Play signature or purchase-token check is made,
     * only the payload or product match and a reused orderId.
     */
    private JSONObject verifyGoogle(Map<String, String> p, JSONObject d) throws Exception {
        Order o = orders.get(get(p, "gameOrderId"));
        if (o == null || !o.uid.equals(d.optString("uid"))) {
            return reply(0, "order not found", null);
        }
        if (o.paid) {
            return reply(0, "order already paid", null);
        }
        String info = get(p, "callbackInfo");
        String purchaseText = new JSONObject(info.isEmpty() ? "{}" : info).optString("inapp_purchase_data", "");
        if (purchaseText.isEmpty()) {
            return reply(0, "purchase not verified", null);
        }
        JSONObject purchase = new JSONObject(purchaseText);
        String purchaseId = purchase.optString("orderId", "");
        boolean matches = o.id.equals(purchase.optString("developerPayload"))
                || (!o.productId.isEmpty() && o.productId.equals(purchase.optString("productId")));
        if (!matches || usedPurchases.contains(purchaseId)) {
            return reply(0, "purchase not verified", null);
        }
        usedPurchases.add(purchaseId);
        o.paid = true;
        JSONObject data = orderData(o);
        o.sent = true;
        return reply(1, "paid", data);
    }

    private JSONObject orderData(Order o) throws Exception {
        return new JSONObject().put("order_id", o.id).put("productId", o.productId).put("price", o.price)
                .put("payState", "paid").put("isSend", o.sent ? 0 : 1);
    }

    private boolean codeMatches(String email, JSONObject d) {
        String code = emailCodes.get(email);
        return code != null && code.equals(d.optString("code"));
    }

    private Account newAccount(String nickPrefix) {
        Account a = new Account();
        a.uid = String.valueOf(byUid.size() + 1);
        a.nickName = nickPrefix + a.uid;
        byUid.put(a.uid, a);
        return a;
    }

    private JSONObject loginBy(Map<String, Account> index, String id, String nickPrefix, String what) throws Exception {
        if (id.isEmpty()) {
            return reply(0, what + " required", null);
        }
        Account a = index.get(id);
        if (a == null) {
            a = newAccount(nickPrefix);
            index.put(id, a);
        }
        return login(a, "login success");
    }

    private JSONObject login(Account a, String msg) throws Exception {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) {
            sid.append(String.format("%02x", x));
        }
        a.sid = sid.toString();
        return reply(1, msg, accountData(a));
    }

    private static JSONObject accountData(Account a) throws Exception {
        return new JSONObject().put("uid", a.uid).put("sid", a.sid).put("email", a.email)
                .put("nick_name", a.nickName).put("profile", "");
    }

    private static JSONObject reply(int code, String msg, JSONObject data) {
        try {
            return new JSONObject().put("state", new JSONObject().put("code", code).put("msg", msg))
                    .put("data", data == null ? new JSONObject() : data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }
}
