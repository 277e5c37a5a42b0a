/*
 * Groups unrelated helpers: screen size in portrait orientation, device and API level checks,
 * toasts, coin number formatting, birthdate to age conversion, and a per-user list of purchases
 * kept as JSON in SharedPreferences. The purchase list is stored under the key googlePlayOrder in
 * a preferences file named google_play plus YogrtSdk.getUserId(), so each user ID has its own
 * list. setSPPurchase appends to the list, getSPPurchase reads it, and the removeSPPurchase
 * overloads filter it by order ID and rewrite the whole array. Each method decodes the stored
 * array again with Gson, so the JSON shape of Purchase must stay compatible with data already on
 * disk.
 */
package com.quadara.yogrt.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.inapp.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class Tools {
    /**
     * Created lazily without a lock. The removal methods synchronize on this instance, so they
     * only serialize callers that share it.
     */
    private static Tools mInstance;
    /**
     * Set on the first getDisplaySize call and never refreshed, so later calls ignore their
     * Context.
     */
    private static Point sDisplaySize = null;

    public static Tools getInstance() {
        if (mInstance == null) {
            mInstance = new Tools();
        }
        return mInstance;

    }

    /**
     * Returns the shorter side as x and the longer side as y whatever the rotation, e.g. metrics
     * of 2340x1080 give x=1080 and y=2340. Every caller gets the same cached Point, so changing
     * its fields changes the cached value.
     */
    public static Point getDisplaySize(final Context context) {
        if (sDisplaySize == null) {
            sDisplaySize = new Point();
            DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
            if (displaymetrics.widthPixels < displaymetrics.heightPixels) {
                sDisplaySize.x = displaymetrics.widthPixels;
                sDisplaySize.y = displaymetrics.heightPixels;
            } else {
                sDisplaySize.x = displaymetrics.heightPixels;
                sDisplaySize.y = displaymetrics.widthPixels;
            }
        }
        return sDisplaySize;
    }

    /**
     * True only for Samsung devices, matched without regard to case, running API 21 or 22.
     */
    public static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean isBetweenAndroidVersions(int min, int max) {

        return Build.VERSION.SDK_INT >= min
                && Build.VERSION.SDK_INT <= max;
    }

    public static void showToast(final Context ctx, final int resId) {
        Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(final Context ctx, final String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Parses the string as a double and formats it with thousands grouping and no decimals, e.g.
     * 1234567 gives 1,234,567. Fractions round half-even, so 2.5 gives 2 and 3.5 gives 4. The
     * separator follows the default locale, and null or non-numeric input throws from
     * Double.parseDouble.
     */
    public static String getDecimalCoins(String coins) {
        DecimalFormat df = new DecimalFormat("###,###");
        double balance = Double.parseDouble(coins);
        return df.format(balance);
    }

    /**
     * Returns the API level of the running device.
     */
    public static int getAndroidVersion() {
        int version = 0;
        try {
            version = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
        }
        return version;
    }

    /**
     * Same steps and return values as TimestampUtils.birthdateToAge: 0 for empty input, -1 when
     * parsing fails, and otherwise an age clamped to the resource limits. The pattern is fixed
     * here, however, and is not read from TimestampUtils.DATE_FORMAT.
     */
    public static int birthdateToAge(Context context,String birthDate) {
        int age;
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
        if (TextUtils.isEmpty(birthDate)) {
            age = 0;
        } else {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(sdf1.parse(birthDate));
                int y = cal.get(Calendar.YEAR);
                int m = cal.get(Calendar.MONTH);
                int d = cal.get(Calendar.DAY_OF_MONTH);
                cal = Calendar.getInstance();
                age = cal.get(Calendar.YEAR) - y - 1;
                if (m < cal.get(Calendar.MONTH)
                        || (cal.get(Calendar.MONTH) == m && d <= cal
                        .get(Calendar.DAY_OF_MONTH))) {
                    age++;
                }
                if (age < context.getResources().getInteger(R.integer.age_min_limit)) {
                    age = context.getResources().getInteger(R.integer.age_min_limit);
                }
                if (age > context.getResources().getInteger(R.integer.age_max_limit)) {
                    age = context.getResources().getInteger(R.integer.age_max_limit);
                }
            } catch (ParseException e) {
                age = -1;
            }
        }
        return age;
    }

    //SP - Purchase
    public static void setSPPurchase(Context context, Purchase purchase) {
        if (purchase == null || TextUtils.isEmpty(purchase.getOrderId()) || context == null) {
            return;
        }
        // The existing array is loaded first so that earlier purchases are kept. Parsing expects
        // the stored value to be a JSON array.
        ArrayList<Purchase> purchaseList = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("google_play" + YogrtSdk.getUserId(), Context.MODE_PRIVATE);
        String sPurchase = sp.getString("googlePlayOrder", null);
        if (sPurchase != null) {
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(sPurchase).getAsJsonArray();
            for (JsonElement elem : array) {
                Purchase storedPurchase = gson.fromJson(elem, Purchase.class);
                purchaseList.add(storedPurchase);
            }
        }
        purchaseList.add(purchase);
        Log.e("paylog", "setSPPurchase: succes");
        Gson gson = new Gson();
        String googlePlayOrder = gson.toJson(purchaseList);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("googlePlayOrder", googlePlayOrder);
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background, so a getSPPurchase call straight after this one sees the new entry.
        editor.apply();
    }

    /**
     * Returns null for a null Context and an empty list when nothing is stored. Entries come back
     * in the order they were appended.
     */
    public static List<Purchase> getSPPurchase(Context context) {
        if (context == null) {
            return null;
        }
        List<Purchase> purchases = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("google_play" + YogrtSdk.getUserId(), Context.MODE_PRIVATE);
        String sPurchase = sp.getString("googlePlayOrder", null);

        if (sPurchase != null) {
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(sPurchase).getAsJsonArray();
            for (JsonElement elem : array) {
                Purchase purchase = gson.fromJson(elem, Purchase.class);
                purchases.add(purchase);
                Log.e("paylog", "getSPPurchase: add success");
            }
        }
        return purchases;
    }

    /**
     * Holds the instance lock for the whole read, filter and write cycle, so two removals through
     * this instance cannot each rewrite the list from an outdated copy. Every entry whose order ID
     * equals the purchase's order ID is dropped, including duplicates. Stored entries without an
     * order ID are kept, and the list is written back even when nothing matched.
     */
    public void removeSPPurchase(Context context, Purchase purchase) {
        if (purchase == null || context == null) {
            return;
        }
        synchronized (this) {
            List<Purchase> purchases = new ArrayList<>();
            SharedPreferences sp = context.getSharedPreferences("google_play" + YogrtSdk.getUserId(), Context.MODE_PRIVATE);
            String sPurchase = sp.getString("googlePlayOrder", null);
            if (sPurchase != null) {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(sPurchase).getAsJsonArray();
                for (JsonElement elem : array) {
                    Purchase purchaseT = gson.fromJson(elem, Purchase.class);
                    purchases.add(purchaseT);
                }
            }
            Iterator<Purchase> it = purchases.iterator();
            while (it.hasNext()) {
                Purchase p = it.next();
                // If the argument's order ID is null, nothing matches, because the stored order ID
                // must be non-null before equals is called.
                if (p != null && p.getOrderId() != null && p.getOrderId().equals(purchase.getOrderId())) {
                    it.remove();
                    Log.e("paylog", "removePurchase: success remove" + p.getOrderId());

                }
            }
            Log.e("paylog", "removeSPPurchase: " + purchases.size());
            Gson gson = new Gson();
            String googlePlayOrder = gson.toJson(purchases);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("googlePlayOrder", googlePlayOrder);
            editor.apply();
        }
    }


    /**
     * Behaves like the Purchase overload, including the lock and the write-back, but compares each
     * stored order ID with the given string.
     */
    public void removeSPPurchase(Context context, String orderId) {
        if (orderId == null || context == null) {
            return;
        }
        synchronized (this) {
            List<Purchase> purchases = new ArrayList<>();
            SharedPreferences sp = context.getSharedPreferences("google_play" + YogrtSdk.getUserId(), Context.MODE_PRIVATE);
            String sPurchase = sp.getString("googlePlayOrder", null);
            if (sPurchase != null) {
                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                JsonArray array = parser.parse(sPurchase).getAsJsonArray();
                for (JsonElement elem : array) {
                    Purchase purchaseT = gson.fromJson(elem, Purchase.class);
                    purchases.add(purchaseT);
                }
            }
            Iterator<Purchase> it = purchases.iterator();
            while (it.hasNext()) {
                Purchase p = it.next();
                if (p != null && p.getOrderId() != null && p.getOrderId().equals(orderId)) {
                    it.remove();
                    Log.e("paylog", "removePurchase: success remove" + p.getOrderId());

                }
            }
            Log.e("paylog", "removeSPPurchase: " + purchases.size());
            Gson gson = new Gson();
            String googlePlayOrder = gson.toJson(purchases);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("googlePlayOrder", googlePlayOrder);
            editor.apply();
        }
    }

    /**
     * Callback with two outcomes: success receives a Bitmap and failed receives no arguments.
     */
    public interface ImageCallBack {
        void success(Bitmap bitmap);

        void failed();
    }
}
