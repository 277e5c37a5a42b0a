/*
 * Drives phone registration end to end through the SDK's screens, against the server that
 * TestSupport starts. The flow enters country code and number, fails once with a wrong code, waits
 * out the resend delay, resends, and enters the right code. It then fills the profile with a
 * picked photo, gender, birthday and password. Afterwards it checks the callback's token and
 * fetches the uploaded photo back from its profile URL. A direct password login reads the stored
 * gender, and a second attempt with the same number must be refused. Both attempts go through
 * enterNumber.
 */
package com.quadara.yogrt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtActivity;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.fragment.FragmentSwitcher;
import com.quadara.yogrt.android.fragment.RegisterProfileFragment;
import com.quadara.yogrt.android.fragment.RegisterSecurityFragment;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Random;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone registration: number, code, profile, then registered and signed in; the same number cannot register again. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegistrationTest {

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Opens the sign-in screen that login asks the host to start, chooses phone registration,
     * fills country code 62 and the number, and submits. It returns without waiting for the reply,
     * so callers idle until the next screen or toast appears.
     */
    private static YogrtActivity enterNumber(Activity game, YogrtSdk.IYogrtLoginCallback callback, String phone) {
        YogrtSdk.login(game, callback);
        YogrtActivity activity = TestSupport.open(game);
        TestSupport.idle();
        activity.findViewById(R.id.btn_phone_regist).performClick();
        TestSupport.idle();
        type(activity.getWindow().getDecorView(), R.id.edit_country_code, "62");
        type(activity.getWindow().getDecorView(), R.id.edit_phone, phone);
        activity.findViewById(R.id.btn_next).performClick();
        return activity;
    }

    @Test
    public void registersPhoneUserAndSignsIn() throws Exception {
        Activity game = TestSupport.initGame();
        final AccessToken[] received = new AccessToken[1];
        // The suffix ranges from 10000000 to 99999998, so the number is "81" followed by eight
        // digits. It is new on each run, so the server, which lives for the whole JVM, does not
        // reject it as already used.
        String phone = "81" + (10000000 + new Random().nextInt(89999999));
        YogrtActivity activity = enterNumber(game, token -> received[0] = token, phone);
        // The code request is answered on a network thread, so the test polls the main looper
        // until the security screen is added.
        TestSupport.idleUntil(() -> FragmentSwitcher.getFragment(activity, RegisterSecurityFragment.class) != null);
        View security = FragmentSwitcher.getFragment(activity, RegisterSecurityFragment.class).getView();
        TextView resend = (TextView) security.findViewById(R.id.txt_resend);
        // Right after the code is sent, resend is disabled, and submit stays disabled while the
        // code field is empty.
        assertFalse(resend.isEnabled());
        assertEquals("", ((TextView) security.findViewById(R.id.edit_security_code)).getText().toString());
        assertFalse(security.findViewById(R.id.btn_submit).isEnabled());
        // Reads the code the server issued for this number and types a different one, so the
        // submit is certain to fail. "1111" is used only when the real code is "0000".
        String code = TestSupport.server.lastCode("62", phone);
        type(security, R.id.edit_security_code, "0000".equals(code) ? "1111" : "0000");
        security.findViewById(R.id.btn_submit).performClick();
        TestSupport.idleUntil(() -> activity.getString(R.string.invalid_vercode).equals(ShadowToast.getTextOfLatestToast()));

        // Six seconds of main-looper time are enough for resend to become enabled again, showing
        // the resend text.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(resend.isEnabled());
        assertEquals(activity.getString(R.string.resend), resend.getText().toString());
        resend.performClick();
        // Resend disables itself once a new code is requested, and the lastCode call below then
        // returns that newer code.
        TestSupport.idleUntil(() -> !resend.isEnabled());
        type(security, R.id.edit_security_code, TestSupport.server.lastCode("62", phone));
        security.findViewById(R.id.btn_submit).performClick();
        TestSupport.idleUntil(() -> FragmentSwitcher.getFragment(activity, RegisterProfileFragment.class) != null);
        View profile = FragmentSwitcher.getFragment(activity, RegisterProfileFragment.class).getView();

        // Builds a 40x40 JPEG in memory and serves it at a content URI, so the picked photo can be
        // read back through the content resolver.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] photo = jpeg.toByteArray();
        Uri uri = Uri.parse("content://photos/avatar.jpg");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        profile.findViewById(R.id.choose_photo).performClick();
        // choose_photo must start an ACTION_OPEN_DOCUMENT picker. The test answers that picker
        // with the URI, as if the user had chosen the file.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        type(profile, R.id.edit_name, "Ana Phone");
        profile.findViewById(R.id.layout_female).performClick();
        profile.findViewById(R.id.layout_birthdate).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so (1995, 0, 5) is 5 January 1995. The token reports it day
        // first as "5/1/1995".
        dialog.updateDate(1995, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        type(profile, R.id.edit_password, "secret1");
        profile.findViewById(R.id.btn_next).performClick();
        TestSupport.idleUntil(() -> received[0] != null);
        assertEquals("MOBILE", received[0].getType());
        assertEquals("Ana Phone", received[0].getName());
        assertEquals("5/1/1995", received[0].getBirthday());
        // A finished registration closes the SDK activity.
        assertTrue(activity.isFinishing());
        // Reads the profile URL to its end one byte at a time, so the stored avatar can be
        // compared exactly with the JPEG that was picked.
        InputStream in = new URL(received[0].getProfileUrl()).openStream();
        ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            uploaded.write(b);
        }
        in.close();
        assertArrayEquals(photo, uploaded.toByteArray());
        // Logs in by country code, number and password to read the gender stored from the
        // layout_female choice.
        LoginRequest.Request request = new LoginRequest.Request();
        request.userType = "MOBILE";
        request.countryCode = "62";
        request.mobileNumber = phone;
        request.password = "secret1";
        LoginRequest login = new LoginRequest();
        login.setRequest(request, request.password);
        login.run();
        TestSupport.idleUntil(() -> login.getResponse() != null);
        assertEquals("FEMALE", ((LoginRequest.Response) login.getResponse().getData()).gender);

        // Clearing the token makes the next login start signed out. No callback is passed because
        // only the refusal toast is checked.
        YogrtSdk.setToken(null);
        YogrtActivity again = enterNumber(game, null, phone);
        TestSupport.idleUntil(() -> again.getString(R.string.phone_already_used).equals(ShadowToast.getTextOfLatestToast()));
    }
}
