/*
 * Keeps the SDK's state in static fields: the application context, the signed-in user, the game's
 * settings and the callbacks of the screens it opens. init must run first, because the preference
 * reads and writes here go through mApplicationContext. Each screen method stores its callback,
 * then starts YogrtActivity with an action string and extras. The activity reports back through
 * resultLogin, resultPay or responseSkuCheckCallback, which look the stored callback up. setToken
 * saves, clears and announces the session to the registered listeners.
 */
package com.quadara.yogrt.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.dataeye.DCAccount;
import com.google.gson.Gson;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.utils.ConstantYogrt;
import com.quadara.yogrt.android.utils.inapp.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The entry that a game calls: init once, then one method per screen. Each method opens
 * YogrtActivity with its action, and the results come back through the callback given to it.
 */
public class YogrtSdk {
    /**
     * Set by init to the application context rather than the caller's activity, so this static
     * field does not hold on to a screen.
     */
    public static Context mApplicationContext;
    private static final String PREF_KEY_COUNTY_CODE = "county_code";
    /**
     * Becomes true in init and is never set back in this class.
     */
    private static boolean mInit = false;
    private static AccessToken mToken;
    /**
     * An ArrayList, so a listener registered twice is called twice, and unregistering it once
     * removes only one of the two.
     */
    private static List<IYogrtAccessTokenChangeCallback> mTokenListeners = new ArrayList<>();
    /**
     * A single slot: a later login or userCenter call replaces the earlier callback, and only the
     * latest one hears resultLogin.
     */
    private static IYogrtLoginCallback mLoginCallback;
    /**
     * Keyed by the random UUID of each pay call, so two pay screens opened in turn keep separate
     * callbacks.
     */
    private static HashMap<String, IYogrtPayCallback> mPayCallbacks = new HashMap<>();
    private static IYogrtSkuCallback mSkuCallback;

    private static String mProductList;
    private static String mCurrencyName;
    private static double mExchangeRateIdr;
    private static double mExchangeRateThb;
    private static double mExchangeRateVnd;
    private static String mAdjustPayEvent;

    public interface IYogrtLoginCallback {
        void onLogin(AccessToken token);
    }

    public interface IYogrtPayCallback {
        void onPayResult(boolean success, Purchase purchase, String orderId, double amount, int payType, int code);
    }

    public interface IYogrtSkuCallback {
        void onSkuResult(String currencySymbol, HashMap<String, Double> prices);
    }

    public interface IYogrtAccessTokenChangeCallback {
        void change(AccessToken accessToken);
    }

    public interface ADCallback {
        void onADFinish();
    }

