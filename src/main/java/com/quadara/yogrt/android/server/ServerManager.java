/*
 * Builds the Retrofit service used by every request, once per process, and signs each outgoing
 * call. getService creates the RestAdapter on first use under the class lock and caches it, so
 * contexts passed on later calls are ignored. The interceptor runs on every request: it reads the
 * stored key and adds the hashed Authorization, timestamp and nonce headers, plus a device id
 * computed once and saved in SharedPref, the version and the stored uid. getDeviceInfo and
 * getAuthorizationHeaders are public and can also be used on their own.
 */
package com.quadara.yogrt.android.server;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.utils.Build;
import com.quadara.yogrt.android.utils.ExecutorCreator;
import com.quadara.yogrt.commons.util.GeneratorUtils;
import com.quadara.yogrt.commons.util.HashUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

public class ServerManager {
    private static YogrtService mYogrtService = null;

    /**
     * Synchronized so that two threads racing on the first call cannot build two adapters.
     */
    public synchronized static YogrtService getService(final Context context) {
        if (mYogrtService == null) {

            final Context applicationContext = context.getApplicationContext();
            String url = Build.getHttpServer();
            // Turns off HTTP keep-alive for the whole process, in line with the Connection: close
            // header added to each request.
            System.setProperty("http.keepAlive", "false");
            UrlConnectionClient client = new UrlConnectionClient() {
                @Override
                protected HttpURLConnection openConnection(Request request) throws IOException {
                    HttpURLConnection connection = super.openConnection(request);
                    // Only the connect timeout is set, at 10 seconds; the read timeout stays at
                    // the client's default.
                    connection.setConnectTimeout(10000);
                    return connection;
                }
            };
            // BASIC keeps the SDK key and other auth headers out of the log
            RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.BASIC;

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setClient(client)
                    .setEndpoint(url)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String s) {
                            // Every Retrofit log line is written at error level under the Retrofit
                            // tag.
                            Log.e("Retrofit", s);
                        }
                    })
                    .setExecutors(ExecutorCreator.getExecutor(), ExecutorCreator.getExecutor())
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade requestFacade) {
                            // The key is read again on every request, so a key saved after
                            // getService still takes effect; a fresh timestamp and nonce make each
                            // signature different.
                            String key = SharedPref.read("yogrt_key", applicationContext);
                            Map<String, String> headers = getAuthorizationHeaders(key);
                            for (Map.Entry<String, String> pair : headers.entrySet()) {
                                // Only header names are logged, never their values.
                                Log.i("ServerManager","key : " + pair.getKey());
                                requestFacade.addHeader(pair.getKey(), pair.getValue());
                            }
                            String deviceId = SharedPref.read("X-abn-deviceid", applicationContext);

                            // The id is worked out only when none is stored, then saved, so later
                            // requests reuse the same value.
                            if (TextUtils.isEmpty(deviceId)) {
                                deviceId = getDeviceInfo(applicationContext);
                                SharedPref.write("X-abn-deviceid", deviceId, applicationContext);
                            }
                            requestFacade.addHeader("X-abn-deviceid", deviceId);
                            requestFacade.addHeader("X-abn-version", String.valueOf(Build.getVersion()));
                            requestFacade.addHeader("X-abn-uid", SharedPref.read("uid", applicationContext));

                            requestFacade.addHeader("Connection", "close");

                        }
                    })
                    .setLogLevel(logLevel)
                    .build();
            mYogrtService = restAdapter.create(YogrtService.class);
        }
        return mYogrtService;
    }

    /**
     * Takes the IMEI, else the Wi-Fi MAC, else ANDROID_ID as the base, then appends "-" and the
     * MAC; for example, with no IMEI and MAC m the result is "m-m". Any exception thrown on the
     * way, such as a SecurityException, falls back to a random UUID.
     */
    public static String getDeviceInfo(Context context) {
        String did;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String IMEI = tm.getDeviceId();
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            String macAdd = wifiInf.getMacAddress();

            did = IMEI;
            if (TextUtils.isEmpty(did)) {
                did = macAdd;
            }
            if (TextUtils.isEmpty(did)) {
                did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            did += ("-" + macAdd);

        } catch (Exception e) {
            e.printStackTrace();
            did = UUID.randomUUID().toString();
        }

        return did;
    }


    /**
     * Returns a new map on each call: the signature under Authorization, plus the millisecond
     * timestamp and the nonce it was computed from.
     */
    public static Map<String, String> getAuthorizationHeaders(String sdk_key) {

        String timestamp = "" + System.currentTimeMillis();
        String nonce = GeneratorUtils.nonce("");
        String signature = signature(timestamp, sdk_key, String.valueOf(Build.getVersion()), nonce);

        Map<String, String> map = new HashMap<>();
        map.put("Authorization", signature);
        map.put("X-abn-timestamp", timestamp);
        map.put("X-abn-nonce", nonce);
        return map;
    }

    /**
     * Joins timestamp, version, key and nonce in that fixed order with no separators, then passes
     * the result to HashUtils.sha256 and toHex; changing the order changes every signature.
     */
    private static String signature(String timestamp, String sdk_key, String client_version, String nonce) {
        String raw = timestamp + client_version + sdk_key + nonce;
        return HashUtils.toHex(HashUtils.sha256(raw));
    }
}
