/**
 * Stand-in for the LanreVan payment SDK's HttpClient: form POSTs over HttpURLConnection. Field values are sent as
 * given; the callers URL-encode them (VerifyCodeDialog encodes enctext).
 */
package com.lanrevan.common.http;

import android.content.Context;

import com.lanrevan.interfaceClass.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {

	/** Posts body, the form already joined; params holds the same fields. */
	public static HttpResponse sendRequest(Context context, String url, String body, Map<String, String> params) throws IOException {
		return postForm(url, body);
	}

	public static HttpResponse post(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(field.getKey()).append('=').append(field.getValue());
		}
		return postForm(url, body.toString());
	}

	private static HttpResponse postForm(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					reply.write(buffer, 0, n);
				}
				in.close();
			}
			return new HttpResponse(code, reply.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}
}
