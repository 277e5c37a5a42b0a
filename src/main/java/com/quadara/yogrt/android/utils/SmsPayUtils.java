/*
 * Starts an SMS payment through PayUtils for one product and order, asking for missing permissions
 * first, and reports the outcome to YogrtSdk.resultPay and to two analytics calls. getInstance
 * stores the caller's Context in a static field and hands out one shared instance. payBySMS copies
 * the order details into instance fields so that the asynchronous callback can read them, so a
 * second payBySMS before the first callback runs changes what that callback reports. Both paths
 * cast the Context to Activity.
 */
package com.quadara.yogrt.android.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.utils.inapp.Purchase;
import com.dataeye.DCVirtualCurrency;

public class SmsPayUtils {
    private static SmsPayUtils mSmsPayUtils;
    private static Context context;
    private int mSmsProductId;
    private String mOrderId;
    private String mGameName;
    private String mPayKey;
    private int mCoins;

    public SmsPayUtils() {

    }


    /**
     * Replaces the static context on every call, even when the instance already exists, so
     * payBySMS and requestPermissions use the Context of the most recent caller.
     */
    public static SmsPayUtils getInstance(Context c) {
        context = c;
        if (mSmsPayUtils == null) {
            synchronized (SmsPayUtils.class) {
                if (mSmsPayUtils == null) {
                    mSmsPayUtils = new SmsPayUtils();
                }
            }
        }
        return mSmsPayUtils;
    }


    /**
     * When PayUtils reports missing permissions, this call only asks for them and does not start
     * the payment, so the caller has to call payBySMS again after they are granted. Otherwise it
     * passes the order to PayUtils and waits for the callback.
     */
    public void payBySMS(int smsProductId, String orderId, String gameName, int price, String payKey) {
        mSmsProductId = smsProductId;
        mOrderId = orderId;
        mGameName = gameName;
        mCoins = price;
        mPayKey = payKey;
        if (!PayUtils.checkPermissions(context)) {
            requestPermissions();
        } else {
            PayUtils.payBySMS((Activity) context, mSmsProductId, mOrderId, PayUtils.getCurrencyType(), price, 0, gameName, false, new PayUtils.CallBackCode() {
                @Override
                public void success(String price, Purchase purchase) {
                    Log.e("paylog", "pay SMS success ");
                    // The amount reported here is parsed from the price string the callback
                    // receives, not taken from mCoins.
                    YogrtSdk.resultPay(mPayKey, null, mOrderId, Double.parseDouble(price), PayUtils.PAY_TYPE_SMS, true, 200);
                    // For THB the coin count is divided by 100 with integer division before the
                    // analytics calls, e.g. 12345 becomes 123.
                    if ("THB".equals(PayUtils.getCurrencyType())) {
                        mCoins = mCoins / 100;
                    }
                    DCVirtualCurrency.paymentSuccess(mOrderId, "paySMS" + price, mCoins, PayUtils.getCurrencyType(), "paySMS");
                    AnalyticsUtils.adjustPurchaseEvent(mOrderId, PayUtils.getCurrencyType(), mCoins);
                }

                @Override
                public void failure(int code) {
                    YogrtSdk.resultPay(mPayKey, null, mOrderId, mCoins, PayUtils.PAY_TYPE_SMS, false, code);
                }
            });
        }
    }


    /**
     * Request code given to requestPermissions, so the Activity's onRequestPermissionsResult
     * receives this value.
     */
    private final int REQUEST_PERMISSIONS = 1;

    private void requestPermissions() {
        String[] permissions = PayUtils.getNotAllowedPermissions(context);
        // Nothing is requested when PayUtils returns null or an empty array.
        if (permissions != null && permissions.length > 0)
            ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_PERMISSIONS);
    }


    private boolean first = true;

}
