/*
 * Wraps two Google services: a Play services availability check, and Play billing through
 * IabHelper. Each billing method builds a new IabHelper and starts setup, and only inside the
 * setup listener does it query inventory, so each step runs in the callback of the one before.
 * checkUnconsumePurchuse reports every owned product from the SDK's product list to an
 * IYogrtPayCallback. consumePurchuse consumes one product id and only logs the outcome. The
 * instance holds no state besides its log tag.
 */
package com.quadara.yogrt.android.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.utils.inapp.IabHelper;
import com.quadara.yogrt.android.utils.inapp.IabResult;
import com.quadara.yogrt.android.utils.inapp.Inventory;
import com.quadara.yogrt.android.utils.inapp.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

public class GoogleUtil {

    private final String TAG = getClass().getSimpleName();
    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static GoogleUtil ourInstance = new GoogleUtil();

    public static GoogleUtil getInstance() {
        return ourInstance;
    }

    private GoogleUtil() {
    }


    /**
     * Returns true only on SUCCESS. Any other result returns false, after showing the platform's
     * error dialog when the user can resolve the error, or after logging otherwise.
     */
    public boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result,
                        9000).show();
            }else {
                Log.e(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    /**
     * Same availability test as checkPlayServices but with no dialog or log, so it works with any
     * Context.
     */
    public boolean isServiceAvailable(Context context){
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
           return false;
        }
        return true;
    }
    public void checkUnconsumePurchuse(final Context context , final String googlePublicKey, final YogrtSdk.IYogrtPayCallback callback){
        ArrayList<String> skuList = null;
        // The product list is a comma-separated string; for example "a,b" gives skus [a, b]. An
        // empty or null list leaves skus null.
        if(!TextUtils.isEmpty(YogrtSdk.getProductList())) {
            skuList = new ArrayList<>();
            for (String sku : YogrtSdk.getProductList().split(","))
                skuList.add(sku);
        }
        final ArrayList<String> skus=skuList;
        final IabHelper mHelper = new IabHelper(context, googlePublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.e("KOS",result.toString());
                // A failed setup reports failure with amount 0, type 0 and code -1. These are the
                // same values used when the inventory query fails.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    callback.onPayResult(false, null, null, 0, 0, -1);
                    return;
                }
                try {
                    if(mHelper==null){
                        callback.onPayResult(false, null, null, 0, 0, -1);
                        return;
                    }
                    // The true argument asks for product details as well as purchases, and the
                    // price lookup below reads those details.
                    mHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            Log.e("KOS", "Query inventory finished.");
                            // Is it a failure?
                            if (result.isFailure()) {
                                Log.e("tubing", "onQueryInventoryFinished: " );
                                callback.onPayResult(false, null, null, 0,0, -1);
                                return;
                            }
                            // Every owned product is reported, not only the first one
                            for(String skuid : skus){
                                Purchase purchase = inventory.getPurchase(skuid);
                                // Converts micros to a price: 1990000 micros becomes 1.99. The
                                // details are read for every product, whether owned or not.
                                double mMoneyAmount=inventory
                                        .getSkuDetails(skuid).getPriceAmountMicros()/1000000.0;
                                if(purchase!=null) {
                                    Log.e("KOS", "We have " + skuid + " Consuming it.");
                                    // An owned product is reported as a success with type
                                    // PAY_TYPE_GOOGLE and code 200; it is not consumed here.
                                    callback.onPayResult(true, purchase, null, mMoneyAmount,PayUtils.PAY_TYPE_GOOGLE, 200);
                                }
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Looks up a single product id and consumes the purchase if one is owned. Nothing is returned
     * or reported to a caller, and a failed setup ends the call silently.
     */
    public void consumePurchuse(final Context context , final  String googlePublicKey , final String googleProductId){
        final IabHelper mHelper = new IabHelper(context, googlePublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    return;
                }
                ArrayList<String>l=new ArrayList<>();
                l.add(googleProductId);
                try {
                    // Have we been disposed of in the meantime? If so, quit.
                    if(mHelper==null)return;
                    mHelper.queryInventoryAsync(true, l, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // Only IabAsyncInProgressException is caught here; it is raised when
                            // the helper is already busy with another async operation.
                            try {
                                if(inventory.getPurchase(googleProductId)!=null) {
                                    mHelper.consumeAsync(inventory.getPurchase(googleProductId), new IabHelper.OnConsumeFinishedListener() {
                                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                                            Log.e("KOS", "Consumption finished. Purchase: " + purchase + ", result: " + result);
                                            // The success or failure of the consumption is only
                                            // logged.
                                            if (result.isSuccess()) {
                                                Log.e("KOS", "Consumption successful. Provisioning.");
                                            }
                                            else {
                                                Log.e("KOS", "Error while consuming: " + result);

                                            }
                                        }
                                    });
                                }
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                Log.e("KOS", "Error consuming . Another async operation in progress.");
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
