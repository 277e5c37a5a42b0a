/** Stand-in for the LanreVan payment SDK's BlueInitCallback: Client.init's result code ("200", "404") and text. */
package com.lanrevan.interfaceClass;

public interface BlueInitCallback {

	void initComplete(String resultCode, String resultDesc);
}
