/*
 * Robolectric tests of the ATM, SMS and card pay utilities that a game calls directly, each
 * reporting to a Result callback registered under one key. setUp fakes a ready SIM through
 * ShadowTelephonyManager and registers the callback. LanreVan.setPay decides whether the vendor
 * stub reports a payment as paid, and tearDown resets it so no test leaks a paid state. Each step
 * waits with awaitResult until result.success is non-null, and the tests set it back to null
 * before the next step.
 */
package com.quadara.yogrt;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.lanrevan.pay.LanreVan;
import com.quadara.yogrt.android.PayATMUIFragment;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.ATMPayUtils;
import com.quadara.yogrt.android.utils.MogPlayUtils;
import com.quadara.yogrt.android.utils.SmsPayUtils;
import com.quadara.yogrt.android.utils.inapp.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ATM, SMS and card pay called by the game without the pay screen. */
@RunWith(RobolectricTestRunner.class)
public class VendorPayTest {

    /** The last result that reached the game's pay callback. */
    static class Result implements YogrtSdk.IYogrtPayCallback {
        /**
         * A Boolean rather than a boolean, so that null means no result has arrived yet;
         * awaitResult waits on it.
         */
        Boolean success;
        String orderId;
        double amount;
        int payType;
        int code;

        @Override
        public void onPayResult(boolean success, Purchase purchase, String orderId, double amount, int payType, int code) {
            this.success = success;
            this.orderId = orderId;
            this.amount = amount;
            this.payType = payType;
            this.code = code;
        }
    }

    private Activity host;
    private ShadowTelephonyManager sim;
    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty Result.
     */
    private final Result result = new Result();
    /**
     * Passed both to setPayCallback and to every pay call, which ties each payment to this test's
     * callback.
     */
    private String key;

