/*
 * Drives two vendor flows under Robolectric on the game host from TestSupport.initGame: the
 * rewarded ad through ADUtils, and the LanreVan phone verification dialog with its code-send
 * countdown. Work moves on only when the test idles the main looper through TestSupport.idle,
 * idleUntil or shadowOf(Looper).idleFor, so countdown ticks and callbacks run only as far as the
 * test advances time. The verify test points the client at a local HTTP server through the
 * lanrevan.http.server system property: first one that answers 503 to everything, then
 * TestSupport.verifyServer, whose getCode returns the code it sent.
 */
package com.quadara.yogrt;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrevan.data.Billing;
import com.lanrevan.pay.Client;
import com.lanrevan.verify.CodeTimer;
import com.lanrevan.verify.VerifyCodeDialog;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.ADUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rewarded ad, and the vendor's verification dialog and its countdown. */
@RunWith(RobolectricTestRunner.class)
public class AdAndVerifyTest {

    /**
     * Host activity from TestSupport.initGame, rebuilt before each test.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        host = TestSupport.initGame();
    }

    @Test
    public void rewardedAdFinishesOrReportsNetworkProblem() {
        // A one-element array lets the lambda count callback runs; a second run would show as 2.
        final int[] finished = new int[1];
        ADUtils.init(host, "vungle-app-id");
        // With an app id set, the play finishes and runs the callback exactly once.
        ADUtils.getInstance(host).playRewardedAD(() -> finished[0]++);
        TestSupport.idle();
        assertEquals(1, finished[0]);
        // A successful play shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());

        // After re-initialising with this id, the play shows a Network Problem toast instead of
        // running the callback, so the count stays at 1 from the first play.
        ADUtils.init(host, "");
        ADUtils.getInstance(host).playRewardedAD(() -> finished[0]++);
        TestSupport.idle();
        assertEquals(1, finished[0]);
        assertEquals("Network Problem", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyDialogSendsAndChecksCode() throws Exception {
        // Grants phone-state access and fakes a ready SIM with operator and subscriber id before
        // the client and dialog start.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSimOperator("51010");
        sim.setSimOperatorName("Telkomsel");
        sim.setSubscriberId("510101234567890");
        // Client reference info is set before Client.init; the empty list and the init callback
        // play no part in the asserts.
        Client.setRefInfo("en", TestSupport.LANREVAN_KEY, TestSupport.LANREVAN_APP_ID, "1000", new ArrayList<>());
        Client.init(host, (code, desc) -> { });
        // Slot 0 takes the status and slot 1 the msisdn; the status is written last, so waiting on
        // slot 0 also sees the number.
        final Object[] verified = new Object[2];
        VerifyCodeDialog.showVerifyDialog(host, new Billing(), (step, status, count, product) -> { }, null,
                new VerifyCodeDialog.VerifyCallback() {
                    @Override
                    public void onResultWithMessage(int status, String msisdn) {
                        verified[1] = msisdn;
                        verified[0] = status;
                    }

                    @Override
                    public void onResult(int status) {
                    }
                });
        // Idling lets the dialog show, so ShadowDialog can find it.
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        final Button getCode = (Button) dialog.findViewById(R.id.btn_lanrevan_get_opt);
        EditText code = (EditText) dialog.findViewById(R.id.et_lanrevan_opt);
        TextView tips = (TextView) dialog.findViewById(R.id.tv_tips);

        // With no phone number typed, a click only toasts and sends nothing.
        getCode.performClick();
        TestSupport.idle();
        assertEquals("Please enter your phone number", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.et_bluep_phone)).setText("081234567890");
        // A server that answers other than 200 ends the wait and offers a retry.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets 503 with no body (length -1), and the exchange is closed at once.
        busy.createContext("/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
        busy.start();
        // The client reads its server URL from this property, so only this one click goes to the
        // busy server; the property is set back right after the Retry check.
        System.setProperty("lanrevan.http.server", "http://127.0.0.1:" + busy.getAddress().getPort() + "/");
        getCode.performClick();
        // A failed send ends the wait: the button reads Retry and the progress bar is hidden
        // again.
        TestSupport.idleUntil(() -> "Retry".equals(getCode.getText().toString()));
        assertEquals(View.GONE, dialog.findViewById(R.id.pb_send_code).getVisibility());
        System.setProperty("lanrevan.http.server", TestSupport.verifyServer.url());
        busy.stop(0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        getCode.performClick();
        // A successful send starts a 120 second countdown on the button, which stays unclickable
        // while it runs.
        TestSupport.idleUntil(() -> "120s".equals(getCode.getText().toString()));
        assertFalse(getCode.isClickable());
        // The verify server keeps the code under 6281234567890, not under the typed 081234567890.
        String sent = TestSupport.verifyServer.getCode("6281234567890");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // 30 seconds off 120 leaves 90s on the button.
        assertEquals("90s", getCode.getText().toString());

        // Adds one to the sent code and keeps six digits, so 123456 becomes 123457 and 999999
        // becomes 000000; the entered code is well formed but never the one sent.
        code.setText(String.format("%06d", (Integer.parseInt(sent) + 1) % 1000000));
        dialog.findViewById(R.id.btn_lanrevan_opt_confirm).performClick();
        // A wrong code shows the tip text and leaves the callback untouched.
        TestSupport.idleUntil(() -> tips.getVisibility() == View.VISIBLE);
        assertEquals("Wrong verification code", tips.getText().toString());
        assertNull(verified[0]);

        code.setText(sent);
        dialog.findViewById(R.id.btn_lanrevan_opt_confirm).performClick();
        // The right code reports success with the number as typed, and the dialog then closes.
        TestSupport.idleUntil(() -> verified[0] != null);
        assertEquals(VerifyCodeDialog.VerifyCallback.RESULT_SUCCESS, verified[0]);
        assertEquals("081234567890", verified[1]);
        TestSupport.idle();
        assertFalse(dialog.isShowing());

        // 90 seconds were left, so 91 more end the countdown; the button then reads Resend and can
        // be clicked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals("Resend", getCode.getText().toString());
        assertTrue(getCode.isClickable());

        // A timer made with no context or button just runs out.
        new CodeTimer(2000, 1000).start();
        // Three seconds outlast the two-second timer; nothing is asserted, the run only has to
        // finish without throwing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
