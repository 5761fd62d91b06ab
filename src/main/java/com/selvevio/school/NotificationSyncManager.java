/*
 * Shows alerts as local notifications and records each shown alert id in its own preferences file,
 * so an alert posted by the portal or fetched in the background appears only once.
 * doSyncWorkDirect reads the saved student session, asks the REST endpoint for the newest alerts
 * aimed at that student or at everyone, and sends each unseen one through showNotification and
 * then markNotificationAsShown; syncNotifications runs it on a new thread.
 * registerDeviceTokenWithSupabase stores the push token and upserts it together with the current
 * student id. schedulePeriodicSync and scheduleNextAlarm arm the two wake-up paths, and
 * openSupabase builds every request, preferring a URL and key saved in preferences over the
 * built-in defaults.
 */
package com.selvevio.school;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Local notifications, the record of shown notification ids, and the background sync of alerts
 * from Supabase's REST interface (tables notifications and device_tokens).
 */
public final class NotificationSyncManager {
    private static final String TAG = "SelvevioSync";
    /**
     * Shared by initChannels and showNotification; on Android 8 and later a notification posted to
     * a channel id that was never created is not shown, so the two must match.
     */
    private static final String CHANNEL_ID = "selvevio_alerts_v2";
    private static final String PREFS_NAME = "selvevio_native_prefs";
    /**
     * A separate file whose keys are alert ids and whose values are the time each was shown, so
     * contains() alone answers whether an alert was shown.
     */
    private static final String SHOWN_PREFS_NAME = "selvevio_shown_notifications";
    /**
     * Fallbacks only: openSupabase uses these when the preferences hold no non-empty supabase_url
     * or supabase_anon_key.
     */
    private static final String SUPABASE_URL = "https://selvevio.supabase.example";
    private static final String SUPABASE_ANON_KEY = "selvevio-anon-key";
    /**
     * The fixed job id lets schedulePeriodicSync find an existing job, and the fixed request code
     * makes every scheduleNextAlarm call reuse one PendingIntent.
     */
    private static final int SYNC_JOB_ID = 9902;
    private static final int ALARM_REQ_CODE = 9903;
    /**
     * Each sync asks only for this many newest alerts, so older unseen alerts beyond them are not
     * fetched by that sync.
     */
    private static final int FETCH_LIMIT = 20;

    private NotificationSyncManager() {
    }

