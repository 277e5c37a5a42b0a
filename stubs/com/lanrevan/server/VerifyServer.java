/**
 * Stand-in for the LanreVan payment vendor's verification-code server, on the JDK's HTTP server on loopback, state in
 * memory. It serves UrlConfig.getUrl(1) (a new code for the number, "sent" by printing it, and kept) and getUrl(2)
 * (the code checked, once), reading the form's productid and enctext, decrypting enctext with that product's key
 * and checking its "encrypt" digest as VerifyCodeDialog builds them. It answers {"status": StatusCode.SUCCESS}, or
 * StatusCode.REQUEST_ERROR for an unknown product, a text that does not decrypt or check, or a wrong code.
 */
package com.lanrevan.server;

import com.lanrevan.data.StatusCode;
import com.lanrevan.data.UrlConfig;
import com.lanrevan.verify.CryptUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VerifyServer {

	private static final String HOST = "127.0.0.1";

	private final Map<String, String> mKeys;
	private final Map<String, String> mCodes = Collections.synchronizedMap(new HashMap<String, String>());
	private final SecureRandom mRandom = new SecureRandom();
	private HttpServer mServer;

	/** productKeys: each product id (Client.getProductId, the app id) with its key (Client.getEncrypt). */
	public VerifyServer(Map<String, String> productKeys) {
		mKeys = new HashMap<String, String>(productKeys);
	}

	/** Starts on that loopback port, 0 for a free one. */
	public void start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange);
			}
		});
		mServer.start();
	}

	/** The base address to set as the system property lanrevan.http.server. */
	public String url() {
		return "http://" + HOST + ":" + mServer.getAddress().getPort() + "/";
	}

	/** The code waiting for that number (as Utils.formatMsisdn gives it), as the player would read it in the SMS. */
	public String getCode(String msisdn) {
		return mCodes.get(msisdn);
	}

	private void respond(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean request = path.equals(URI.create(UrlConfig.getUrl(1)).getPath());
		boolean check = path.equals(URI.create(UrlConfig.getUrl(2)).getPath());
		if (!"POST".equals(exchange.getRequestMethod()) || !request && !check) {
			send(exchange, 404, "{}");
			return;
		}
		Map<String, String> fields = open(parse(read(exchange.getRequestBody())));
		int status = StatusCode.REQUEST_ERROR;
		if (fields != null && request) {
			String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
			mCodes.put(fields.get("msisdn"), code);
			System.out.println("LanreVan verification code for " + fields.get("msisdn") + ": " + code);
			status = StatusCode.SUCCESS;
		} else if (fields != null && mCodes.remove(fields.get("msisdn"), fields.get("code"))) {
			status = StatusCode.SUCCESS;
		}
		send(exchange, 200, "{\"status\": " + status + "}");
	}

	/** The fields inside enctext, or null when the product is unknown or the text does not decrypt or check. */
	private Map<String, String> open(Map<String, String> form) throws UnsupportedEncodingException {
		String key = mKeys.get(form.get("productid"));
		if (key == null || form.get("enctext") == null) {
			return null;
		}
		try {
			byte[] message = Base64.getDecoder().decode(form.get("enctext"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
					new IvParameterSpec(message, 0, 16));
			Map<String, String> fields = parse(new String(cipher.doFinal(message, 16, message.length - 16), StandardCharsets.UTF_8));
			String digest = fields.remove("encrypt");
			return CryptUtils.digest(CryptUtils.buildParams(fields) + key).equals(digest) ? fields : null;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/** Form text as fields, in order, values URL-decoded. */
	private static Map<String, String> parse(String text) throws UnsupportedEncodingException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
