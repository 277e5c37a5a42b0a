/** Stand-in for the LanreVan payment SDK's ResponseParser: the vendor server's JSON reply. */
package com.lanrevan.core.pay;

import com.lanrevan.common.exception.PayException;
import com.lanrevan.data.StatusCode;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	private final JSONObject mJson;

	private ResponseParser(JSONObject json) {
		mJson = json;
	}

	public static ResponseParser parse(String body) throws PayException {
		try {
			return new ResponseParser(new JSONObject(body));
		} catch (JSONException e) {
			throw new PayException(StatusCode.REQUEST_ERROR, "Bad reply: " + body);
		}
	}

	public int getInt(String name) throws PayException {
		try {
			return mJson.getInt(name);
		} catch (JSONException e) {
			throw new PayException(StatusCode.REQUEST_ERROR, e.getMessage());
		}
	}
}
