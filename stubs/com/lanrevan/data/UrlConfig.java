/**
 * Stand-in for the LanreVan payment SDK's UrlConfig: the verification server's addresses, 1 to ask for a code and 2
 * to check one, under the base that the system property lanrevan.http.server gives (ending in '/'; a placeholder
 * host by default).
 */
package com.lanrevan.data;

public class UrlConfig {

	private static final String[] PATHS = { null, "verify/code/request", "verify/code/check" };

	public static String getUrl(int n) {
		return System.getProperty("lanrevan.http.server", "http://lanrevan.invalid/") + PATHS[n];
	}
}