    @Before
    public void setUp() throws Exception {
        host = TestSupport.initGame();
        sim = shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE));
        // A ready SIM with operator, name, country and subscriber id set; the ATM test later
        // switches the state to absent to make the vendor fail.
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSimOperator("51010");
        sim.setSimOperatorName("Telkomsel");
        sim.setSimCountryIso("id");
        sim.setSubscriberId("510101234567890");
        key = "game-order";
        YogrtSdk.setPayCallback(key, result);
    }

    @After
    public void tearDown() {
        // LanreVan's pay flag is static state, so it is reset after each test.
        LanreVan.setPay(false);
    }

    /**
     * Until this runs, SMS and card pay only request the permissions and report nothing.
     */
    private void grant() {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE);
    }

    private void awaitResult() throws Exception {
        TestSupport.idleUntil(() -> result.success != null);
    }

    private void signInGuest() throws Exception {
        // Clearing the token first means the wait below ends only on the new login's token, not on
        // one left over from before.
        YogrtSdk.setToken(null);
        LoginRequest login = new LoginRequest();
        LoginRequest.Request guest = new LoginRequest.Request();
        guest.userType = "GUEST";
        login.setRequest(guest, null);
        login.run();
        TestSupport.idleUntil(() -> YogrtSdk.getToken() != null);
    }

    @Test
    public void atmPayShowsPaymentCode() throws Exception {
        signInGuest();
        grant();

        // A stale session fails the transaction-id request; signed in again, the next payment hears its reply.
        YogrtSdk.getToken().setToken("no-longer-valid");
        // The ATM payment is expected to fail on the broken token and show the remind_relogin
        // toast.
        ATMPayUtils.getInstance(host).payByATM(host, TestSupport.LANREVAN_APP_ID, 30000, "Gold", key);
        TestSupport.idleUntil(() -> host.getString(R.string.remind_relogin).equals(ShadowToast.getTextOfLatestToast()));
        signInGuest();
        // After a fresh guest login the 50000 payment must get a payment code into the dialog.
        ATMPayUtils.getInstance(host).payByATM(host, TestSupport.LANREVAN_APP_ID, 50000, "Gold", key);
        TestSupport.idleUntil(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.paycode))
                .getText().length() > 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String code = ((TextView) dialog.findViewById(R.id.paycode)).getText().toString();
        // The code must be exactly 12 digits and the dialog must show the price as given.
        assertTrue(code, code.matches("\\d{12}"));
        assertEquals("50000", ((TextView) dialog.findViewById(R.id.price)).getText().toString());
        // Showing the code does not report to the game; the payment is still pending.
        assertNull(result.success);

        // Paid at an ATM: the game hears success with the price.
        LanreVan.setPay(true);
        // With the vendor reporting paid, the game must hear success with the price 30000, payType
        // 4 and code 200.
        ATMPayUtils.getInstance(host).payByATM(host, TestSupport.LANREVAN_APP_ID, 30000, "Gold", key);
        awaitResult();
        assertEquals(true, result.success);
        assertEquals(30000, result.amount, 0);
        assertEquals(4, result.payType);
        assertEquals(200, result.code);
        LanreVan.setPay(false);
        // Cleared so the next awaitResult ends only on the next payment's result.
        result.success = null;

        // Without a SIM the vendor cannot start: the dialog says so and the game hears 700.
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ATMPayUtils.getInstance(host).payByATM(host, TestSupport.LANREVAN_APP_ID, 20000, "Gold", key);
        awaitResult();
        // With the SIM absent the dialog's code field reads "Request failed" and the game hears
        // failure with payType 4 and code 700.
        assertEquals("Request failed",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.paycode)).getText().toString());
        assertEquals(false, result.success);
        assertEquals(4, result.payType);
        assertEquals(700, result.code);

        // The code can come before the dialog has its view, and stays when the screen is made again.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        PayATMUIFragment atm = new PayATMUIFragment();
        atm.show(game.get().getFragmentManager());
        // The code and price are handed over right after show, before any idle, so the fragment
        // gets them before its view exists.
        atm.show("123456789012", "50000");
        TestSupport.idle();
        // recreate destroys and rebuilds the plain activity; the latest dialog afterwards is the
        // restored fragment's, which must still show the container and the code.
        game.recreate();
        TestSupport.idle();
        Dialog recreated = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.pay_atm_container).getVisibility());
        assertEquals("123456789012", ((TextView) recreated.findViewById(R.id.paycode)).getText().toString());
    }

    @Test
    public void smsPayAsksPermissionsThenPays() throws Exception {
        // Without permissions, payBySMS must request SEND_SMS then READ_PHONE_STATE, in that
        // order, and report nothing.
        SmsPayUtils.getInstance(host).payBySMS(TestSupport.LANREVAN_APP_ID, "T-sms1", "Game", 10000, key);
        TestSupport.idle();
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(host).getLastRequestedPermission().requestedPermissions));
        assertNull(result.success);

        grant();
        LanreVan.setPay(true);
        // Granted and paid: the game hears the order id it passed, the price, payType 2 and code
        // 200.
        SmsPayUtils.getInstance(host).payBySMS(TestSupport.LANREVAN_APP_ID, "T-sms2", "Game", 10000, key);
        awaitResult();
        assertEquals(true, result.success);
        assertEquals("T-sms2", result.orderId);
        assertEquals(10000, result.amount, 0);
        assertEquals(2, result.payType);
        assertEquals(200, result.code);

        LanreVan.setPay(false);
        result.success = null;
        // Unpaid: the SMS payment fails with code 601 and still reports its own order id.
        SmsPayUtils.getInstance(host).payBySMS(TestSupport.LANREVAN_APP_ID, "T-sms3", "Game", 5000, key);
        awaitResult();
        assertEquals(false, result.success);
        assertEquals("T-sms3", result.orderId);
        assertEquals(601, result.code);
    }

    @Test
    public void cardPayAsksPermissionsThenPaysIssuedCardOnly() throws Exception {
        MogPlayUtils.getInstance(host).payByMog(TestSupport.LANREVAN_APP_ID, "T-card1", "Gold", "1111222233334444", key);
        TestSupport.idle();
        // Card pay asks for SEND_SMS first when it lacks permissions.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(result.success);

        grant();
        // Issues the card in the vendor stub with 50000; payByMog takes no price, and the amount
        // the game hears is this 50000.
        LanreVan.addCard("1111222233334444", 50000);
        MogPlayUtils.getInstance(host).payByMog(TestSupport.LANREVAN_APP_ID, "T-card2", "Gold", "1111222233334444", key);
        awaitResult();
        // No setPay call is made here; success rests on the card having been issued.
        assertEquals(true, result.success);
        assertEquals("T-card2", result.orderId);
        assertEquals(50000, result.amount, 0);
        assertEquals(3, result.payType);

        result.success = null;
        // A card that was never issued fails with code 601.
        MogPlayUtils.getInstance(host).payByMog(TestSupport.LANREVAN_APP_ID, "T-card3", "Gold", "9999888877776666", key);
        awaitResult();
        assertEquals(false, result.success);
        assertEquals(601, result.code);
    }
}
