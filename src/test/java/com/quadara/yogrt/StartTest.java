/*
 * Checks that YogrtActivity cannot open until the SDK is initialised, and that login after init
 * shows all four sign-in buttons. The init flag is static and would stay set from an earlier test
 * in the same JVM, so it is first cleared by reflection.
 */
package com.quadara.yogrt;

import android.app.Activity;

import com.quadara.yogrt.android.YogrtActivity;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The activity refuses to open before init; after init, login opens the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void loginOpensSignInOnlyAfterInit() throws Exception {
        Field init = YogrtSdk.class.getDeclaredField("mInit");
        init.setAccessible(true);
        init.set(null, false);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        YogrtSdk.login(game, null);
        try {
            // Building the activity before init must throw UnsupportedOperationException. Reaching
            // fail means it opened.
            TestSupport.open(game);
            fail("opened before init");
        } catch (UnsupportedOperationException expected) {
        }

        game = TestSupport.initGame();
        YogrtSdk.login(game, null);
        YogrtActivity activity = TestSupport.open(game);
        TestSupport.idle();
        for (int id : new int[]{R.id.btn_go_login, R.id.btn_phone_regist, R.id.btn_facebook_login, R.id.btn_phone_guest}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
