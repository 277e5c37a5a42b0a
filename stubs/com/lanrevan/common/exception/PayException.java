/** Stand-in for the LanreVan payment SDK's PayException: a failed step, with its StatusCode. */
package com.lanrevan.common.exception;

public class PayException extends Exception {

	private final int mCode;

	public PayException(int code, String message) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
