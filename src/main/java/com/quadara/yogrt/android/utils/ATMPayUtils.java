/*
 * Starts an ATM payment. payByATM keeps the purchase details in one shared instance, checks
 * permissions, shows a PayATMUIFragment dialog and asks the server for a transaction id through a
 * GetTransactionIdRequest. The reply arrives in mCallback, which either hands the id, the dialog
 * and the stored details to PayUtils.payByATM, or closes the dialog and drops the request. The
 * static context is replaced on every getInstance call, and the callbacks use whichever context
 * was set last, casting it to Activity.
 */
package com.quadara.yogrt.android.utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.quadara.yogrt.android.PayATMUIFragment;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.GetTransactionIdRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.commons.constant.ExceptionStatus;

public class ATMPayUtils {
    private static ATMPayUtils mATMPayUtils;
    private static Context context;
    private PayATMUIFragment mDialog;
    private int mLanreVanAppId;
    private int mCoins;
    private String mPayKey;
    private String mProductName;
    private GetTransactionIdRequest mGetTransactionIdRequest;
    /**
     * Returns the one shared instance, created lazily with a double check. The passed context
     * replaces the stored one even when the instance already exists.
     */
    public static ATMPayUtils getInstance(Context ctx) {
        context = ctx;
        if (mATMPayUtils == null) {
            synchronized (SmsPayUtils.class) {
                if (mATMPayUtils == null) {
                    mATMPayUtils = new ATMPayUtils();
                }
            }
        }
        return mATMPayUtils;
    }
    private final int REQUEST_PERMISSIONS = 1;
    private boolean first =true;
    /**
     * The context parameter shadows the static field. The permission check and the fragment
     * manager use the passed Activity, while requestPermissions and the callbacks use the static
     * one.
     */
    public void payByATM(Activity context, int lanreVanAppId, int price, String productName,String payKey) {
        mLanreVanAppId=lanreVanAppId;
        mProductName=productName;
        mCoins=price;
        mPayKey=payKey;
        if(first) {
            // When a permission is missing, the request is sent and the method returns with no
            // dialog and no server call, so the payment must be started again after the user
            // answers.
            if (PayUtils.checkPermissions(context) == false) {
                requestPermissions();
                return;
            }
        }
        mDialog = new PayATMUIFragment();
        FragmentManager fragmentManager = context.getFragmentManager();
        mDialog.show(fragmentManager);
        // The request object is created and registered once. Later payments reuse it until a
        // failure or an empty id sets it back to null.
        if (mGetTransactionIdRequest==null) {
            mGetTransactionIdRequest = new GetTransactionIdRequest();
            mGetTransactionIdRequest.register(mCallback);
        }
        GetTransactionIdRequest.Request request=new GetTransactionIdRequest.Request();
        {
            request.token = YogrtSdk.getToken().getToken();
            request.price = price;
            request.type = "ATM";
        }
        // Each payment sets a fresh Request carrying the current token, the price and the type
        // string before running it.
        mGetTransactionIdRequest.setRequst(request);
        mGetTransactionIdRequest.run();
    }

    private BaseRequest.Callback mCallback = new BaseRequest.Callback() {

        @Override
        public void onSuccess() {
            // A reply without a transaction id ends the payment; the request is dropped as in
            // onFail, so the next payment creates and registers a new one.
            String transactionId = mGetTransactionIdRequest.getTransactionId();
            if (TextUtils.isEmpty(transactionId)) {
                mDialog.dismissAllowingStateLoss();
                if (mGetTransactionIdRequest!=null) {
                    mGetTransactionIdRequest.unregister(this);
                    mGetTransactionIdRequest = null;
                }
                ToastUtils.show(context, "Connect error");
            }else{
                PayUtils.payByATM(mDialog, (Activity) context, transactionId, mLanreVanAppId, mCoins, mProductName,
                        mPayKey);
            }
        }

        @Override
        public void onFail(int error) {
            // TOKEN_INVALID shows the relogin message before the dialog is closed.
            if (error == ExceptionStatus.TOKEN_INVALID.getCode()) {
                ToastUtils.show(context, context.getString(R.string.remind_relogin));
            }
            if(mDialog!=null && mDialog.isVisible())
                mDialog.dismissAllowingStateLoss();
            // After a failure the callback is unregistered and the request dropped, so the next
            // payment creates and registers a new one.
            if(mGetTransactionIdRequest!=null){
                mGetTransactionIdRequest.unregister(this);
                mGetTransactionIdRequest = null;
            }
        }
    };
    private void requestPermissions() {
        String[] allPermissions = PayUtils.getNotAllowedPermissions(context);
        if(allPermissions!=null && allPermissions.length>0) {
            // REQUEST_PERMISSIONS (1) is passed as the request code, so the Activity's permission
            // result can be matched to this request.
            ActivityCompat.requestPermissions((Activity) context, allPermissions, REQUEST_PERMISSIONS);
        }
    }
}
