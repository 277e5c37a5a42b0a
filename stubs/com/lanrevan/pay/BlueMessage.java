/**
 * Stand-in for the LanreVan payment SDK's BlueMessage: a payment's result code (200 paid, 201 an ATM payment code
 * issued, else not paid), its transaction id, price and the ATM payment code.
 */
package com.lanrevan.pay;

public class BlueMessage {

	private final int mCode;
	private final String mTransactionId;
	private final String mPrice;
	private final String mOfflinePaymentCode;

	BlueMessage(int code, String transactionId, String price, String offlinePaymentCode) {
		mCode = code;
		mTransactionId = transactionId;
		mPrice = price;
		mOfflinePaymentCode = offlinePaymentCode;
	}

	public int getCode() {
		return mCode;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getOfflinePaymentCode() {
		return mOfflinePaymentCode;
	}
}
