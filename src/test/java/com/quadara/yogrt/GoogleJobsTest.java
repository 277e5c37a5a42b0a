/*
 * Tests the Google billing paths of YogrtSdk with IabHelper supplying the products and purchases:
 * SKU price lookup, paying through Google, listing unconsumed purchases, and purchases saved per
 * user through Tools. setUp installs a Google services package and registers two SKUs whose micro
 * prices divide by a million to the reported prices; these settings are static, so tearDown resets
 * them for the next test. The shared callback flattens each pay result into a list of success,
 * purchase order id, order id, amount, type and code, so a whole result compares with one
 * assertEquals.
 */
package com.quadara.yogrt;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtActivity;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.GoogleUtil;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.utils.inapp.IabHelper;
import com.quadara.yogrt.android.utils.inapp.Purchase;
import com.quadara.yogrt.android.utils.inapp.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Google SKU prices, direct Google pay, stored Google purchases. */
@RunWith(RobolectricTestRunner.class)
public class GoogleJobsTest {
    private Activity host;
    /**
     * Every callback result in arrival order; cleared between the phases of a test.
     */
    private List<Object> results = new ArrayList<>();
    /**
     * The purchase is null when a pay fails, so only its order id is kept, or null.
     */
    private final YogrtSdk.IYogrtPayCallback callback = (success, purchase, orderId, amount, type, code) ->
            results.add(Arrays.asList(success, purchase == null ? null : purchase.getOrderId(), orderId, amount, type, code));

    @Before
    public void setUp() throws Exception {
        host = TestSupport.initGame();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Puts the Google services package into Robolectric's package manager before any Google
        // call is made.
        shadowOf(host.getPackageManager()).installPackage(gms);
        // The SDK's product list and IabHelper's SKUs name the same two products.
        YogrtSdk.setProductList("gems_100,gems_500");
        IabHelper.setProducts(new SkuDetails("gems_100", "Rp15.000", 15000000000L, "IDR"),
                new SkuDetails("gems_500", "Rp75.000", 75000000000L, "IDR"));
    }

    @After
    public void tearDown() {
        IabHelper.setPay(false);
        IabHelper.setProducts();
        YogrtSdk.setProductList(null);
    }

    @Test
    public void skuListReportsCurrencySymbolAndPrices() throws Exception {
        Object[] got = new Object[2];
        // The callback receives the currency symbol and a map from SKU to price.
        YogrtSdk.checkGoogleSkuList(host, "google-key", (symbol, prices) -> {
            got[0] = symbol;
            got[1] = prices;
        });
        // The lookup goes on inside YogrtActivity, so the test opens it and waits for the
        // callback.
        TestSupport.open(host);
        TestSupport.idleUntil(() -> got[0] != null);
        HashMap<String, Double> prices = new HashMap<>();
        prices.put("gems_100", 15000.0);
        prices.put("gems_500", 75000.0);
        // Rp is taken from Rp15.000, and 15000000000 micros / 1,000,000 = 15000.0.
        assertEquals(Arrays.asList("Rp", prices), Arrays.asList(got));
    }

    @Test
    public void payGoogleConsumesTheOwnedPurchaseFirst() throws Exception {
        // Signs in as a guest first so the Google pay below runs for an active user.
        YogrtSdk.login(host, token -> { });
        TestSupport.open(host).findViewById(R.id.btn_phone_guest).performClick();
        TestSupport.idleUntil(YogrtSdk::isActive);
        // An owned gems_100 purchase already exists; paying for gems_100 again consumes it first,
        // and both purchases end up stored, the old one first.
        Purchase owned = IabHelper.buy(host.getPackageName(), "gems_100", "earlier");
        IabHelper.setPay(true);
        YogrtActivity activity = payGoogle();
        String bought = (String) ((List<?>) results.get(0)).get(1);
        // Success reports the new purchase's order id, load-1 as the order id, 15000.0, type 1 and
        // code 0.
        assertEquals(Arrays.asList(true, bought, "load-1", 15000.0, 1, 0), results.get(0));
        assertEquals(Arrays.asList(owned.getOrderId(), bought), orderIds(activity));

        IabHelper.setPay(false);
        results.clear();
        payGoogle();
        // A refused buy gives no purchase or order id, amount 0.0, type 1 and code -1005.
        assertEquals(Arrays.asList(false, null, null, 0.0, 1, -1005), results.get(0));
    }

    @Test
    public void ownedPurchasesAreReportedUntilConsumed() throws Exception {
        Purchase gems100 = IabHelper.buy(host.getPackageName(), "gems_100", "a");
        Purchase gems500 = IabHelper.buy(host.getPackageName(), "gems_500", "b");
        GoogleUtil.getInstance().checkUnconsumePurchuse(host, "google-key", callback);
        TestSupport.idle();
        // Each owned purchase is reported once, in buy order, with code 200 and no order id.
        assertEquals(Arrays.asList(Arrays.asList(true, gems100.getOrderId(), null, 15000.0, 1, 200),
                Arrays.asList(true, gems500.getOrderId(), null, 75000.0, 1, 200)), results);

        // Consuming gems_100 removes it, so only gems_500 is listed on the next check.
        GoogleUtil.getInstance().consumePurchuse(host, "google-key", "gems_100");
        TestSupport.idle();
        results.clear();
        GoogleUtil.getInstance().checkUnconsumePurchuse(host, "google-key", callback);
        TestSupport.idle();
        assertEquals(Arrays.asList(Arrays.asList(true, gems500.getOrderId(), null, 75000.0, 1, 200)), results);
    }

    @Test
    public void storedPurchasesArePerUserAndRemovedByPurchaseOrOrderId() {
        Purchase a = IabHelper.buy(host.getPackageName(), "gems_100", "a");
        Purchase b = IabHelper.buy(host.getPackageName(), "gems_100", "b");
        Purchase c = IabHelper.buy(host.getPackageName(), "gems_500", "c");
        // Stored purchases are kept per uid of the current token, so u2 sees none of u1's.
        user("u1");
        Tools.setSPPurchase(host, a);
        Tools.setSPPurchase(host, b);
        Tools.setSPPurchase(host, c);
        user("u2");
        assertEquals(Arrays.asList(), orderIds(host));
        user("u1");
        assertEquals(Arrays.asList(a.getOrderId(), b.getOrderId(), c.getOrderId()), orderIds(host));
        // Removal works both by the Purchase object and by its order id.
        Tools.getInstance().removeSPPurchase(host, a);
        Tools.getInstance().removeSPPurchase(host, c.getOrderId());
        assertEquals(Arrays.asList(b.getOrderId()), orderIds(host));
    }

    /**
     * Starts a Google pay for gems_100 with load id load-1, opens the activity it launches and
     * waits for the first result.
     */
    private YogrtActivity payGoogle() throws Exception {
        YogrtSdk.payGoogle(host, "google-key", "gems_100", "load-1", 15000, "IDR", callback);
        YogrtActivity activity = TestSupport.open(host);
        TestSupport.idleUntil(() -> !results.isEmpty());
        return activity;
    }

    /**
     * Only the uid is set, since it alone decides whose stored purchases are read.
     */
    private void user(String uid) {
        AccessToken token = new AccessToken();
        token.setUid(uid);
        YogrtSdk.setToken(token);
    }

    /**
     * Takes the host or the YogrtActivity and lists the stored order ids in stored order.
     */
    private static List<String> orderIds(Context context) {
        List<String> ids = new ArrayList<>();
        for (Purchase purchase : Tools.getSPPurchase(context)) {
            ids.add(purchase.getOrderId());
        }
        return ids;
    }
}
