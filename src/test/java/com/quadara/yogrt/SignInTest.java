/*
 * Signs in through each button on the SDK's first screen (guest, email with password, and
 * Facebook) and checks the token the login callback receives and where the screen goes next. It
 * also checks the codes the request classes report. setUp calls TestSupport.initGame before every
 * test, so each test starts with a fresh SDK service and no old token listeners. signIn then calls
 * login, opens the activity it started, and presses one button. Other helpers register an email
 * user directly, and reduce any BaseRequest's callback to a single int, which is 0 on success and
 * otherwise the fail code.
 */
package com.quadara.yogrt;

import android.app.Activity;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtActivity;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.fragment.FragmentSwitcher;
import com.quadara.yogrt.android.fragment.HomeFragment;
import com.quadara.yogrt.android.fragment.RechargeFragment;
import com.quadara.yogrt.android.fragment.UserInfoFragment;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.GetTransactionIdRequest;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.android.request.RegisterUserRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.commons.constant.UserType;
import com.quadara.yogrt.commons.http.entity.Register;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Guest, password and Facebook sign-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Activity game;
    /**
     * Holds the token from the latest onLogin. signIn resets it to null so that each wait sees
     * only the token from its own attempt.
     */
    private final AccessToken[] received = new AccessToken[1];
    private final YogrtSdk.IYogrtLoginCallback callback = new YogrtSdk.IYogrtLoginCallback() {
        @Override
        public void onLogin(AccessToken token) {
            received[0] = token;
        }
    };

    @Before
    public void setUp() throws Exception {
        game = TestSupport.initGame();
    }

    private YogrtActivity signIn(int button) throws Exception {
        received[0] = null;
        YogrtSdk.login(game, callback);
        YogrtActivity activity = TestSupport.open(game);
        TestSupport.idle();
        activity.findViewById(button).performClick();
        TestSupport.idle();
        return activity;
    }

    /** The code that the request's onFail receives, 0 for onSuccess. */
    private static int result(BaseRequest request) throws Exception {
        // Null means neither callback has run yet, and idleUntil polls for that to change, since
        // replies come on network threads.
        final Integer[] code = new Integer[1];
        request.register(new BaseRequest.Callback() {
            @Override
            public void onSuccess() {
                code[0] = 0;
            }

            @Override
            public void onFail(int failCode) {
                code[0] = failCode;
            }
        });
        request.run();
        TestSupport.idleUntil(() -> code[0] != null);
        return code[0];
    }

    private static LoginRequest emailLogin(String email, String password) {
        LoginRequest.Request request = new LoginRequest.Request();
        request.userType = "EMAIL";
        request.email = email;
        request.password = password;
        LoginRequest login = new LoginRequest();
        login.setRequest(request, password);
        return login;
    }

    private static String registerEmail(String email, String password) throws Exception {
        Register.Request request = new Register.Request();
        request.setUserType(UserType.EMAIL);
        request.setEmail(email);
        request.setPassword(password);
        request.setName("Mail User");
        RegisterUserRequest register = new RegisterUserRequest();
        register.setRequest(request);
        // A successful registration leaves the new user signed in, so getUserId returns its id.
        // Clearing the token afterwards means later sign-ins start signed out.
        assertEquals(0, result(register));
        String uid = YogrtSdk.getUserId();
        YogrtSdk.setToken(null);
        return uid;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Removes the user centre so that its token listener, a static, does not outlive the test. */
    private static void close(YogrtActivity activity) {
        activity.getSupportFragmentManager().beginTransaction()
                .remove(FragmentSwitcher.getFragment(activity, UserInfoFragment.class)).commit();
        TestSupport.idle();
    }

    @Test
    public void guestSignsInAndUserCenterOffersUpgrade() throws Exception {
        YogrtActivity activity = signIn(R.id.btn_phone_guest);
        TestSupport.idleUntil(() -> received[0] != null);
        assertEquals("GUEST", received[0].getType());
        assertNotNull(received[0].getToken());
        assertTrue(activity.isFinishing());

        YogrtSdk.userCenter(game, "Game", callback);
        YogrtActivity center = TestSupport.open(game);
        TestSupport.idle();
        // A guest's name field offers the upgrade and is enabled, and the title shows "ID: "
        // followed by the guest's uid.
        assertEquals(center.getString(R.string.upgrade), text(center, R.id.txt_name));
        assertTrue(center.findViewById(R.id.txt_name).isEnabled());
        assertEquals("ID: " + received[0].getUid(), text(center, R.id.txt_title));

        // Back from the upgrade's sign-in screen, the upgrade button works again.
        center.findViewById(R.id.txt_name).performClick();
        TestSupport.idle();
        // Upgrade opens the sign-in screen (HomeFragment), and pressing back removes it again.
        assertNotNull(FragmentSwitcher.getFragment(center, HomeFragment.class));
        center.onBackPressed();
        TestSupport.idle();
        assertNull(FragmentSwitcher.getFragment(center, HomeFragment.class));
        assertTrue(center.findViewById(R.id.txt_name).isEnabled());
        center.findViewById(R.id.txt_name).performClick();
        TestSupport.idle();
        assertNotNull(FragmentSwitcher.getFragment(center, HomeFragment.class));
        close(center);
    }

    @Test
    public void emailSignInWithPassword() throws Exception {
        // A random email per run keeps the address unregistered on the server, which lives for the
        // whole JVM.
        String email = "u" + UUID.randomUUID() + "@mail.example";
        String uid = registerEmail(email, "secret1");
        YogrtActivity activity = signIn(R.id.btn_go_login);
        TextView account = (TextView) activity.findViewById(R.id.edit_account);
        TextView password = (TextView) activity.findViewById(R.id.edit_password);
        account.setText(email);
        // With the password still empty, the click only shows login_screen_empty and sends
        // nothing, so the login button stays on screen.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.login_screen_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btn_login).isShown());

        password.setText("wrong1");
        activity.findViewById(R.id.btn_login).performClick();
        // A wrong password ends in the login_failed_pwd toast and an empty password field, and the
        // callback is never called.
        TestSupport.idleUntil(() -> activity.getString(R.string.login_failed_pwd).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idle();
        assertEquals("", password.getText().toString());
        assertNull(received[0]);

        password.setText("secret1");
        activity.findViewById(R.id.btn_login).performClick();
        TestSupport.idleUntil(() -> received[0] != null);
        // Signing in reaches the same user that registerEmail created.
        assertEquals(uid, received[0].getUid());
        assertEquals("EMAIL", received[0].getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookRegistersFirstThenSignsIn() throws Exception {
        try {
            // The signed-in profile on LoginManager is static state. It is cleared before use, and
            // again in finally, so other tests start with none.
            LoginManager.setSignedInProfile(null);
            YogrtActivity activity = signIn(R.id.btn_facebook_login);
            // With no profile, the Facebook button yields no token and the screen stays open.
            TestSupport.idle();
            assertNull(received[0]);
            assertNull(YogrtSdk.getToken());
            assertFalse(activity.isFinishing());

            String fbId = UUID.randomUUID().toString();
            LoginManager.setSignedInProfile(new JSONObject().put("id", fbId).put("first_name", "Fay")
                    .put("last_name", "Book").put("gender", "female"));
            activity.findViewById(R.id.btn_facebook_login).performClick();
            TestSupport.idleUntil(() -> received[0] != null);
            assertEquals("FACEBOOK", received[0].getType());
            // The name is the first and last name joined by a space.
            assertEquals("Fay Book", received[0].getName());
            // No log line may contain the last name.
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                assertFalse(item.msg, item.msg.contains("Book"));
            }
            String uid = received[0].getUid();

            // A second Facebook sign-in with the same id must reach the same uid, not create a new
            // user.
            YogrtSdk.setToken(null);
            signIn(R.id.btn_facebook_login);
            TestSupport.idleUntil(() -> received[0] != null);
            assertEquals(uid, received[0].getUid());
            assertEquals("FACEBOOK", received[0].getType());
        } finally {
            LoginManager.setSignedInProfile(null);
        }
    }

    @Test
    public void signInGoesOnToTheActionsScreen() throws Exception {
        // Paying while signed out opens the sign-in screen. After the guest signs in, the activity
        // goes on to recharge instead of finishing.
        YogrtSdk.pay(game, "Game", "Gold", 100, "IDR", 1, "sms", null, null, null, false, null);
        YogrtActivity pay = TestSupport.open(game);
        TestSupport.idle();
        pay.findViewById(R.id.btn_phone_guest).performClick();
        TestSupport.idleUntil(() -> FragmentSwitcher.getFragment(pay, RechargeFragment.class) != null);
        assertFalse(pay.isFinishing());

        // The user centre, reached while signed out, likewise goes on to the user info screen
        // after sign-in and stays open. close then removes that screen's token listener.
        YogrtSdk.setToken(null);
        YogrtSdk.userCenter(game, "Game", callback);
        YogrtActivity center = TestSupport.open(game);
        TestSupport.idle();
        center.findViewById(R.id.btn_phone_guest).performClick();
        TestSupport.idleUntil(() -> received[0] != null);
        TestSupport.idle();
        assertNotNull(FragmentSwitcher.getFragment(center, UserInfoFragment.class));
        assertEquals("GUEST", received[0].getType());
        assertFalse(center.isFinishing());
        close(center);
    }

    @Test
    public void requestsReportServerCodes() throws Exception {
        String email = "u" + UUID.randomUUID() + "@mail.example";
        // The server answers 102 for an unknown email, 101 for a wrong password, and 0 for the
        // right one. The successful login also sets the token that the payment request uses below.
        assertEquals(102, result(emailLogin(email, "secret1")));
        registerEmail(email, "secret1");
        assertEquals(101, result(emailLogin(email, "secret2")));
        assertEquals(0, result(emailLogin(email, "secret1")));

        GetTransactionIdRequest.Request pay = new GetTransactionIdRequest.Request();
        pay.token = YogrtSdk.getToken().getToken();
        pay.price = 10000;
        pay.type = "SMS";
        GetTransactionIdRequest transaction = new GetTransactionIdRequest();
        transaction.setRequst(pay);
        assertEquals(0, result(transaction));
        // A successful transaction request yields an id beginning with "T".
        assertTrue(transaction.getTransactionId().startsWith("T"));
        // The request keeps the same Request object, so changing its token changes what the next
        // run sends. An expired token fails with 1.
        pay.token = "expired";
        assertEquals(1, result(transaction));

        String server = System.getProperty("yogrt.http.server");
        // Opening and closing a socket on port 0 gives a free local port where nothing then
        // listens.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        try {
            System.setProperty("yogrt.http.server", "http://127.0.0.1:" + socket.getLocalPort() + "/");
            // Re-initialising rebuilds the service on the unreachable address, and the failed
            // connection is reported as -1.
            TestSupport.initGame();
            assertEquals(-1, result(emailLogin(email, "secret1")));
        } finally {
            // Restoring the property and initialising again points the SDK back at the working
            // server for later tests.
            System.setProperty("yogrt.http.server", server);
            TestSupport.initGame();
        }
    }
}
