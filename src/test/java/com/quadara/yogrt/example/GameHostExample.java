/*
 * A runnable example of the game-side integration only, rendered with Robolectric's native
 * graphics. GameActivity calls YogrtSdk.init in onCreate; the test starts the servers itself,
 * registers a login callback and opens the sign-in screen. It draws that screen to
 * target/sign-in-screen.png and prints the visible buttons, then taps the guest button and prints
 * the token the callback receives.
 */
package com.quadara.yogrt.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quadara.yogrt.TestSupport;
import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtActivity;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The game's part, and no more: init from the game's activity, open the sign-in screen, tap the
 * guest button, print the token that the login callback receives.
 * Run it with: mvn test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameHostExample {

    /**
     * init runs in onCreate, so the SDK is set up as soon as the activity is built with setup.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            YogrtSdk.init(this, TestSupport.SDK_KEY);
        }
    }

    @Test
    public void signInAsGuest() throws Exception {
        TestSupport.startServers();
        System.out.println("SDK server: " + TestSupport.server.getUrl() + "  vendor server: " + TestSupport.verifyServer.url());
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A one-element array, so the anonymous callback can hand its token back to the test.
        final AccessToken[] received = new AccessToken[1];
        YogrtSdk.login(game, new YogrtSdk.IYogrtLoginCallback() {
            @Override
            public void onLogin(AccessToken token) {
                received[0] = token;
            }
        });
        YogrtActivity activity = TestSupport.open(game);
        TestSupport.idle();

        View decor = activity.getWindow().getDecorView();
        // Native graphics mode is needed for the drawing to hold real pixels; createBitmap would
        // throw if the decor had not been laid out to a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, so the file lands in the
        // build's target folder.
        File png = new File("target/sign-in-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Sign-in screen drawn to " + png.getAbsolutePath());
        printButtons(decor);

        activity.findViewById(R.id.btn_phone_guest).performClick();
        TestSupport.idleUntil(() -> received[0] != null);
        System.out.println("Login callback: uid=" + received[0].getUid() + " type=" + received[0].getType()
                + " token=" + received[0].getToken());
    }

    /**
     * A depth-first walk of the view tree that prints the text of each button that is shown.
     */
    private static void printButtons(View view) {
        if (view instanceof Button && view.isShown()) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
