/*
 * Drives the pay screen that YogrtSdk.pay opens in YogrtActivity, by clicking its views and idling
 * the looper, across SMS, prepaid card and Google payment. LanreVan.setPay and IabHelper.setPay
 * decide whether the next payment goes through, and each test reads the outcome of the pay
 * callback through expect. setUp resets the exchange rate and currency name and fakes a ready SIM;
 * tearDown turns paying off and clears the SKUs, as these settings are static. In the asserts
 * below, code 200 marks a paid result and 601 an unpaid one, and pay type 1 is Google, 2 SMS and 3
 * card.
 */
package com.quadara.yogrt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrevan.pay.LanreVan;
import com.quadara.yogrt.android.YogrtActivity;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.inapp.IabHelper;
import com.quadara.yogrt.android.utils.inapp.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pay screen (RechargeFragment) from YogrtSdk.pay, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PayScreenTest {
    /**
     * The two permissions SMS and card payment request, in the order they are asked for.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
    private Activity host;
    private YogrtActivity activity;
    /**
     * The last pay callback result; expect clears it once checked.
     */
    private Object[] result;

    @Before
    public void setUp() throws Exception {
        host = TestSupport.initGame();
        // Rate 0 and no currency name give the default conversion, e.g. 20000 IDR = 342 gold.
        YogrtSdk.setExchangeRate(0, 0, 0);
        YogrtSdk.setCurrencyName(null);
        sim("51010", "id");
    }

    @After
    public void tearDown() {
        LanreVan.setPay(false);
        IabHelper.setPay(false);
        IabHelper.setProducts();
    }

    @Test
    public void smsPaysOnceThePermissionsAreGrantedAndReportsUnpaid() throws Exception {
        LanreVan.setPay(true);
        openPay(false);
        click(R.id.btn_choose_sms);
        GridView grid = activity.findViewById(R.id.select_gridview);
        // Seven SMS prices for this SIM; position 2 is 20000 IDR.
        assertEquals(7, grid.getCount());
        assertEquals("20000 IDR", ((TextView) grid.getAdapter().getView(2, null, grid)).getText().toString());
        grid.performItemClick(null, 2, 2);
        assertEquals("20000 IDR = 342 gold", text(R.id.price_to_gold));
        sendSms("Pay 20000IDR by SMS?");
        // asked for the permissions, the payment goes on by itself once they are granted
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Without the permissions there is no result yet; grant lets the payment resume.
        assertNull(result);
        grant();
        // Paid: order SMS-42, 20000, type 2, code 200.
        expect(true, "SMS-42", 20000, 2, 200);

        LanreVan.setPay(false);
        openPay(false);
        pickSmsPrice(0);
        sendSms("Pay 5000IDR by SMS?");
        // With paying off, the SMS reports unpaid with code 601.
        expect(false, "SMS-42", 5000, 2, 601);
    }

    @Test
    public void cardOfSixteenCharactersPaysItsValue() throws Exception {
        // Registers a 16-character card worth 50000.
        LanreVan.addCard("1111222233334444", 50000);
        openPay(false);
        click(R.id.btn_choose_balance);
        // Fifteen characters are refused before any permission is asked for.
        card("111122223333444");
        assertEquals(activity.getString(R.string.card_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // With the surrounding spaces trimmed this is the 16-character card.
        card(" 1111222233334444 ");
        // the card: asked, granted, paid without sending again
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(result);
        grant();
        // The card's own value, 50000 rather than the 20000 price, is paid as type 3.
        expect(true, "SMS-42", 50000, 3, 200);

        openPay(false);
        click(R.id.btn_choose_balance);
        ((ListView) activity.findViewById(R.id.select_listview)).performItemClick(null, 1, 1);
        click(R.id.choice_price_bt);
        card("9999888877776666");
        // A card not registered with LanreVan is unpaid, code 601, while the amount is still
        // 50000.
        expect(false, "SMS-42", 50000, 3, 601);
    }

    @Test
    public void lowLevelPlayerPaysWithGoogleOnly() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // Permissions granted up front, so no request interrupts the Google pay.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        IabHelper.setProducts(new SkuDetails("gems_100", "Rp15.000", 15000000000L, "IDR"));
        IabHelper.setPay(true);
        openPay(true);
        // With lowLevel true, the SMS and card buttons are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_choose_sms).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_choose_balance).getVisibility());
        click(R.id.btn_choose_google);
        click(R.id.btn_send);
        // Google order ids are matched against T followed by digits, not SMS-42.
        expect(true, "T\\d+", 20000, 1, 200);

        IabHelper.setPay(false);
        openPay(true);
        click(R.id.btn_choose_google);
        click(R.id.btn_send);
        // A refused Google buy gives -1005 with the same amount and type.
        expect(false, "T\\d+", 20000, 1, -1005);

        // A normal player still sees SMS and card after the activity is recreated (a turn of the phone).
        openPay(false);
        // Rebuilds from the same intent and recreates, as on rotation; the lowLevel false choice
        // must survive that.
        activity = Robolectric.buildActivity(YogrtActivity.class, activity.getIntent()).setup().recreate().get();
        TestSupport.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_choose_sms).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_choose_balance).getVisibility());
    }

    @Test
    public void goldPerPriceFollowsTheRateAndThbIsSentInHundredths() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        LanreVan.setPay(true);
        openPay(false);
        pickSmsPrice(1);
        // Position 1 is 10000 IDR, worth 171 gold at the default rate.
        assertEquals("10000 IDR = 171 gold", text(R.id.price_to_gold));
        // A rate of 0.0625 per IDR and the name Gems replace the default conversion.
        YogrtSdk.setExchangeRate(0.0625, 0, 0);
        YogrtSdk.setCurrencyName("Gems");
        pick(0);
        assertEquals("5000 IDR = 313 Gems", text(R.id.price_to_gold)); // 312.5 rounded half up

        YogrtSdk.setExchangeRate(0, 0, 0);
        // The new country code and a SIM with country th switch the price grid to THB.
        YogrtSdk.updateCountyCode(66);
        sim("52001", "th");
        click(R.id.image_back);
        // Going back and picking SMS again reloads the grid: 23 THB prices, position 12 being 50
        // THB.
        pickSmsPrice(12);
        assertEquals(23, ((GridView) activity.findViewById(R.id.select_gridview)).getCount());
        // The rate is back to 0, but the name Gems stays in use.
        assertEquals("50 THB = 338 Gems", text(R.id.price_to_gold));
        sendSms("Pay 50THB by SMS?");
        expect(true, "SMS-42", 50, 2, 200);
    }

    @Test
    public void invalidTokenAsksToSignInAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        openPay(false);
        // The token is spoiled after the screen opens, so the payment request is rejected.
        YogrtSdk.getToken().setToken("no-longer-valid");
        pickSmsPrice(0);
        sendSms("Pay 5000IDR by SMS?");
        // The rejection gives success false, order id null, amount 0, type 2 and code 1, plus the
        // sign-in-again toast.
        expect(false, "null", 0, 2, 1);
        assertEquals(activity.getString(R.string.remind_relogin), ShadowToast.getTextOfLatestToast());
    }

    private void sim(String operator, String country) {
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSimOperator(operator);
        sim.setSimOperatorName("Telco");
        sim.setSimCountryIso(country);
        // The subscriber id starts with the operator code.
        sim.setSubscriberId(operator + "1234567890");
    }

    /** Signs in as a guest from Home first when nobody is signed in. */
    private void openPay(boolean lowLevel) throws Exception {
        // Asks for 20000 IDR with order SMS-42, SKU gems_100 and Google load id; the callback
        // turns the order id into text so expect can match it.
        YogrtSdk.pay(host, "Dragon Quest", "100 Gems", 20000, "IDR", 7, "SMS-42", "google-key", "gems_100",
                "google-load", lowLevel, (success, purchase, orderId, amount, type, code) ->
                        result = new Object[]{success, String.valueOf(orderId), amount, type, code});
        activity = TestSupport.open(host);
        // Once the first guest sign-in is done, YogrtSdk stays active and later calls skip the
        // guest button.
        if (!YogrtSdk.isActive()) {
            click(R.id.btn_phone_guest);
        }
        // The pay screen is ready once its SMS button exists.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.btn_choose_sms) != null);
    }

    private void pickSmsPrice(int position) {
        click(R.id.btn_choose_sms);
        pick(position);
    }

    private void pick(int position) {
        ((GridView) activity.findViewById(R.id.select_gridview)).performItemClick(null, position, position);
    }

    private void sendSms(String question) {
        click(R.id.choice_price_bt);
        click(R.id.btn_send);
        // Send asks for confirmation in an alert; its message is checked before the positive
        // button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private void card(String number) {
        ((EditText) activity.findViewById(R.id.edit_card_no)).setText(number);
        click(R.id.btn_send);
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Calls the activity's result handler directly with request code 1.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[2]); // both PERMISSION_GRANTED (0)
    }

    /**
     * Each click idles, so its effects finish before the next step.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The pay callback's success, order id (a pattern), amount, pay type and code. */
    private void expect(boolean success, String orderId, double amount, int type, int code) throws Exception {
        TestSupport.idleUntil(() -> result != null);
        assertEquals(Arrays.asList(success, amount, type, code), Arrays.asList(result[0], result[2], result[3], result[4]));
        // The order id is checked as a regular expression.
        assertTrue(result[1] + " is not " + orderId, ((String) result[1]).matches(orderId));
        result = null;
    }
}
