/*
 * Starts a payment through PayUtils.payByMogPlay from one shared instance and reports the outcome.
 * Success goes to YogrtSdk.resultPay and two analytics trackers; failure goes only to resultPay.
 * Payment details are kept in instance fields, and the static context is replaced on every
 * getInstance call and must be an Activity.
 */
package com.quadara.yogrt.android.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.utils.inapp.Purchase;
import com.dataeye.DCVirtualCurrency;

public class MogPlayUtils {
    private static MogPlayUtils mMogPayUtils;
    private static Context context;
    private String mProductName;
    private String mCardNo;
    private int mPayAppId;
    private String mPayKey;
    private String mOrderId;
    public static MogPlayUtils getInstance(Context ctx) {
        context = ctx;
        if (mMogPayUtils == null) {
            synchronized (SmsPayUtils.class) {
                if (mMogPayUtils == null) {
                    mMogPayUtils = new MogPlayUtils();
                }
            }
        }
        return mMogPayUtils;
    }
    private final int REQUEST_PERMISSIONS = 1;
    private boolean first =true;
    public void payByMog(int payAppId, String orderId, String productName, String cardNo,String payKey) {
        mPayAppId=payAppId;
        mPayKey=payKey;
        mOrderId = orderId;
        mProductName=productName;
        mCardNo=cardNo;
        // When a permission is missing, the request is sent and the method returns before paying,
        // so the caller has to start the payment again.
        if(PayUtils.checkPermissions(context)){

        }else{
            requestPermissions();
            return;
        }
        String userId = YogrtSdk.getUserId();
        // A null user id is passed on as an empty string.
        if(userId == null) userId = "";
        PayUtils.payByMogPlay((Activity) context, mPayAppId, userId, orderId, mProductName,
                mCardNo, new PayUtils.CallBackCode() {
                    @Override
                    public void success(String price,Purchase purchase) {
                        // The price string is parsed for each report, so "15000" becomes 15000.0;
                        // a non-numeric string throws here, before the analytics calls. The
                        // handlers read mOrderId and mPayKey when they run, not when payByMog was
                        // called.
                        YogrtSdk.resultPay(mPayKey,null,mOrderId,Double.parseDouble(price),PayUtils.PAY_TYPE_MOG,true,200);
                        DCVirtualCurrency.paymentSuccess(mOrderId, "MogPlay"+price, Double.parseDouble(price), "IDR", "MogPay");
                        AnalyticsUtils.adjustPurchaseEvent(orderId, "IDR", Double.parseDouble(price));
                    }

                    @Override
                    public void failure(int error) {
                        YogrtSdk.resultPay(mPayKey,null,mOrderId,0,PayUtils.PAY_TYPE_MOG,false,error);
                    }
                });
    }
    private void requestPermissions() {
        String[] allPermissions = PayUtils.getNotAllowedPermissions(context);
        if(allPermissions!=null && allPermissions.length>0) {
            ActivityCompat.requestPermissions((Activity) context, allPermissions, REQUEST_PERMISSIONS);
        }
    }
}
