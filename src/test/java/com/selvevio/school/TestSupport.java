package com.selvevio.school;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Shadows;

import java.util.List;

/** Points the app at a Supabase stand-in, as the portal does through NativeAppStorage, and waits on threads. StartApp uses it too. */
final class TestSupport {
    static final String ANON_KEY = "test-anon-key";

    interface Condition {
        boolean met() throws Exception;
    }

    private TestSupport() {
    }

    static SupabaseStandIn supabaseFor(Context context) throws Exception {
        SupabaseStandIn supabase = new SupabaseStandIn(ANON_KEY);
        // commit() writes synchronously, so the settings are in place before the caller starts a
        // sync or activity.
        context.getSharedPreferences("selvevio_native_prefs", Context.MODE_PRIVATE).edit()
                .putString("supabase_url", supabase.url()).putString("supabase_anon_key", ANON_KEY).commit();
        return supabase;
    }

    static void saveSession(Context context, String json) {
        context.getSharedPreferences("SelvevioStudentVault", Context.MODE_PRIVATE).edit()
                .putString("saved_student_account", json).commit();
    }

    /** The WebView that the bridge activity shows. */
    static WebView webView(Activity activity) {
        // The BridgeActivity stub makes the WebView the content view, so it is child 0 of
        // android.R.id.content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<Notification> notifications(Context context) {
        // Lists only notifications still posted, so it is empty after cancelAll.
        return Shadows.shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static String title(Notification notification) {
        // A missing title becomes "null" here, so the comparison in shown() works on every
        // notification.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The notification shown with this title, or null. */
    static Notification shown(Context context, String title) {
        for (Notification notification : notifications(context)) {
            if (title.equals(title(notification)))
                return notification;
        }
        return null;
    }

    static void await(Condition condition) throws Exception {
        // 10_000_000_000 ns is 10 s; nanoTime is used because it is not affected by wall-clock
        // changes.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // The condition is tested before the deadline check, so a condition that already holds
        // returns at once, without sleeping.
        while (!condition.met()) {
            // This fails the test with the message once the deadline passes; otherwise the loop
            // polls every 20 ms.
            assertTrue("condition not met in 10 s", System.nanoTime() < deadline);
            Thread.sleep(20);
        }
    }
}
