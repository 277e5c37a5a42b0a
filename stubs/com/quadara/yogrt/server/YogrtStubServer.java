/**
 * Stand-in for the Yogrt SDK's server (every YogrtService endpoint that ServerManager reaches):
 * in-memory users, phone codes, transactions and posts on a loopback port. It checks each
 * request's Authorization signature with the SDK key it was started with and answers
 * {"code":0,"data":...} or {"code":N} with an ExceptionStatus code. Phone codes are "sent" by
 * printing them.
 */
package com.quadara.yogrt.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadara.yogrt.commons.constant.ExceptionStatus;
import com.quadara.yogrt.commons.util.HashUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class YogrtStubServer {

    /** The reply fields are those that LoginRequest.Response, Register.Response and SocialLogin.Response read. */
    private static class User {
        String uid;
        String name;
        String token;
        String birthDate;
        String imgUrl;
        String gender;
        transient String password;
    }

    /** As GetPayHistoryRequest.Transaction reads it; type 1 GOOGLE, 2 SMS, 3 MogPay, 4 ATM. */
    private static class Transaction {
        String id;
        int type;
        double price;
        long time;
        transient String uid;
    }

    private static class Verification {
        String reference;
        String code;
        boolean validated;
    }

    private static final Gson GSON = new Gson();
    private static final List<String> PAY_TYPES = Arrays.asList("GOOGLE", "SMS", "MogPay", "ATM");

    private final String sdkKey;
    private final Random random = new Random();
    private HttpServer server;
    private int lastUid = 10000;
    /** Users by "GUEST:deviceId", "EMAIL:email", "MOBILE:countryCode number", "FACEBOOK:socialUid" and "TOKEN:token". */
    private final Map<String, User> accounts = new HashMap<>();
    /** By "PHONE:countryCode number". */
    private final Map<String, Verification> verifications = new HashMap<>();
    private final List<Transaction> transactions = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<JsonObject> posts = new ArrayList<>();

    public YogrtStubServer(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    /** Port 0 takes a free one. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    YogrtStubServer.this.handle(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The code last "sent" to that number (also printed), or null. */
    public synchronized String lastCode(String countryCode, String phoneNumber) {
        Verification verification = verifications.get(key("PHONE", countryCode, phoneNumber));
        return verification == null ? null : verification.code;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (path.startsWith("/img/") && images.containsKey(path.substring(5))) {
            send(exchange, 200, "application/octet-stream", images.get(path.substring(5)));
            return;
        }
        // As ServerManager signs: sha256 hex of timestamp + version + key + nonce.
        Headers headers = exchange.getRequestHeaders();
        String signature = HashUtils.toHex(HashUtils.sha256(headers.getFirst("X-abn-timestamp")
                + headers.getFirst("X-abn-version") + sdkKey + headers.getFirst("X-abn-nonce")));
        if (!signature.equals(headers.getFirst("Authorization"))) {
            reply(exchange, ExceptionStatus.UNAUTHORIZED, null);
            return;
        }
        switch (path) {
            case "/api/login": {
                JsonObject request = json(body);
                String type = str(request, "userType");
                // One guest account per device.
                String guestKey = key("GUEST", headers.getFirst("X-abn-deviceid"));
                if ("GUEST".equals(type) && !accounts.containsKey(guestKey)) {
                    User guest = newUser();
                    guest.name = "Guest " + guest.uid;
                    putKeys(guest, guestKey);
                }
                User user = accounts.get("GUEST".equals(type) ? guestKey
                        : "EMAIL".equals(type) ? key("EMAIL", str(request, "email"))
                        : "MOBILE".equals(type) ? key("MOBILE", str(request, "countryCode"), str(request, "mobileNumber"))
                        : key("FACEBOOK", str(request, "socialUid")));
                if (user == null) {
                    reply(exchange, ExceptionStatus.USER_NOT_FOUND, null);
                } else if (("EMAIL".equals(type) || "MOBILE".equals(type))
                        && (user.password == null || !user.password.equals(str(request, "password")))) {
                    reply(exchange, ExceptionStatus.WRONG_PASSWORD, null);
                } else {
                    reply(exchange, null, user);
                }
                return;
            }
            case "/socialLogin": {
                User user = accounts.get(key("FACEBOOK", str(json(body), "socialUid")));
                reply(exchange, user == null ? ExceptionStatus.USER_NOT_FOUND : null, user);
                return;
            }
            case "/p/v2/api/phone-verification/generate": {
                JsonObject request = json(body);
                String countryCode = str(request, "countryCode");
                String phoneNumber = str(request, "phoneNumber");
                if (accounts.containsKey(key("MOBILE", countryCode, phoneNumber))) {
                    reply(exchange, ExceptionStatus.ALREADY_EXIST, null);
                    return;
                }
                Verification verification = new Verification();
                verification.reference = UUID.randomUUID().toString().substring(0, 8);
                verification.code = String.format("%04d", random.nextInt(10000));
                verifications.put(key("PHONE", countryCode, phoneNumber), verification);
                System.out.println("YogrtStubServer: SMS to +" + countryCode + " " + phoneNumber + ": code "
                        + verification.code + " (reference " + verification.reference + ")");
                reply(exchange, null, Collections.singletonMap("referenceCode", verification.reference));
                return;
            }
            case "/p/v2/api/phone-verification/validate": {
                JsonObject request = json(body);
                Verification verification = verifications.get(key("PHONE", str(request, "countryCode"), str(request, "phoneNumber")));
                boolean valid = matches(verification, str(request, "referenceCode"), str(request, "verificationCode"));
                if (valid) {
                    verification.validated = true;
                }
                reply(exchange, null, Collections.singletonMap("valid", valid));
                return;
            }
            case "/p/v2/api/register": {
                Map<String, byte[]> parts = parts(exchange, body);
                JsonObject data = json(parts.get("data"));
                String mobileKey = key("MOBILE", str(data, "countryCode"), str(data, "mobileNumber"));
                String emailKey = key("EMAIL", str(data, "email"));
                String socialKey = key("FACEBOOK", str(data, "socialUid"));
                String phoneKey = key("PHONE", str(data, "countryCode"), str(data, "mobileNumber"));
                Verification verification = verifications.get(phoneKey);
                if (accounts.containsKey(mobileKey) || accounts.containsKey(emailKey) || accounts.containsKey(socialKey)) {
                    reply(exchange, ExceptionStatus.ALREADY_EXIST, null);
                } else if ("MOBILE".equals(str(data, "userType")) && !(matches(verification, str(data, "referenceCode"),
                        str(data, "verificationCode")) && verification.validated)) {
                    reply(exchange, ExceptionStatus.VERIFICATION_FAILED, null);
                } else {
                    verifications.remove(phoneKey);
                    User user = newUser();
                    user.name = str(data, "name");
                    user.birthDate = str(data, "birthDate");
                    user.gender = str(data, "gender");
                    user.password = str(data, "password");
                    user.imgUrl = parts.containsKey("image") ? saveImage(parts.get("image")) : str(data, "urlImage");
                    putKeys(user, mobileKey, emailKey, socialKey);
                    reply(exchange, null, user);
                }
                return;
            }
            case "/api/transaction": {
                JsonObject request = json(body);
                User user = accounts.get(key("TOKEN", str(request, "token")));
                if (user == null) {
                    reply(exchange, ExceptionStatus.TOKEN_INVALID, null);
                    return;
                }
                Transaction transaction = new Transaction();
                transaction.id = "T" + (transactions.size() + 1);
                transaction.type = PAY_TYPES.indexOf(str(request, "type")) + 1;
                transaction.price = request.get("price").getAsDouble();
                transaction.time = System.currentTimeMillis();
                transaction.uid = user.uid;
                transactions.add(transaction);
                reply(exchange, null, transaction.id);
                return;
            }
            case "/api/history": {
                User user = accounts.get(key("TOKEN", str(json(body), "token")));
                if (user == null) {
                    reply(exchange, ExceptionStatus.TOKEN_INVALID, null);
                    return;
                }
                List<Transaction> list = new ArrayList<>();
                for (Transaction transaction : transactions) {
                    if (transaction.uid.equals(user.uid)) {
                        list.add(transaction);
                    }
                }
                reply(exchange, null, Collections.singletonMap("transactions", list));
                return;
            }
            case "/p/v2/api/timeline/add": {
                Map<String, byte[]> parts = parts(exchange, body);
                JsonObject post = json(parts.get("post"));
                post.addProperty("id", posts.size() + 1);
                post.addProperty("uid", headers.getFirst("X-abn-uid"));
                for (int i = 1; i <= 4; i++) {
                    if (parts.containsKey("image" + i)) {
                        post.addProperty("image" + i, saveImage(parts.get("image" + i)));
                    }
                }
                posts.add(post);
                reply(exchange, null, Collections.singletonMap("id", posts.size()));
                return;
            }
            default:
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private User newUser() {
        User user = new User();
        user.uid = String.valueOf(++lastUid);
        user.token = UUID.randomUUID().toString();
        accounts.put(key("TOKEN", user.token), user);
        return user;
    }

    private void putKeys(User user, String... keys) {
        for (String key : keys) {
            if (key != null) {
                accounts.put(key, user);
            }
        }
    }

    private String saveImage(byte[] bytes) {
        String id = String.valueOf(images.size() + 1);
        images.put(id, bytes);
        return getUrl() + "img/" + id;
    }

    private static boolean matches(Verification verification, String reference, String code) {
        return verification != null && verification.reference.equals(reference) && verification.code.equals(code);
    }

    /** null when a value is missing, so that a missing field matches no account. */
    private static String key(String type, String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                return null;
            }
        }
        return type + ":" + String.join(" ", values);
    }

    private static JsonObject json(byte[] bytes) {
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String str(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** multipart/form-data: each part's body by the name in its Content-Disposition. */
    private static Map<String, byte[]> parts(HttpExchange exchange, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9))
                .getBytes(StandardCharsets.UTF_8);
        // A leading CRLF lets the first delimiter match like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(data, delimiter, 0);
        while (start >= 0 && data[start + delimiter.length] != '-') {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headersStart);
            int end = indexOf(data, delimiter, headersEnd);
            String partHeaders = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameStart = partHeaders.indexOf(" name=\"") + 7;
            parts.put(partHeaders.substring(nameStart, partHeaders.indexOf('"', nameStart)),
                    Arrays.copyOfRange(data, headersEnd + 4, end));
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** status null is success (code 0). */
    private static void reply(HttpExchange exchange, ExceptionStatus status, Object data) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("code", status == null ? 0 : status.getCode());
        if (status == null && data != null) {
            json.add("data", GSON.toJsonTree(data));
        }
        send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
