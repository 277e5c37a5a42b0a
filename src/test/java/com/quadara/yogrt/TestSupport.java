package com.quadara.yogrt;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanrevan.server.VerifyServer;
import com.quadara.yogrt.android.YogrtActivity;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.server.ServerManager;
import com.quadara.yogrt.server.YogrtStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in servers once per JVM, points the SDK at them, and plays the game's part:
 * init from a host activity, then the activity that an entry method starts.
 */
public final class TestSupport {
    public static final String SDK_KEY = "game-sdk-key";
    public static final int LANREVAN_APP_ID = 3001;
    public static final String LANREVAN_KEY = "YOUR_LANREVAN_KEY";
    public static YogrtStubServer server;
    public static VerifyServer verifyServer;

    /**
     * Synchronized and null-guarded, so the servers start once per JVM. Port 0 picks a free port,
     * and the SDK finds both URLs through system properties.
     */
    public static synchronized void startServers() throws Exception {
        if (server == null) {
            server = new YogrtStubServer(SDK_KEY);
            server.start(0);
            System.setProperty("yogrt.http.server", server.getUrl());
            verifyServer = new VerifyServer(Collections.singletonMap(String.valueOf(LANREVAN_APP_ID), LANREVAN_KEY));
            verifyServer.start(0);
            System.setProperty("lanrevan.http.server", verifyServer.url());
        }
    }

    /**
     * A new application per test is a new process for the SDK: the service that ServerManager
     * keeps is built again on this application's preferences, and the last test's screens no
     * longer listen for the token.
     */
    public static Activity initGame() throws Exception {
        startServers();
        // Both statics keep their values across applications, so they are reset by reflection
        // before init.
        Field service = ServerManager.class.getDeclaredField("mYogrtService");
        service.setAccessible(true);
        service.set(null, null);
        Field listeners = YogrtSdk.class.getDeclaredField("mTokenListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        YogrtSdk.init(host, SDK_KEY);
        return host;
    }

    /** The YogrtActivity that the last entry method asked the host to start. */
    public static YogrtActivity open(Activity host) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Null means no activity was asked to start.
        assertNotNull(intent);
        return Robolectric.buildActivity(YogrtActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; replies come on the network threads. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Waits at most 15 seconds, idling every 20 ms. Replies posted from network threads run
        // only when the looper is idled.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /**
     * Runs only the tasks already queued; it does not wait for network replies.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TestSupport() {
    }
}
