/** Stand-in for the LanreVan payment SDK's PayCallback: a payment step's result (step, StatusCode, count, product). */
package com.lanrevan.interfaceClass;

import com.lanrevan.data.Billing;

public interface PayCallback {

	void onPayResult(int step, int status, int count, Billing product);
}
