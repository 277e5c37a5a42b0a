/** Stand-in for the LanreVan payment SDK's PayException: a failed step, with its StatusCode. */
package com.lanrevan.common.exception;

public class PayException extends Exception {

	public PayException(int code, String message) {
		super(message);
	}
}
