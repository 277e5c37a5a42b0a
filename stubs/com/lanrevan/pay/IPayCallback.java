/** Stand-in for the LanreVan payment SDK's IPayCallback: a payment's result. */
package com.lanrevan.pay;

public interface IPayCallback {

	void onFinished(BlueMessage blueMessage);

	String onPrepared();
}
