/*
 * Static helper shared by the screens for facts about this install. init stores the application
 * context that every other method reads, so it must run before any of them. clientInfo and
 * clientHeaders build fresh maps for request bodies and headers. requestPushNotifications
 * registers for push on a worker thread and posts the id through a process-wide queue.
 * createNotification hands a future notification to AlarmManager for NotificationReceiver.
 */
package com.synerio.recargadobleacuba.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * What the screens tell the server about this client: its fields, its headers and its push
 * registration; also schedules local notifications. init(Context) must come first.
 */
public final class ClientUtils {

    private static final String PUSH_SENDER_ID = "recargadobleacuba";
    private static final String DEVICE_ID_KEY = "device_id";

    private static Context sContext;
    /**
     * One queue for the whole process, made on the first push registration; unlike a screen's
     * queue, it is never cancelled on stop.
     */
    private static RequestQueue sRequestQueue;

    private ClientUtils() {
    }

    public static void init(Context context) {
        // The application context, not the caller's, so the static field holds nothing tied to one
        // screen.
        sContext = context.getApplicationContext();
    }

    /** The client's fields for client_init.php; "app" also names the preferences file of promo_id. */
    public static Map<String, String> clientInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("app", sContext.getPackageName());
        // deviceId creates and saves a random id on the first call, so this map has a side effect
        // once.
        info.put("device_id", deviceId());
        info.put("os", "android");
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        return info;
    }

    /** A new map with the saved token and a timestamp; callers add their own headers to it. */
    public static Map<String, String> clientHeaders() {
        Map<String, String> headers = new HashMap<>();
        // An empty string when no token has been saved yet, so the header is always present.
        headers.put(Constants.kHEADER_TOKEN, preferences().getString(Constants.kTOKEN_KEY, ""));
        // Read at each call. Volley calls getHeaders when it sends, so each request gets its own
        // time in milliseconds.
        headers.put(Constants.kHEADER_TIMESTAMP, "" + System.currentTimeMillis());
        return headers;
    }

    /** Gets a push registration id and hands it to the server with the client headers. */
    public static void requestPushNotifications() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // register blocks on the network, hence the worker thread. Any failure here or
                    // while building the request is only logged, with no retry.
                    final String regId = GoogleCloudMessaging.getInstance(sContext).register(PUSH_SENDER_ID);
                    StringRequest request = new StringRequest(Request.Method.POST, Constants.kRDC_S + "client_push.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d(Constants.LOG_TAG, "Push registration: " + response);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e(Constants.LOG_TAG, "Push registration failed: " + error);
                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            return clientHeaders();
                        }

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("regid", regId);
                            return params;
                        }
                    };
                    // Volley runs the listeners on the main thread, and the result is only logged.
                    requestQueue().add(request);
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "Push registration failed", e);
                }
            }
        }).start();
    }

    /** Schedules NotificationReceiver to show this notification at the given date. */
    public static void createNotification(int id, String ticker, String title, String message, Date date) {
        Intent intent = new Intent(sContext, NotificationReceiver.class)
                .putExtra(NotificationReceiver.EXTRA_ID, id)
                .putExtra(NotificationReceiver.EXTRA_TICKER, ticker)
                .putExtra(NotificationReceiver.EXTRA_TITLE, title)
                .putExtra(NotificationReceiver.EXTRA_MESSAGE, message);
        // The request code is the notification id. A second call with the same id updates the
        // extras of the same PendingIntent, and set then replaces the earlier alarm.
        PendingIntent pending = PendingIntent.getBroadcast(sContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time that wakes the device; on newer Android versions set may deliver
        // somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pending);
    }

    /**
     * synchronized because the push thread calls it off the main thread.
     */
    private static synchronized RequestQueue requestQueue() {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(sContext);
        }
        return sRequestQueue;
    }

    private static SharedPreferences preferences() {
        return sContext.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE);
    }

    private static String deviceId() {
        String id = preferences().getString(DEVICE_ID_KEY, null);
        if (id == null) {
            // Made once and saved, so later calls and later launches return the same id until the
            // app's data is cleared.
            id = UUID.randomUUID().toString();
            preferences().edit().putString(DEVICE_ID_KEY, id).apply();
        }
        return id;
    }
}