    /**
     * Keeps the SDK key that ServerManager signs with and restores the token saved by the last
     * session; YogrtActivity refuses to open before this.
     */
    public static void init(Context context, String sdkKey) {
        // Must come first: SharedPref, BaseRequest and every later preference access in this class
        // use this context.
        mApplicationContext = context.getApplicationContext();
        SharedPref.write("yogrt_key", sdkKey, mApplicationContext);
        BaseRequest.init(mApplicationContext);
        String json = SharedPref.read(ConstantYogrt.PREF_KEY_TOKEN, mApplicationContext);
        // A missing or empty saved token means no session, so isActive is false until setToken is
        // given a token.
        mToken = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, AccessToken.class);
        mInit = true;
    }

    public static boolean isInit() {
        return mInit;
    }

    public static boolean isActive() {
        return mToken != null;
    }

    public static AccessToken getToken() {
        return mToken;
    }

    /**
     * Saves the token and its uid, or removes both for null, then tells the token listeners.
     */
    public static void setToken(AccessToken token) {
        mToken = token;
        if (token == null) {
            // Both keys are removed together, so a saved uid never outlives its token.
            SharedPref.remove(ConstantYogrt.PREF_KEY_TOKEN, mApplicationContext);
            SharedPref.remove(ConstantYogrt.PREF_KEY_UID, mApplicationContext);
        } else {
            SharedPref.write(ConstantYogrt.PREF_KEY_TOKEN, new Gson().toJson(token), mApplicationContext);
            SharedPref.write(ConstantYogrt.PREF_KEY_UID, token.getUid(), mApplicationContext);
        }
        // Iterates over a copy, so a listener that registers or unregisters during change does not
        // disturb the loop.
        for (IYogrtAccessTokenChangeCallback listener : new ArrayList<>(mTokenListeners)) {
            listener.change(token);
        }
    }

    public static String getUserId() {
        // Null when no one is signed in, which also reaches DCAccount.login through
        // setDCAccountLogin.
        return mToken == null ? null : mToken.getUid();
    }

    public static void registTokenListener(IYogrtAccessTokenChangeCallback callback) {
        mTokenListeners.add(callback);
    }

    public static void unregistTokenListener(IYogrtAccessTokenChangeCallback callback) {
        mTokenListeners.remove(callback);
    }

    /**
     * The game's Google Play SKUs, comma-separated.
     */
    public static void setProductList(String productList) {
        mProductList = productList;
    }

    public static String getProductList() {
        return mProductList;
    }

    public static void setCurrencyName(String currencyName) {
        mCurrencyName = currencyName;
    }

    public static String getCurrencyName() {
        return mCurrencyName;
    }

    /**
     * Gold per unit of each currency; 0 leaves the SMS gold to the fixed tables.
     */
    public static void setExchangeRate(double idr, double thb, double vnd) {
        mExchangeRateIdr = idr;
        mExchangeRateThb = thb;
        mExchangeRateVnd = vnd;
    }

    public static double getExchangeRate_idr() {
        return mExchangeRateIdr;
    }

    public static double getExchangeRate_thb() {
        return mExchangeRateThb;
    }

    public static double getExchangeRate_vnd() {
        return mExchangeRateVnd;
    }

    public static void setAdjustPayEvent(String adjustPayEvent) {
        mAdjustPayEvent = adjustPayEvent;
    }

    public static String getAdjustPayEvent() {
        return mAdjustPayEvent;
    }

    /**
     * The last country code that the SMS vendor reported; before the first, the SIM's country.
     */
    public static int getCountyCode() {
        // A stored code wins over the SIM; it is written only by updateCountyCode below, as
        // decimal text that parseInt reads back.
        String code = SharedPref.read(PREF_KEY_COUNTY_CODE, mApplicationContext);
        if (!TextUtils.isEmpty(code)) {
            return Integer.parseInt(code);
        }
        TelephonyManager tm = (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        // The SIM's ISO country maps to a dialling code, e.g. "TH" matches "th" ignoring case and
        // gives 66.
        if ("id".equalsIgnoreCase(iso)) {
            return 62;
        } else if ("th".equalsIgnoreCase(iso)) {
            return 66;
        } else if ("vn".equalsIgnoreCase(iso)) {
            return 84;
        } else if ("cn".equalsIgnoreCase(iso)) {
            return 86;
        }
        // 0 stands for "unknown", both when the SIM's country is none of the four and when there
        // is no TelephonyManager; LoginFragment leaves the field empty for it.
        return 0;
    }

    public static void updateCountyCode(int countyCode) {
        SharedPref.write(PREF_KEY_COUNTY_CODE, String.valueOf(countyCode), mApplicationContext);
    }

    /**
     * The sign-in screen, or the user centre when a user is signed in.
     */
    public static void login(Activity activity, IYogrtLoginCallback callback) {
        mLoginCallback = callback;
        // No action is set; YogrtActivity chooses between the sign-in screen and the user centre
        // itself.
        activity.startActivity(new Intent(activity, YogrtActivity.class));
    }

    public static void userCenter(Activity activity, String gameName, IYogrtLoginCallback callback) {
        mLoginCallback = callback;
        Intent intent = new Intent(activity, YogrtActivity.class);
        // The action strings are the ones YogrtActivity switches on, so renaming one here breaks
        // the routing.
        intent.setAction("user_info");
        intent.putExtra("gameName", gameName);
        activity.startActivity(intent);
    }

    /**
     * The pay screen; lowLevel players are offered Google Play only.
     */
    public static void pay(Activity activity, String gameName, String productName, double coins, String currencyType,
                           int smsProductId, String smsPlayLoad, String googlePublicKey, String googleProductId,
                           String googlePlayLoad, boolean lowLevel, IYogrtPayCallback callback) {
        // The extras shared with payGoogle come from payIntent, which also registers the callback
        // under a new key.
        Intent intent = payIntent(activity, "pay", googlePublicKey, googleProductId, googlePlayLoad, coins,
                currencyType, callback);
        intent.putExtra("gameName", gameName);
        intent.putExtra("productName", productName);
        intent.putExtra("smsProductId", smsProductId);
        intent.putExtra("smsPlayLoad", smsPlayLoad);
        intent.putExtra("lowLevel", lowLevel);
        activity.startActivity(intent);
    }

    public static void payGoogle(Activity activity, String googlePublicKey, String googleProductId, String googlePlayLoad,
                                 double coins, String currencyType, IYogrtPayCallback callback) {
        activity.startActivity(payIntent(activity, "payGoogle", googlePublicKey, googleProductId, googlePlayLoad, coins,
                currencyType, callback));
    }

    private static Intent payIntent(Activity activity, String action, String googlePublicKey, String googleProductId,
                                    String googlePlayLoad, double coins, String currencyType,
                                    IYogrtPayCallback callback) {
        // A fresh UUID per call; the key travels in the intent and comes back through resultPay to
        // find this callback.
        String key = UUID.randomUUID().toString();
        setPayCallback(key, callback);
        Intent intent = new Intent(activity, YogrtActivity.class);
        intent.setAction(action);
        intent.putExtra("key", key);
        intent.putExtra("googlePublicKey", googlePublicKey);
        intent.putExtra("googleProductId", googleProductId);
        intent.putExtra("googlePlayLoad", googlePlayLoad);
        intent.putExtra("coins", coins);
        intent.putExtra("currencyType", currencyType);
        return intent;
    }

    /**
     * The prices of the SKUs set by setProductList, with their currency symbol.
     */
    public static void checkGoogleSkuList(Activity activity, String googlePublicKey, IYogrtSkuCallback callback) {
        mSkuCallback = callback;
        Intent intent = new Intent(activity, YogrtActivity.class);
        intent.setAction("CheckGoogleSkuList");
        intent.putExtra("googlePublicKey", googlePublicKey);
        activity.startActivity(intent);
    }

    public static void moreGames(Activity activity) {
        Intent intent = new Intent(activity, YogrtActivity.class);
        intent.setAction("more");
        activity.startActivity(intent);
    }

    /**
     * The callback that resultPay reaches for this key, as the game passes it to the pay utils
     * (ATMPayUtils, SmsPayUtils, MogPlayUtils).
     */
    public static void setPayCallback(String key, IYogrtPayCallback callback) {
        mPayCallbacks.put(key, callback);
    }

    public static void resultLogin() {
        if (mLoginCallback != null) {
            mLoginCallback.onLogin(mToken);
        }
    }

    public static void resultPay(String key, Purchase purchase, String orderId, double amount, int payType,
                                 boolean success, int code) {
        // An unknown key, or one whose callback was null, makes the result go nowhere.
        IYogrtPayCallback callback = mPayCallbacks.get(key);
        if (callback != null) {
            callback.onPayResult(success, purchase, orderId, amount, payType, code);
        }
    }

    public static void responseSkuCheckCallback(String currencySymbol, HashMap<String, Double> prices) {
        if (mSkuCallback != null) {
            mSkuCallback.onSkuResult(currencySymbol, prices);
        }
    }

    public static void setDCAccountLogin() {
        // Reports the current uid, so call it after a token is set.
        DCAccount.login(getUserId());
    }

    public static void requestLogOut(Activity activity) {
        // Going through setToken clears the saved token and uid and tells every token listener
        // about the null.
        setToken(null);
    }

    /**
     * Disabled so that a second tap cannot stack a second sign-in screen; enabled again once the
     * sign-in screen's transaction has run, so the button works when the player comes back.
     */
    public static void requestUpGrade(final View view) {
        // The view is enabled again on the next pass of its message queue.
        view.setEnabled(false);
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        });
    }
}
