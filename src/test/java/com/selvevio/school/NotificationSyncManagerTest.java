package com.selvevio.school;

import static com.selvevio.school.TestSupport.notifications;
import static com.selvevio.school.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NotificationSyncManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SupabaseStandIn supabase;

    @Before
    public void pointAtSupabase() throws Exception {
        supabase = TestSupport.supabaseFor(context);
        supabase.insert("notifications", "{\"target\":\"s-7\",\"title\":\"Grade\",\"body\":\"A+\",\"deep_link\":\"/grades\"}");
        supabase.insert("notifications", "{\"target\":\"s-8\",\"title\":\"Other student\",\"body\":\"\"}");
    }

    @After
    public void stopSupabase() {
        supabase.close();
    }

    @Test
    public void syncShowsTheStudentsNewAlertsOnce() throws Exception {
        // With this broadcast row added, the s-7 session is expected to see exactly Grade and
        // Holiday; the count of 2 also relies on s-8's row being left out.
        supabase.insert("notifications", "{\"target\":\"broadcast\",\"title\":\"Holiday\",\"body\":\"No school\",\"deep_link\":null}");
        TestSupport.saveSession(context, "{\"id\":\"s-7\",\"name\":\"Mina\"}");
        NotificationSyncManager.doSyncWorkDirect(context);
        assertEquals(2, notifications(context).size());
        Notification grade = shown(context, "Grade");
        assertEquals("/grades", shadowOf(grade.contentIntent).getSavedIntent().getStringExtra("deep_link"));
        // The Holiday row's null deep_link is expected to leave the extra off entirely rather than
        // storing an empty or "null" string.
        assertFalse(shadowOf(shown(context, "Holiday").contentIntent).getSavedIntent().hasExtra("deep_link"));

        // Cancelling empties the shadow's list, so a second sync that shows zero proves the
        // manager remembers rows it already showed, not what is currently visible.
        context.getSystemService(NotificationManager.class).cancelAll();
        NotificationSyncManager.doSyncWorkDirect(context);
        assertEquals(0, notifications(context).size());
    }

    @Test
    public void noSessionOrAFailingServerShowsNothing() throws Exception {
        // There is only one assertion at the end, so each of the three runs (no session, wrong key
        // answered with 401, unreachable server) must post nothing and must not throw.
        NotificationSyncManager.doSyncWorkDirect(context);
        TestSupport.saveSession(context, "{\"id\":\"s-7\"}");
        context.getSharedPreferences("selvevio_native_prefs", Context.MODE_PRIVATE).edit()
                .putString("supabase_anon_key", "wrong-key").commit();
        NotificationSyncManager.doSyncWorkDirect(context);
        int closedPort;
        // Port 0 picks a free port, and closing the socket at once leaves a port that will most
        // likely refuse connections, so the last sync meets a connection failure instead of an
        // HTTP error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        context.getSharedPreferences("selvevio_native_prefs", Context.MODE_PRIVATE).edit()
                .putString("supabase_url", "http://127.0.0.1:" + closedPort).commit();
        NotificationSyncManager.doSyncWorkDirect(context);
        assertEquals(0, notifications(context).size());
    }
}
