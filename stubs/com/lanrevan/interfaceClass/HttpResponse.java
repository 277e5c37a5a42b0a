/** Stand-in for the LanreVan payment SDK's HttpResponse: the HTTP status code and body of a reply. */
package com.lanrevan.interfaceClass;

public class HttpResponse {

	private final int mCode;
	private final String mBody;

	public HttpResponse(int code, String body) {
		mCode = code;
		mBody = body;
	}

	public int getCode() {
		return mCode;
	}

	public String getBody() {
		return mBody;
	}
}
