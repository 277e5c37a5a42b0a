/** Stand-in for the LanreVan payment SDK's StatusCode: the "status" of the vendor server's replies. */
package com.lanrevan.data;

public class StatusCode {

	public static final int SUCCESS = 200;
	public static final int REQUEST_ERROR = 400;
}
