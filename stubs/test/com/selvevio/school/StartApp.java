/*
 * The start: Robolectric stands in for the Android host. It starts the Supabase stand-in on a free
 * loopback port, points the app at it (as the portal does through NativeAppStorage), posts one
 * alert as an admin would, launches MainActivity, saves a student session as the portal does after
 * login, and prints what the app shows. Run: mvn -q test -Dtest=StartApp
 */
package com.selvevio.school;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (SupabaseStandIn supabase = TestSupport.supabaseFor(context)) {
            supabase.insert("notifications", "{\"target\":\"all_students\",\"title\":\"Welcome back\","
                    + "\"body\":\"The new term starts on Sunday\",\"deep_link\":\"/announcements\"}");

            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            WebView webView = TestSupport.webView(activity);
            Object portalBridge = shadowOf(webView).getJavascriptInterface("AndroidNativeNotification");
            portalBridge.getClass().getMethod("saveStudentSession", String.class)
                    .invoke(portalBridge, "{\"id\":\"student-1\",\"name\":\"Demo Student\"}");
            TestSupport.await(() -> !TestSupport.notifications(context).isEmpty());

            System.out.println("Supabase stand-in: " + supabase.url());
            System.out.println("URL loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("User agent: " + webView.getSettings().getUserAgentString());
            for (String name : new String[] { "AndroidNativeNotification", "NativeAppStorage" }) {
                Object bridge = shadowOf(webView).getJavascriptInterface(name);
                System.out.println("JavaScript interface " + name + ": " + (bridge != null ? "added" : "missing"));
            }
            System.out.println("Last JavaScript evaluated: " + shadowOf(webView).getLastEvaluatedJavascript());
            System.out.println("Notifications posted: " + TestSupport.notifications(context).size());
            for (Notification notification : TestSupport.notifications(context)) {
                System.out.println("  " + TestSupport.title(notification) + " - "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " (deep link "
                        + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("deep_link") + ")");
            }
        }
    }
}
