/*
 * Robolectric tests for MainActivity and the two JavaScript interfaces it adds to its WebView,
 * AndroidNativeNotification and NativeAppStorage. start builds the activity through setup, drops
 * the activities started during setup so nextStarted reports only what a test triggers, and idles
 * the main looper. call finds a public interface method by name and argument count through
 * reflection and invokes it as page script would, then idles again so posted work runs. Each test
 * gets a fresh SupabaseStandIn and checks results through shadows: loaded URLs, evaluated
 * JavaScript, started intents, notifications, content resolver inserts and download requests.
 */
package com.selvevio.school;

import static com.selvevio.school.TestSupport.await;
import static com.selvevio.school.TestSupport.notifications;
import static com.selvevio.school.TestSupport.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load; relative links are also expected to resolve
     * against it.
     */
    private static final String PORTAL = "https://portal.example/school";
    /**
     * The bytes inside every base64 data URL, compared with what ends up in Downloads or the
     * cache.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    private SupabaseStandIn supabase;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void pointAtSupabase() throws Exception {
        supabase = TestSupport.supabaseFor(context);
    }

    @After
    public void stopSupabase() {
        supabase.close();
    }

    private void start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the bridges and the first
        // sync are in place before the test continues.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Dropping activities started during setup makes a later null from nextStarted mean that
        // the call under test started nothing.
        shadowOf(activity).clearNextStartedActivities();
        webView = TestSupport.webView(activity);
        idle();
    }

    private void start() {
        start(new Intent(context, MainActivity.class));
    }

    private static void idle() {
        // Runs tasks the activity posted to the main thread, such as evaluateJavascript calls and
        // toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method of a JavaScript interface as the portal would. */
    private Object call(String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getMethods()) {
            // Only name and argument count are matched and the first hit wins; primitive results
            // come back boxed, so tests compare with Integer and Boolean values.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                Object result = m.invoke(target, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    private Object portal(String method, Object... args) throws Exception {
        return call("AndroidNativeNotification", method, args);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String lastJavascript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static String base64Pdf() {
        // A data URL whose base64 part decodes back to PDF.
        return "data:application/pdf;base64," + Base64.encodeToString(PDF, Base64.DEFAULT);
    }

    @Test
    public void startOpensThePortalWithBridgesAndSyncs() throws Exception {
        supabase.insert("notifications", "{\"target\":\"all_students\",\"title\":\"Welcome\",\"body\":\"Term starts\"}");
        TestSupport.saveSession(context, "{\"id\":\"s-1\"}");
        start();
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        // FLAG_SECURE is expected on the window, which blocks screenshots of the portal.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" SelvevioApp/1.0"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidNativeNotification"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("NativeAppStorage"));
        assertEquals(1, shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("selvevio_alerts_v2"));
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The all_students alert reaches the saved student s-1 through the sync started by the
        // activity.
        await(() -> notifications(context).size() == 1);
        assertEquals("Welcome", title(notifications(context).get(0)));

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        // Cancelling every job and then pausing and resuming must schedule the periodic job again,
        // so resume repeats the scheduling.
        scheduler.cancelAll();
        controller.pause().resume();
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void fcmTokenIsStoredRegisteredSubscribedAndHandedToThePortal() throws Exception {
        start();
        // The token is read from the same preferences file that registerDeviceTokenWithSupabase
        // writes.
        String token = context.getSharedPreferences("selvevio_native_prefs", Context.MODE_PRIVATE)
                .getString("fcm_device_token", "");
        assertFalse(token.isEmpty());
        assertEquals(token, portal("getFCMToken"));
        assertEquals(token, call("NativeAppStorage", "getFCMToken"));
        // The token is handed over through a guarded script that does nothing when the page has no
        // onFCMTokenReady, and swallows errors from it.
        assertEquals("try { if (window.onFCMTokenReady) { window.onFCMTokenReady('" + token + "'); } } catch (_) {}",
                lastJavascript());
        await(() -> supabase.select("device_tokens", "token=eq." + token).length() == 1);
        assertEquals("android", supabase.select("device_tokens", "token=eq." + token).getJSONObject(0).get("platform"));
        String log = ShadowLog.getLogsForTag("MainActivity").toString();
        // Topic subscriptions are checked only through the log lines MainActivity writes.
        assertTrue(log.contains("Subscription to all_students: true"));
        assertTrue(log.contains("Subscription to broadcast: true"));
    }

    @Test
    public void deepLinkFromANotificationTapReachesThePortal() throws Exception {
        start(new Intent(context, MainActivity.class).putExtra("deep_link", "/alerts/7"));
        assertEquals("/alerts/7", portal("getPendingDeepLink"));
        // A pending deep link is consumed by its first read; the second read gives "".
        assertEquals("", portal("getPendingDeepLink"));

        controller.newIntent(new Intent(context, MainActivity.class).putExtra("deep_link", "/news/it's"));
        idle();
        // The apostrophe must reach the script escaped as \' inside the single-quoted argument,
        // and the link is also kept as pending for a later read.
        assertTrue(lastJavascript().contains("window.handleNotificationDeepLink('/news/it\\'s')"));
        assertEquals("/news/it's", portal("getPendingDeepLink"));
    }

    @Test
    public void webPostedNotificationsAreShownAndRecorded() throws Exception {
        start();
        portal("postNotificationWithId", "n-1", "Homework", "Math page 4", "/homework/1");
        // Posting with an id records it as shown; markNotificationShown records n-2 without
        // showing anything.
        assertEquals(true, portal("isNotificationShown", "n-1"));
        assertEquals(false, portal("isNotificationShown", "n-2"));
        portal("markNotificationShown", "n-2");
        assertEquals(true, portal("isNotificationShown", "n-2"));
        Notification shown = notifications(context).get(0);
        assertEquals("Homework", title(shown));

        // The tap intent must open MainActivity carrying the posted deep link.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/homework/1", tap.getStringExtra("deep_link"));

        // The looper clock moves 5 ms before the id-less post, and the test then expects a second
        // notification rather than a replacement of the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        portal("postNotification", "Trip", "Bus at 8", "");
        assertEquals(2, notifications(context).size());
    }

    @Test
    public void nativeStorageKeepsItemsForTheWeb() throws Exception {
        start();
        call("NativeAppStorage", "setItem", "lang", "ar");
        call("NativeAppStorage", "setItem", "theme", "dark");
        assertEquals("ar", call("NativeAppStorage", "getItem", "lang"));
        call("NativeAppStorage", "removeItem", "lang");
        assertNull(call("NativeAppStorage", "getItem", "lang"));
        call("NativeAppStorage", "clear");
        assertNull(call("NativeAppStorage", "getItem", "theme"));
        // After clear the storage interface is expected to give "" for the token.
        assertEquals("", call("NativeAppStorage", "getFCMToken"));
    }

    @Test
    public void savedSessionSyncsAtOnceAndReRegistersTheToken() throws Exception {
        // An alert aimed at s-42 matches no one until that session is saved, so its notification
        // proves the save triggered a sync.
        supabase.insert("notifications", "{\"target\":\"s-42\",\"title\":\"Exam\",\"body\":\"Tomorrow\",\"deep_link\":\"/exams\"}");
        start();
        String token = (String) portal("getFCMToken");
        await(() -> supabase.select("device_tokens", "token=eq." + token).length() == 1);

        String session = "{\"id\":\"s-42\",\"name\":\"Mina\"}";
        portal("saveStudentSession", session);
        assertEquals(session, portal("getStudentSession"));
        await(() -> notifications(context).size() == 1);
        assertEquals("Exam", title(notifications(context).get(0)));
        // Saving the session must register the token again with student_id s-42, and the upsert
        // must leave a single row.
        await(() -> "s-42".equals(supabase.select("device_tokens", "token=eq." + token)
                .getJSONObject(0).opt("student_id")));
        assertEquals(1, supabase.select("device_tokens", "select=*").length());

        portal("clearStudentSession");
        assertEquals("", portal("getStudentSession"));
    }

    @Test
    public void emptyOrNullSessionClearsTheVault() throws Exception {
        start();
        // Each of an empty string, a padded empty object and the text null must clear a saved
        // session.
        for (String empty : new String[] { "", " {} ", "null" }) {
            portal("saveStudentSession", "{\"id\":\"s-1\"}");
            portal("saveStudentSession", empty);
            assertEquals("", portal("getStudentSession"));
        }
    }

    @Test
    public void appFactsForTheWeb() throws Exception {
        start();
        assertEquals(12, portal("getAppVersionCode"));
        assertEquals("1.1.0", portal("getAppVersionName"));
        // Robolectric grants no runtime permission by default, so hasPermission is false until
        // grantPermissions.
        assertEquals(false, portal("hasPermission"));
        portal("requestPermission");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(true, portal("hasPermission"));
        assertEquals(true, portal("isBatteryOptimizationIgnored"));
        portal("requestBatteryOptimization");
        assertEquals(true, portal("isNativeSupported"));
    }

    @Test
    public void linksOpenInChrome() throws Exception {
        start();
        portal("openExternalBrowser", "https://portal.example/files/timetable.pdf");
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // External links are expected to go to the com.android.chrome package with an ACTION_VIEW
        // intent, downloads from the WebView included.
        assertEquals("com.android.chrome", opened.getPackage());
        assertEquals("https://portal.example/files/timetable.pdf", opened.getDataString());

        shadowOf(webView).getDownloadListener().onDownloadStart("https://portal.example/files/book.pdf",
                "agent", "attachment", "application/pdf", 10);
        idle();
        assertEquals("https://portal.example/files/book.pdf", nextStarted().getDataString());
    }

    @Test
    public void relativeLinksResolveAgainstThePortalAndBlobDataBlankAreIgnored() throws Exception {
        start();
        portal("openExternalBrowser", "//docs/rules.pdf");
        // A leading double slash is treated as a portal-relative path, not a scheme-relative host.
        assertEquals(PORTAL + "/docs/rules.pdf", nextStarted().getDataString());
        // blob and data URLs and blank strings start nothing, and a blob download is ignored too.
        for (String ignored : new String[] { "blob:https://portal.example/1", "data:text/plain,hi", "  " }) {
            portal("openExternalBrowser", ignored);
            assertNull(nextStarted());
        }
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://portal.example/2", "", "", "", 0);
        idle();
        assertNull(nextStarted());
    }

    /** One test: androidx.core's FileProvider keeps its roots for the process, and each test has its own cache. */
    @Test
    public void pdfsOpenInTheBrowserOrAViewerElseGoToDownloads() throws Exception {
        start();
        portal("openPdfDocument", "https://portal.example/files/guide.pdf", "guide");
        assertEquals("https://portal.example/files/guide.pdf", nextStarted().getDataString());

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registers the stream for the first row the resolver inserts into Downloads, so the saved
        // bytes can be read back.
        shadowOf(context.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
        // With no PDF viewer installed a data URL is saved to Downloads under its given name,
        // followed by a notification and a toast.
        portal("openPdfDocument", base64Pdf(), "notes.PDF");
        assertNull(nextStarted());
        assertEquals("notes.PDF", shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertArrayEquals(PDF, saved.toByteArray());
        assertEquals("✝ تم تنزيل الكتاب بنجاح", title(notifications(context).get(0)));
        assertEquals("✓ تم تنزيل الكتاب بنجاح في مجلد التحميلات (Downloads)", ShadowToast.getTextOfLatestToast());

        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Once a viewer exists the PDF goes to the cache's documents folder instead; the path part
        // is dropped, .pdf is added, and the space is encoded as %20 in the FileProvider URI.
        portal("openPdfDocument", base64Pdf(), "reports/Term 1");
        Intent view = nextStarted();
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.parse("content://com.selvevio.school.fileprovider/documents/Term%201.pdf"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(PDF, Files.readAllBytes(new File(context.getCacheDir(), "documents/Term 1.pdf").toPath()));
    }

    @Test
    public void savePdfDownloadsUrlsAndSendsDriveLinksToTheBrowser() throws Exception {
        start();
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        // The file-sharing URL in the first call bypasses DownloadManager and opens in the
        // browser.
        portal("savePdfToDownloads", "https://drive.google.com/file/d/abc/view", "book");
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertEquals("https://drive.google.com/file/d/abc/view", nextStarted().getDataString());

        // A plain URL is queued with DownloadManager; the backslash path is cut to its last part
        // and .pdf is added.
        portal("savePdfToDownloads", "https://portal.example/files/b.pdf", "C:\\books\\Psalms");
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Psalms.pdf", shadowOf(shadowOf(downloads).getRequest(0)).getTitle());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath()
                .endsWith("Download/Selvevio/Psalms.pdf"));

        // A null name falls back to document.pdf in Download/Selvevio.
        portal("savePdfToDownloads", base64Pdf(), null);
        assertEquals("document.pdf", shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/Selvevio", shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
    }

    @Test
    public void networkChangesReachThePortal() throws Exception {
        start();
        ConnectivityManager.NetworkCallback callback = shadowOf(context.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        // Losing and regaining the network must call the page's offline and restored hooks.
        callback.onLost(null);
        idle();
        assertTrue(lastJavascript().contains("window.SelvevioNetwork.showOffline()"));
        callback.onAvailable(null);
        idle();
        assertTrue(lastJavascript().contains("window.SelvevioNetwork.onNetworkRestored()"));

        // With the offline page showing, a returning network must reload the portal itself instead
        // of calling the hooks.
        webView.loadUrl("file:///android_asset/offline.html");
        callback.onAvailable(null);
        idle();
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
    }
}