    /**
     * Creating a channel with an existing id only refreshes its name, so this can run on every
     * start; below Android 8 there are no channels and setPriority in showNotification sets the
     * importance instead.
     */
    public static void initChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "التنبيهات",
                    NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * The id is both the notification id, so a repeat id replaces the earlier notification, and
     * the PendingIntent request code, so each id keeps its own tap intent and deep_link extra.
     */
    public static void showNotification(Context context, String title, String body, String deepLink, int id) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets this start from a service or application context; SINGLE_TOP hands the tap
        // to a running MainActivity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (deepLink != null && !deepLink.isEmpty()) {
            intent.putExtra("deep_link", deepLink);
        }
        // FLAG_UPDATE_CURRENT swaps in the new extras when an id is reused, so a tap never opens a
        // stale deep link.
        PendingIntent tap = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(tap);
        context.getSystemService(NotificationManager.class).notify(id, builder.build());
    }

    public static boolean isNotificationAlreadyShown(Context context, String notifId) {
        // Null or empty ids always count as not shown; the stored time is never read, only whether
        // the key exists.
        return notifId != null && !notifId.isEmpty()
                && context.getSharedPreferences(SHOWN_PREFS_NAME, Context.MODE_PRIVATE).contains(notifId);
    }

    public static void markNotificationAsShown(Context context, String notifId) {
        // apply() writes to disk later but updates the in-memory map at once, so the next
        // isNotificationAlreadyShown call already sees the id.
        if (notifId != null && !notifId.isEmpty()) {
            context.getSharedPreferences(SHOWN_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putLong(notifId, System.currentTimeMillis()).apply();
        }
    }

    /** Stores the token for both getFCMToken calls and upserts it into device_tokens. */
    public static void registerDeviceTokenWithSupabase(Context context, final String token) {
        if (token == null || token.isEmpty())
            return;
        // The application context is kept because the thread can outlive the calling activity.
        final Context app = context.getApplicationContext();
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("fcm_device_token", token).apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String studentId = savedStudentId(app);
                    JSONObject row = new JSONObject();
                    row.put("token", token);
                    // JSONObject.NULL sends an explicit JSON null; putting a Java null would drop
                    // the key from the row.
                    row.put("student_id", studentId != null ? studentId : JSONObject.NULL);
                    row.put("platform", "android");
                    // on_conflict=token with merge-duplicates turns the POST into an upsert on
                    // token, so registering again updates student_id rather than adding a row.
                    HttpURLConnection conn = openSupabase(app, "device_tokens?on_conflict=token", "POST");
                    conn.setRequestProperty("Prefer", "resolution=merge-duplicates");
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(row.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // getResponseCode sends the body and waits for the reply; the response body is
                    // never read.
                    Log.d(TAG, "Device token registration answered " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    // A failure is only logged; nothing retries until the next call.
                    Log.w(TAG, "Device token registration failed: " + e.getMessage());
                }
            }
        }, "selvevio-token").start();
    }

    /** Runs doSyncWorkDirect on a background thread and returns at once. */
    public static void syncNotifications(Context context) {
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                doSyncWorkDirect(app);
            }
        }, "selvevio-sync").start();
    }

    /**
     * Shows, once each, the newest alerts for the saved student, for all_students and for
     * broadcast. Synchronized so that overlapping syncs don't show an alert twice; an interrupt
     * (NotificationJobService.onStopJob) stops it before the next alert.
     */
    public static synchronized void doSyncWorkDirect(Context context) {
        // Without a saved student id there is no target to query, so no request is made.
        String studentId = savedStudentId(context);
        if (studentId == null) {
            Log.d(TAG, "No saved student session, nothing to sync.");
            return;
        }
        try {
            // For student s-3 this builds in.(s-3,all_students,broadcast) and percent-encodes it
            // so the parentheses and commas survive as one query value.
            String target = URLEncoder.encode("in.(" + studentId + ",all_students,broadcast)", "UTF-8");
            HttpURLConnection conn = openSupabase(context, "notifications?select=id,title,body,deep_link&target="
                    + target + "&order=created_at.desc&limit=" + FETCH_LIMIT, "GET");
            int code = conn.getResponseCode();
            // Nothing is marked on a non-200 reply, so the same alerts are tried again on the next
            // sync.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Supabase answered " + code + " to the alerts request");
                conn.disconnect();
                return;
            }
            JSONArray alerts = new JSONArray(readAll(conn.getInputStream()));
            conn.disconnect();
            // Oldest first, so that the newest alert ends on top.
            for (int i = alerts.length() - 1; i >= 0; i--) {
                // The check sits between alerts and not between show and mark, so a stopped sync
                // never leaves an alert shown but unrecorded.
                if (Thread.currentThread().isInterrupted())
                    return;
                JSONObject alert = alerts.getJSONObject(i);
                String id = text(alert, "id");
                // text() maps a missing or JSON-null id to "", and such alerts are skipped because
                // they could never be recorded.
                if (id.isEmpty() || isNotificationAlreadyShown(context, id))
                    continue;
                showNotification(context, text(alert, "title"), text(alert, "body"), text(alert, "deep_link"),
                        Math.abs(id.hashCode()));
                markNotificationAsShown(context, id);
            }
        } catch (Exception e) {
            // An exception stops the remaining alerts, but those already shown stay recorded.
            Log.w(TAG, "Alerts sync failed: " + e.getMessage());
        }
    }

    /** A periodic job for NotificationJobService; a job that is already scheduled stays as it is. */
    public static void schedulePeriodicSync(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An already pending job is left untouched, so repeated calls neither reset its period nor
        // add a second job.
        if (scheduler == null || scheduler.getPendingJob(SYNC_JOB_ID) != null)
            return;
        scheduler.schedule(new JobInfo.Builder(SYNC_JOB_ID, new ComponentName(context, NotificationJobService.class))
                .setPeriodic(getBackgroundIntervalMs())
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** One alarm for NotificationAlarmReceiver, delayMs from now; it replaces the pending one. */
    public static void scheduleNextAlarm(Context context, long delayMs) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null)
            return;
        PendingIntent alarm = PendingIntent.getBroadcast(context, ALARM_REQ_CODE,
                new Intent(context, NotificationAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Elapsed time since boot ignores wall-clock changes; setAndAllowWhileIdle may fire during
        // Doze but the system can delay it. With delayMs 10000 the trigger is elapsedRealtime()
        // plus 10000.
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, alarm);
    }

    public static long getBackgroundIntervalMs() {
        // JobInfo's minimum, fifteen minutes on current platforms, which the tests compare
        // against.
        return JobInfo.getMinPeriodMillis();
    }

    /** The "id" of the session that saveStudentSession stored, or null without one. */
    private static String savedStudentId(Context context) {
        // The empty default makes new JSONObject("") throw, so no session yields null through the
        // catch below.
        String session = context.getSharedPreferences("SelvevioStudentVault", Context.MODE_PRIVATE)
                .getString("saved_student_account", "");
        try {
            String id = text(new JSONObject(session), "id");
            return id.isEmpty() ? null : id;
        } catch (Exception e) {
            return null;
        }
    }

    /** The portal may point the app at another Supabase through NativeAppStorage.setItem. */
    private static HttpURLConnection openSupabase(Context context, String pathAndQuery, String method)
            throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String url = prefs.getString("supabase_url", "");
        String key = prefs.getString("supabase_anon_key", "");
        if (url == null || url.isEmpty())
            url = SUPABASE_URL;
        if (key == null || key.isEmpty())
            key = SUPABASE_ANON_KEY;
        // Trailing slashes are stripped so that, for example, a base ending in "//" still gives a
        // single slash before rest/v1/.
        HttpURLConnection conn = (HttpURLConnection) new URL(url.replaceAll("/+$", "") + "/rest/v1/"
                + pathAndQuery).openConnection();
        conn.setRequestMethod(method);
        // Fifteen-second connect and read limits keep a sync thread from hanging on a dead
        // network.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // The same key goes in both the apikey header and the Bearer token.
        conn.setRequestProperty("apikey", key);
        conn.setRequestProperty("Authorization", "Bearer " + key);
        conn.setRequestProperty("Content-Type", "application/json");
        return conn;
    }

    private static String text(JSONObject object, String name) {
        // isNull is true for an absent key and for JSON null, so neither turns into the text
        // "null" that optString gives for JSONObject.NULL.
        return object.isNull(name) ? "" : object.optString(name);
    }

    /**
     * Reads the whole body into memory as UTF-8 and closes the stream in finally, even when a read
     * fails.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
