/*
 * Robolectric tests that drive the SDK's user centre, recharge history and more-games screens from
 * a game host activity. Each test first registers a fresh e-mail user through register and await,
 * which leaves that user's token in YogrtSdk. YogrtSdk entry points only ask the host to start a
 * YogrtActivity, so the tests build that activity from the host's next started intent and then
 * read its views. await turns a request's callbacks into a blocking wait by idling until onSuccess
 * sets a flag.
 */
package com.quadara.yogrt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtActivity;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.entity.TypedMedia;
import com.quadara.yogrt.android.fragment.UserInfoFragment;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.GetTransactionIdRequest;
import com.quadara.yogrt.android.request.RegisterUserRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.Build;
import com.quadara.yogrt.android.utils.ConstantYogrt;
import com.quadara.yogrt.android.widget.CircleBitmapDrawable;
import com.quadara.yogrt.commons.constant.Client;
import com.quadara.yogrt.commons.constant.UserType;
import com.quadara.yogrt.commons.http.entity.Register;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The user centre, the recharge history and more games. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    /**
     * The game activity from TestSupport.initGame; every YogrtSdk screen here is started from it,
     * and its next started intent is the one the tests build into an activity.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        host = TestSupport.initGame();
    }

    static void await(BaseRequest request) throws Exception {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; onSuccess sets it and idleUntil polls it.
        final boolean[] done = new boolean[1];
        // The callback is registered before run, so it is in place however soon the reply comes.
        request.register(new BaseRequest.Callback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFail(int code) {
                // Failing here ends the test with the server's code, instead of leaving done unset
                // for idleUntil to wait on.
                fail("request failed: " + code);
            }
        });
        request.run();
        TestSupport.idleUntil(() -> done[0]);
    }

    /** An e-mail user registered through the SDK's own request, which signs them in. */
    private AccessToken register(TypedMedia photo) throws Exception {
        // A random address gives each registration its own account, so one test's user never
        // collides with another's.
        Register.Request data = new Register.Request();
        data.setUserType(UserType.EMAIL);
        data.setEmail(UUID.randomUUID() + "@mail.example");
        data.setName("Ann Lee");
        data.setPassword("secret1");
        data.setAppClient(Client.ANDROID);
        RegisterUserRequest request = new RegisterUserRequest();
        // photo may be null, as the history and more-games tests pass, giving a user without an
        // avatar.
        request.setRequest(data, photo);
        await(request);
        // The token is read from the SDK's global state, where the registration left the signed-in
        // user.
        return YogrtSdk.getToken();
    }

    @Test
    public void userCentreShowsUserSupportMailAndSignsOut() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 ARGB bitmap compressed to PNG at quality 100 gives real image bytes for the
        // avatar upload; its pixels do not matter.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AccessToken token = register(new TypedMedia("image/png", png.toByteArray(), "me.png"));
        // "Space Run" is the game name that must later appear in the support mail's text.
        YogrtSdk.userCenter(host, "Space Run", null);
        // Robolectric does not launch the intent itself, so the test builds the YogrtActivity from
        // it and setup takes it through create, start and resume.
        ActivityController<YogrtActivity> first = Robolectric.buildActivity(YogrtActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        YogrtActivity activity = first.get();
        final ImageView avatar = (ImageView) activity.findViewById(R.id.image_avatar);
        // The avatar is set later than setup; once the drawable is a CircleBitmapDrawable, the
        // uploaded photo is shown.
        TestSupport.idleUntil(() -> avatar.getDrawable() instanceof CircleBitmapDrawable);
        // The title must read "ID: " followed by the signed-in uid.
        assertEquals("ID: " + token.getUid(), ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.txt_name)).getText().toString());

        // A second user centre shows its own avatar: closing the first keeps it, closing it releases it.
        YogrtSdk.userCenter(host, "Space Run", null);
        ActivityController<YogrtActivity> second = Robolectric.buildActivity(YogrtActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        final ImageView secondAvatar = (ImageView) second.get().findViewById(R.id.image_avatar);
        TestSupport.idleUntil(() -> secondAvatar.getDrawable() instanceof CircleBitmapDrawable);
        // The first screen is destroyed while the second still shows the image, so the shared
        // static bitmap from UserInfoFragment must not be recycled yet.
        first.pause().stop().destroy();
        assertFalse(UserInfoFragment.getUserImage().isRecycled());
        // From here on the test works on the second screen, the first being gone.
        activity = second.get();

        // Clicking btn_choose_phone must start an ACTION_SEND intent whose text carries the uid
        // and the game name given to userCenter.
        activity.findViewById(R.id.btn_choose_phone).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("UID : " + token.getUid()));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Game : Space Run"));

        // Logout must clear the in-memory token, store SharedPref.EMPTY under the token key and
        // finish the activity.
        activity.findViewById(R.id.logout).performClick();
        assertNull(YogrtSdk.getToken());
        assertEquals(SharedPref.EMPTY, SharedPref.read(ConstantYogrt.PREF_KEY_TOKEN, activity));
        assertTrue(activity.isFinishing());
        // Only once the last user centre is destroyed does the shared image become null.
        second.pause().stop().destroy();
        assertNull(UserInfoFragment.getUserImage());
    }

    /**
     * Opens a user centre on the history tab and returns its list, which may still be empty until
     * the history reply arrives, so callers wait on it.
     */
    private ListView openHistory() {
        YogrtSdk.userCenter(host, "Space Run", null);
        YogrtActivity activity = TestSupport.open(host);
        activity.findViewById(R.id.btn_choose_history).performClick();
        // Lets the work posted by the click run before the list is looked up.
        TestSupport.idle();
        return (ListView) activity.findViewById(R.id.history_listview);
    }

    @Test
    public void rechargeHistoryListsTheUsersTransactions() throws Exception {
        AccessToken token = register(null);
        // Each pair is a price and a pay type; each payment gets a transaction id from the server,
        // which must start with "T".
        String[][] payments = {{"10000", "SMS"}, {"25000", "ATM"}};
        for (String[] payment : payments) {
            GetTransactionIdRequest.Request data = new GetTransactionIdRequest.Request();
            data.token = token.getToken();
            data.price = Integer.parseInt(payment[0]);
            data.type = payment[1];
            GetTransactionIdRequest request = new GetTransactionIdRequest();
            request.setRequst(data);
            await(request);
            assertTrue(request.getTransactionId().startsWith("T"));
        }
        final ListView list = openHistory();
        // Waits until the adapter exists and holds exactly the two payments made above.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        String first = (String) list.getAdapter().getItem(0);
        String second = (String) list.getAdapter().getItem(1);
        // Rows are in payment order and show the price with grouping commas, so 10000 appears as
        // "10,000", ending with the pay type.
        assertTrue(first, first.contains("10,000") && first.endsWith("SMS"));
        assertTrue(second, second.contains("25,000") && second.endsWith("ATM"));
    }

    @Test
    public void emptyRechargeHistorySaysSo() throws Exception {
        register(null);
        // The empty-state label is a sibling of the list, found through the list's parent.
        final View empty = ((View) openHistory().getParent()).findViewById(R.id.txt_history_empty);
        // It becomes visible only once the history reply has come back with no rows.
        TestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No recharges yet.", ((TextView) empty).getText().toString());
    }

    @Test
    public void moreGamesLoadsTheGameListWithTheSignedInUser() throws Exception {
        AccessToken token = register(null);
        YogrtSdk.moreGames(host);
        YogrtActivity activity = TestSupport.open(host);
        WebView web = (WebView) activity.findViewById(R.id.more_webview);
        // The URL the WebView last loaded is the game list page that moreGames opened.
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("https", url.getScheme());
        // Scheme, host and path must match Build.getGameUri, so only the query carries the user:
        // uid and token as parameters.
        assertEquals(Build.getGameUri().getHost() + Build.getGameUri().getPath(), url.getHost() + url.getPath());
        assertEquals(token.getUid(), url.getQueryParameter("uid"));
        assertEquals(token.getToken(), url.getQueryParameter("token"));
    }
}
