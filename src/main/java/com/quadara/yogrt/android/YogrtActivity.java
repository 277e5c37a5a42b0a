/*
 * Hosts the SDK's screens and its Google Play in-app billing. On first creation, onCreate picks a
 * starting fragment from the intent action, and it reads the billing extras each time. If a public
 * key is given and Play services are available, it starts an IabHelper. Once setup succeeds, the
 * actions CheckGoogleSkuList, payGoogle and pay query the inventory. Without a product id, the
 * query reports a price for each SKU in the SDK product list through
 * YogrtSdk.responseSkuCheckCallback. With a product id, it consumes any owned purchase of that
 * product and, for payGoogle with an active SDK, starts the purchase whose outcome goes to
 * YogrtSdk.resultPay. Activity results go first to the helper and then to HomeFragment, and the
 * helper is disposed in onDestroy.
 */
package com.quadara.yogrt.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.quadara.yogrt.android.fragment.FragmentSwitcher;
import com.quadara.yogrt.android.fragment.HomeFragment;
import com.quadara.yogrt.android.fragment.MoreFragment;
import com.quadara.yogrt.android.fragment.RechargeFragment;
import com.quadara.yogrt.android.fragment.UserInfoFragment;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.AnalyticsUtils;
import com.quadara.yogrt.android.utils.GoogleUtil;
import com.quadara.yogrt.android.utils.PayUtils;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.utils.inapp.IabHelper;
import com.quadara.yogrt.android.utils.inapp.IabResult;
import com.quadara.yogrt.android.utils.inapp.Inventory;
import com.quadara.yogrt.android.utils.inapp.Purchase;
import com.dataeye.DCVirtualCurrency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YogrtActivity extends FragmentActivity implements HomeFragment.OnHomeFragmentListener{

    // request code for the purchase flow
    public static final int RC_REQUEST = 1000;
    /**
     * Toggled by showLoading and stopLoading; hidden during onCreate.
     */
    ProgressBar mProgressBar;
    ImageButton mCloseBtn;
        /**
         * Taken from the "googleProductId" extra. When it is null, the inventory query takes the
         * price-list branch; otherwise it takes the consume-and-purchase branch.
         */
        private String mGoogleProductId;

    /**
     * Starts as "IDR" and is overwritten with the currency code from the queried SKU details.
     */
    private String currency="IDR";//货币类型
    public static final String PAYLOAD = "yogrtpayload";
    /**
     * The "coins" extra; on a successful purchase it is passed to resultPay and to both analytics
     * calls.
     */
    private double mCoins;
    /**
     * Replaced in onCreate by the "currencyType" extra, which is null when that extra is absent.
     */
    private String mCurrecyType="IDR";

    /**
     * Built from the comma-separated SDK product list and passed to the inventory query as extra
     * SKU ids; null when the list is empty.
     */
    public ArrayList<String> skuList;
    /**
     * Filled only in the price-list branch, with amounts in major currency units cut to two
     * decimals.
     */
    private HashMap<String,Double> mSkuPrices;//sku与对应金额
    private String mGooglePlayLoad;
    private String mGooglePublicKey;
    /**
     * Created only when a public key is given and Play services are available; set back to null in
     * onDestroy.
     */
    public IabHelper mHelper;
    /**
     * Price of the requested product in major units, e.g. 15,000,000,000 micros gives 15000.0.
     */
    private double mMoneyAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws before any layout is set, so nothing is shown when the SDK has not been
        // initialised.
        if(!YogrtSdk.isInit()){throw new UnsupportedOperationException("Yogrt sdk has not init yet !");}
        setContentView(R.layout.activity_yogrt);
        // Fragments are placed only on first creation; after recreation the restored fragments are
        // kept.
        if(savedInstanceState == null){
            checkIntent(getIntent().getAction());
        }

        mProgressBar = (ProgressBar)findViewById(R.id.loading);
        mCloseBtn = (ImageButton) findViewById(R.id.btn_close);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        stopLoading();
        View pager = findViewById(R.id.pager_container);
        // The pager is 7/8 of the screen width wide and as tall as the screen is wide, e.g. 945 x
        // 1080 px on a 1080 px wide screen.
        pager.getLayoutParams().width = Tools.getDisplaySize(this).x*7/8;
        pager.getLayoutParams().height = Tools.getDisplaySize(this).x;

        if(getIntent()!=null) {
            mGooglePublicKey = getIntent().getStringExtra("googlePublicKey");
            mGoogleProductId = getIntent().getStringExtra("googleProductId");
            mGooglePlayLoad = getIntent().getStringExtra("googlePlayLoad");
            // Defaults to 0 when the extra is missing; the long literal widens to a double.
            mCoins = getIntent().getDoubleExtra("coins", 0l);
            mCurrecyType = getIntent().getStringExtra("currencyType");
        }
        Log.e("KOS", "mGooglePublicKey=" + mGooglePublicKey);
        Log.e("KOS", "mGoogleProductId=" + mGoogleProductId);
        if (!TextUtils.isEmpty(YogrtSdk.getProductList())) {
            skuList=new ArrayList<>();
            // No trimming is done, so "a, b" yields the ids "a" and " b".
            String[] skuStrings=YogrtSdk.getProductList().split(",");
            for (String sku : skuStrings) {
                skuList.add(sku);
            }
        }else {
            skuList = null;
        }
        // Without a key or Play services there is no helper, so none of the query or purchase
        // callbacks below run.
        if (!TextUtils.isEmpty(mGooglePublicKey) && GoogleUtil.getInstance().isServiceAvailable(this)) {
            mHelper = new IabHelper(this, mGooglePublicKey);
            mHelper.enableDebugLogging(true);
             // Setup is asynchronous; everything inside the listener runs after onCreate has
             // returned.
             mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.e("KOS", result.toString());
                    // A failed setup reports "query failed" with no prices and closes the
                    // activity, whatever the action.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        YogrtSdk.responseSkuCheckCallback("query failed", null);
                        finish();
                        return;
                    }
                    // Any other action stops here, after setup, without querying.
                    if ("CheckGoogleSkuList".equals(getIntent().getAction())||"payGoogle".equals(getIntent().getAction())||"pay".equals(getIntent().getAction())) {
                        try {
                            // The helper is null if onDestroy ran before setup finished.
                            if (mHelper == null) {
                                YogrtSdk.responseSkuCheckCallback("query failed", null);
                                finish();
                                return;
                            }
                            // true asks for SKU details as well as purchases; skuList adds item
                            // ids to the query, and no subscription ids are given.
                            mHelper.queryInventoryAsync(true, skuList, null, new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
                                    Log.e("KOS", "Query inventory finished.");
                                    if (iabResult.isFailure()) {
                                        Log.i("QueryInventoryFinished", "Failed to query inventory: " + iabResult);
                                        YogrtSdk.responseSkuCheckCallback("query failed", null);
                                        finish();
                                        return;
                                    } else if (skuList != null &&mGoogleProductId ==null) {
                                        mSkuPrices =new HashMap<String,Double>();
                                        // Both the currency code and the symbol are taken from the
                                        // first SKU in the list only.
                                        currency = inventory.getSkuDetails(skuList.get(0)).getPriceCurrencyCode();
                                        //去掉数字和小数点，只留下货币符号，如 $, Rp
                                        String currencySymbol =inventory.getSkuDetails(skuList.get(0)).getPrice().replaceAll("\\.","").replaceAll("\\d+", "");
                                        double price = 0d;
                                        for (String skuid : skuList) {
                                            // The long division by 10000 drops everything below a
                                            // hundredth before dividing by 100.0: 1,234,567 micros
                                            // becomes 123 and then 1.23.
                                            price=inventory.getSkuDetails(skuid).getPriceAmountMicros() / 10000 / 100.0;
                                            mSkuPrices.put(skuid, price);
                                        }

                                        YogrtSdk.responseSkuCheckCallback(currencySymbol, mSkuPrices);
                                        // With a token the activity closes after reporting;
                                        // otherwise it stays on the fragment that checkIntent
                                        // placed.
                                        if (YogrtSdk.getToken() != null) {
                                            finish();
                                        }
                                    }else if(mGoogleProductId!=null){
                                        Log.e("KOS", "pid: " + mGoogleProductId);
                                        // When the product has no details, currency and
                                        // mMoneyAmount keep their earlier values, and the purchase
                                        // steps below still run.
                                        if(inventory.getSkuDetails(mGoogleProductId)!=null) {
                                            Log.e("kos", "onQueryInventoryFinished: ==" + inventory.getSkuDetails(mGoogleProductId).toString());
                                            currency = inventory.getSkuDetails(mGoogleProductId).getPriceCurrencyCode();
                                            mMoneyAmount=inventory.getSkuDetails(mGoogleProductId).getPriceAmountMicros()/1000000.00;
                                            Log.e("KOS", "onQueryInventoryFinished:mMoneyAmount" +((double)inventory.getSkuDetails(mGoogleProductId).getPriceAmountMicros()));
                                            Log.e("KOS", "onQueryInventoryFinished:currency " +currency);
                                        }else {
                                            Log.i("KOS", "get sku null");
                                        }
                                        // Google Play does not sell a managed item again while an
                                        // unconsumed purchase of it is owned, so that purchase is
                                        // consumed first.
                                        Purchase ownedPurchase = inventory.getPurchase(mGoogleProductId);
                                        if (ownedPurchase != null) {
                                            Log.e("KOS", "We have " + mGoogleProductId + " Consuming it.");
                                            try {
                                                mHelper.consumeAsync(inventory.getPurchase(mGoogleProductId), new IabHelper.OnConsumeFinishedListener() {
                                                    @Override
                                                    public void onConsumeFinished(Purchase purchase, IabResult iabResult) {
                                                        Log.e("KOS", "Consumption finished. Purchase: " + purchase + ", result: " + iabResult);
                                                        if (iabResult.isSuccess()) {
                                                            Log.i("KOS", "Consumption successful. Provisioning.");
                                                            // The consumed purchase is stored through Tools
                                                            // before any new purchase begins.
                                                            Tools.setSPPurchase(YogrtActivity.this, purchase);
                                                            // A new purchase starts only for payGoogle with an
                                                            // active SDK. For "pay", consuming is all that
                                                            // happens here; getAction is non-null because it
                                                            // matched above.
                                                            if(getIntent().getAction().contentEquals("payGoogle")&& YogrtSdk.isActive()){
                                                                payGoogle();
                                                            }
                                                        } else {
                                                            Log.i("consumeAsyncFailed", "Error while consuming: " + iabResult);
                                                            // Only the payGoogle action closes the activity on a
                                                            // failed consume.
                                                            if(getIntent().getAction().contentEquals("payGoogle")){
                                                                finish();
                                                            }
                                                        }
                                                    }
                                                });
                                            } catch (IabHelper.IabAsyncInProgressException e) {
                                                // The consume is skipped because the helper allows
                                                // one async operation at a time.
                                                Log.i("consumeAsyncFailed", "Error consuming " + mGoogleProductId + ". Another async operation in progress.");
                                                if(getIntent().getAction().contentEquals("payGoogle")){
                                                    finish();
                                                }
                                                return;
                                            }
                                        }else {
                                            // No owned purchase exists, so the purchase can start
                                            // at once.
                                            if(getIntent().getAction().contentEquals("payGoogle")&& YogrtSdk.isActive()){
                                                payGoogle();
                                            }
                                        }
                                    }
                                }
                            });
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            // A query that cannot start is only logged; the activity stays open
                            // and no callback is reported.
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks Play services again, then runs the Google purchase for mGoogleProductId with
     * mGooglePlayLoad. Both outcomes report through YogrtSdk.resultPay with the "key" extra and
     * then close the activity.
     */
    private void payGoogle() {
        Log.i("KOS", "price: " + mCoins);
        if (GoogleUtil.getInstance().isServiceAvailable(this)) {
            PayUtils.payByGoogle(this, mGoogleProductId, mGooglePlayLoad, new PayUtils.CallBackCode() {
                @Override
                public void success(String price, Purchase purchase) {
                    Log.i("dai", "pay GOOGLE success");
                    YogrtSdk.resultPay(getIntent().getStringExtra("key"), purchase, mGooglePlayLoad, mCoins, PayUtils.PAY_TYPE_GOOGLE, true, 0);
                    Log.i("KOS", "price: " + mCoins+"==mCurrecyType: "+mCurrecyType);
                    // The order id is sent as null when no Purchase object was returned.
                    DCVirtualCurrency.paymentSuccess(purchase!=null?purchase.getOrderId():null, mGoogleProductId, mCoins, mCurrecyType, "payGoogle");
                    AnalyticsUtils.adjustPurchaseEvent(purchase!=null?purchase.getOrderId():null,mCurrecyType,mCoins);
                    finish();
                }

                @Override
                public void failure(int errorCode) {
                    Log.i("dai", "pay GOOGLE failed");
                    // A failure reports no purchase or payload, 0.0 coins and the error code.
                    YogrtSdk.resultPay(getIntent().getStringExtra("key"), null, null, 0.0, PayUtils.PAY_TYPE_GOOGLE, false, errorCode);
                    finish();
                }
            });
        } else {
            // Without Play services the activity closes after a toast, and resultPay is never
            // called.
            Tools.showToast(this, R.string.google_play_service_notavailable);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The last fragment in the manager's list is treated as the top one.
        List<Fragment> fragments =  getSupportFragmentManager().getFragments();
        if(fragments!=null&&fragments.size()>0){
            if(fragments.get(fragments.size()-1) instanceof RechargeFragment){
                // When a RechargeFragment on top returns false, the back press is consumed and the
                // activity does not handle it.
                if(!((RechargeFragment)fragments.get(fragments.size()-1)).onBackPressed()){
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are handed to a RechargeFragment, if one is present, before the
        // default handling.
        RechargeFragment fragment = FragmentSwitcher.getFragment(this, RechargeFragment.class);
        if(fragment != null){
            fragment.onPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.e("KOS", "onActivityResult handled by IABUtil.");
            return;
        }else {
            HomeFragment fragment = FragmentSwitcher.getFragment(this,HomeFragment.class);
            if(fragment!=null){
                fragment.onActivityResult(requestCode,resultCode,data);
            }
        }
    }

    /**
     * Chooses the first screen. "more" opens MoreFragment. With an active SDK, the extras are
     * copied into a bundle and the action picks the RechargeFragment, no fragment, or
     * UserInfoFragment. Otherwise HomeFragment receives the action and, for "pay", the same
     * extras.
     */
    private void checkIntent(String action){
        if("more".equals(action)){
            MoreFragment moreFragment = new MoreFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, moreFragment).commit();
        } else{
            Bundle bundle = null;
            if(YogrtSdk.isActive()){
                bundle = new Bundle();
                bundle.putString("uid", YogrtSdk.getToken().getUid());
                bundle.putString("game_name", getIntent().getStringExtra("gameName"));
                // Extras missing from the intent fall back to 0, 0 or true, as given in these
                // calls.
                bundle.putDouble("coins", getIntent().getDoubleExtra("coins" ,0l));
                bundle.putString("key", getIntent().getStringExtra("key"));

                bundle.putString("googlePublicKey",getIntent().getStringExtra("googlePublicKey"));
                bundle.putString("googleProductId",getIntent().getStringExtra("googleProductId"));
                bundle.putInt("smsProductId",getIntent().getIntExtra("smsProductId",0));
                bundle.putString("productName",getIntent().getStringExtra("productName"));
                bundle.putString("currencyType", getIntent().getStringExtra("currencyType"));
                bundle.putString("googlePlayLoad", getIntent().getStringExtra("googlePlayLoad"));
                bundle.putString("smsPlayLoad", getIntent().getStringExtra("smsPlayLoad"));
                bundle.putBoolean("lowLevel", getIntent().getBooleanExtra("lowLevel", true));

                //如果是支付，直接弹出支付方式选择页面
                if ("pay".equals(action)) {
                    FragmentSwitcher.replaceFragment(this, RechargeFragment.class, bundle);
                }else if("recharge".equals(action)){

                }else if ("CheckGoogleSkuList".equals(action)&&YogrtSdk.getToken() !=null) {
                    // No fragment is placed; hiding the pager leaves the billing work in onCreate
                    // as the only flow.
                    findViewById(R.id.pager_container).setVisibility(View.GONE);
                }else if("payGoogle".equals(action)) {
                    findViewById(R.id.pager_container).setVisibility(View.GONE);
                }else {
                    // Also reached for CheckGoogleSkuList without a token and for an empty or null
                    // action.
                    FragmentSwitcher.replaceFragment(this, UserInfoFragment.class, bundle);
                }
            }else{
                // An empty action leaves the bundle null, so HomeFragment gets no arguments.
                if(!TextUtils.isEmpty(action)){
                    bundle = new Bundle();
                    bundle.putString("action",action);
                    if ("pay".equals(action)) {
                        bundle.putString("game_name", getIntent().getStringExtra("gameName"));
                        bundle.putDouble("coins", getIntent().getDoubleExtra("coins", 0l));
                        bundle.putString("key", getIntent().getStringExtra("key"));
                        bundle.putString("googlePublicKey", getIntent().getStringExtra("googlePublicKey"));
                        bundle.putString("googleProductId", getIntent().getStringExtra("googleProductId"));
                        bundle.putInt("smsProductId", getIntent().getIntExtra("smsProductId", 0));
                        bundle.putString("productName", getIntent().getStringExtra("productName"));
                        bundle.putString("currencyType", getIntent().getStringExtra("currencyType"));
                        bundle.putString("googlePlayLoad", getIntent().getStringExtra("googlePlayLoad"));
                        bundle.putString("smsPlayLoad", getIntent().getStringExtra("smsPlayLoad"));
                        bundle.putBoolean("lowLevel", getIntent().getBooleanExtra("lowLevel", true));
                    }
                }
                FragmentSwitcher.replaceFragment(this, HomeFragment.class,bundle);
            }
        }
    }

    public void showLoading(){
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void stopLoading(){
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStartHomeScreen() {
        // The close button is hidden while the home screen shows and is restored when it stops.
        mCloseBtn.setVisibility( View.GONE);
    }

    @Override
    public void onStopHomeScreen() {
        mCloseBtn.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            try {
                // Both exceptions dispose can throw are only logged, so the reference is still
                // cleared below.
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
        // Clearing the helper lets a setup callback that arrives later see it as gone and close
        // the activity.
        mHelper = null;
    }
}
