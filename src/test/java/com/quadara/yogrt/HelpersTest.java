/*
 * Checks the shared helpers directly against the application context: birth date to age, the date
 * picker bounds, history time, Twitter text, SharedPref and the signed request headers. Dates are
 * built relative to today through born, so the expected ages hold on whatever day the tests run.
 * The last test also starts TestSupport's servers and swaps the yogrt.http.server property for a
 * server that records headers, then restores the property and reinitialises the game in finally,
 * so later tests get the usual setup.
 */
package com.quadara.yogrt;

import android.content.Context;

import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.request.GetTransactionIdRequest;
import com.quadara.yogrt.android.server.ServerManager;
import com.quadara.yogrt.android.utils.Build;
import com.quadara.yogrt.android.utils.ShareTools;
import com.quadara.yogrt.android.utils.TimestampUtils;
import com.quadara.yogrt.android.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/** The helpers that the screens and payments rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Today's date years ago, plus days, as dd/MM/yyyy. */
    private static String born(int years, int days) {
        // The year is set back first and the days added after, so born(20, 1) is one day short of
        // 20 years and gives age 19.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - years);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());
    }

    @Test
    public void birthDatesGiveAgesClampedToTheLimits() {
        // Runs the same cases through TimestampUtils and Tools, which must agree.
        for (int tools = 0; tools < 2; tools++) {
            int[] ages = new int[5];
            String[] dates = {born(20, 0), born(5, 0), born(150, 0), "", "20 May"};
            for (int i = 0; i < dates.length; i++) {
                ages[i] = tools == 0 ? TimestampUtils.birthdateToAge(context, dates[i])
                        : Tools.birthdateToAge(context, dates[i]);
            }
            // 20 stays 20, 5 is raised to 13 and 150 lowered to 100; the empty date gives 0 and
            // the unparsable one -1.
            assertEquals("[20, 13, 100, 0, -1]", Arrays.toString(ages));
        }
        assertEquals(20, TimestampUtils.birthdateToActualAge(born(20, 0)));
        assertEquals(19, TimestampUtils.birthdateToActualAge(born(20, 1)));
        // The actual age is not clamped: 4 stays 4.
        assertEquals(4, TimestampUtils.birthdateToActualAge(born(4, 0)));
        assertEquals(0, TimestampUtils.birthdateToActualAge(""));
        assertEquals(-1, TimestampUtils.birthdateToActualAge("yesterday"));
    }

    @Test
    public void calendarBoundsAndHistoryTime() {
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(TimestampUtils.getCalendarMinDate(context));
        Calendar max = Calendar.getInstance();
        max.setTimeInMillis(TimestampUtils.getCalendarMaxDate(context));
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        // The earliest date is 100 years ago at the start of the day and the latest 13 years ago
        // at its last millisecond, the same limits the age clamp uses.
        assertEquals(born(100, 0) + " 00:00:00.000", format.format(min.getTime()));
        assertEquals(born(13, 0) + " 23:59:59.999", format.format(max.getTime()));

        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, 5, 23, 30);
        // Only the date is shown, as yyyy.MM.dd; 23:30 local time stays on the 5th.
        assertEquals("2024.03.05", TimestampUtils.getHistoryTime(time.getTimeInMillis()));
    }

    @Test
    public void twitterTextIsCutAt100Characters() {
        // 150 NUL characters, each turned into 'a'.
        String longText = new String(new char[150]).replace('\0', 'a');
        String hundred = longText.substring(0, 100);
        // Text over 100 characters is cut to 99 plus "..."; exactly 100 is left as is.
        assertEquals(longText.substring(0, 99) + "...", ShareTools.getTwitterString(context, longText, null, null, null));
        assertEquals(hundred, ShareTools.getTwitterString(context, hundred, null, null, null));
        // Location, a [pic] marker for images and the link are appended in this exact spacing.
        assertEquals("Hi ( At Jakarta )  [pic]  - http://l.example/1",
                ShareTools.getTwitterString(context, "Hi", Collections.singletonList("p.png"), "http://l.example/1", "Jakarta"));
        // Empty text with a picture becomes the shared-photo text.
        assertEquals("Shared a photo", ShareTools.getTwitterString(context, "", Collections.singletonList("p.png"), null, null));
    }

    @Test
    public void sharedPrefWritesReadsAndRemoves() {
        // A missing key reads as SharedPref.EMPTY, or as the given default.
        assertEquals(SharedPref.EMPTY, SharedPref.read("nick", context));
        assertEquals("none", SharedPref.read("nick", context, "none"));
        SharedPref.write("nick", "Ann", context);
        assertEquals("Ann", SharedPref.read("nick", context));
        SharedPref.remove("nick", context);
        assertEquals(SharedPref.EMPTY, SharedPref.read("nick", context));
    }

    @Test
    public void authorizationHeadersAreSignedWithTheKey() throws Exception {
        Map<String, String> first = ServerManager.getAuthorizationHeaders("game-key");
        Map<String, String> second = ServerManager.getAuthorizationHeaders("game-key");
        for (Map<String, String> headers : Arrays.asList(first, second)) {
            // The signature is SHA-256 over timestamp, SDK version, key and nonce in that order,
            // as 64 lower-case hex digits; %064x keeps leading zeros.
            String raw = headers.get("X-abn-timestamp") + Build.getVersion() + "game-key" + headers.get("X-abn-nonce");
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8));
            assertEquals(String.format("%064x", new BigInteger(1, hash)), headers.get("Authorization"));
        }
        // Two calls get different nonces, so the signatures differ even within one timestamp.
        assertNotEquals(first.get("X-abn-nonce"), second.get("X-abn-nonce"));

        // A request carries the signature, never the key it is signed with.
        TestSupport.startServers();
        // Port 0 lets the system pick a free port; the handler records the headers and answers
        // 500.
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final Headers[] sent = new Headers[1];
        capture.createContext("/", exchange -> {
            sent[0] = exchange.getRequestHeaders();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        capture.start();
        // Kept so finally can put the usual server back.
        String server = System.getProperty("yogrt.http.server");
        try {
            System.setProperty("yogrt.http.server", "http://127.0.0.1:" + capture.getAddress().getPort() + "/");
            // Reinitialised after the property switch so the request goes to the capturing server.
            TestSupport.initGame();
            GetTransactionIdRequest request = new GetTransactionIdRequest();
            request.setRequst(new GetTransactionIdRequest.Request());
            // The request is sent only for its headers; the 500 reply is not checked.
            request.run();
            TestSupport.idleUntil(() -> sent[0] != null);
        } finally {
            System.setProperty("yogrt.http.server", server);
            capture.stop(0);
            // Reinitialises against the restored server.
            TestSupport.initGame();
        }
        assertNotNull(sent[0].getFirst("Authorization"));
        // No header value may hold the SDK key itself.
        for (List<String> values : sent[0].values()) {
            assertFalse(values.toString(), values.contains(TestSupport.SDK_KEY));
        }
    }
}
