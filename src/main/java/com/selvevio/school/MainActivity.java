/*
 * Hosts the school web portal inside a Capacitor bridge activity and connects its WebView to
 * native Android services. onCreate sets a window flag, a user-agent marker and a download
 * listener, registers two JavaScript interfaces and a network callback, handles any deep-link
 * intent, starts notification syncing through NotificationSyncManager and fetches the FCM token.
 * onResume repeats the interface registration, the permission request and the sync. Web code calls
 * the annotated methods of the "AndroidNativeNotification" and "NativeAppStorage" objects, and
 * native code calls window functions through evaluateJavascript. The static pendingDeepLink is
 * shared between intent handling and getPendingDeepLink, and the "selvevio_native_prefs" file is
 * shared by both interfaces.
 */
package com.selvevio.school;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Activity that owns the Capacitor bridge; `bridge` is inherited from BridgeActivity, and most
 * WebView use here first checks that both the bridge and its WebView are non-null, so a setup step
 * silently does nothing when the WebView does not exist yet.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";
    /**
     * SharedPreferences file used by NativeStorageInterface for arbitrary web keys and read by
     * both getFCMToken methods and saveStudentSession under the key "fcm_device_token".
     */
    private static final String PREFS_NAME = "selvevio_native_prefs";
    private static final String NOTIF_CHANNEL_ID = "selvevio_alerts_v2";
    /**
     * Request code passed with the POST_NOTIFICATIONS runtime permission request.
     */
    private static final int NOTIF_REQ_CODE = 9901;

    // Store pending deep link if app opened from push tap before WebView is ready
    private static String pendingDeepLink = null;

    /**
     * Kept so that onDestroy can unregister the same callback object that setupNetworkMonitoring
     * registered; it stays null if that setup threw before assigning it.
     */
    private android.net.ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before all setup steps below; each of them returns without effect if the bridge or
        // its WebView is still null at this point.
        super.onCreate(savedInstanceState);

        // Disable screenshots / screen recording for security
        try {
            // Passing FLAG_SECURE as both value and mask turns on only that flag and leaves the
            // other window flags as they were; a failure is ignored so that startup continues.
            getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SECURE,
                    android.view.WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception ignored) {
        }

        // Setup User-Agent
        setupAppUserAgent();

        // 1. Setup downloads listener
        setupWebViewDownloadListener();

        // 2. Setup JS Bridge & native fallback notifications
        setupNativeNotificationBridge();

        // 3. Setup secure storage bridge
        setupNativeStorageBridge();

        // 4. Setup Native Network Callback for offline/online screen handling
        setupNetworkMonitoring();

        // 5. Handle deep-link intent (notification tap while process is cold)
        handleDeepLinkIntent(getIntent());

        // 6. Ensure Notification Channels exist
        NotificationSyncManager.initChannels(this);

        // 7. Schedule periodic background syncing
        NotificationSyncManager.schedulePeriodicSync(this);

        // 8. Fetch the latest alerts immediately
        NotificationSyncManager.syncNotifications(this);

        // 9. Initialize Firebase Cloud Messaging — wrapped in try/catch
        try {
            // The token fetch is asynchronous and the listener runs on completion, so this
            // try/catch only covers exceptions thrown while starting the request, such as
            // getInstance failing when Firebase is not initialised.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // The success branch needs both a successful task and a non-null
                            // token; any other outcome goes to the else branch below.
                            if (task.isSuccessful() && task.getResult() != null) {
                                // The token is used three ways in turn: registered through
                                // NotificationSyncManager, followed by two topic subscriptions,
                                // and then handed to the web page.
                                String token = task.getResult();
                                Log.d(TAG, "FCM Device Token retrieved successfully");

                                // Save to Supabase
                                NotificationSyncManager.registerDeviceTokenWithSupabase(MainActivity.this, token);

                                // Auto-subscribe to general topics so broadcast notifications always reach all
                                // devices
                                FirebaseMessaging.getInstance().subscribeToTopic("all_students")
                                        .addOnCompleteListener(t -> Log.d(TAG,
                                                "Subscription to all_students: " + t.isSuccessful()));
                                // Each topic subscription completes on its own, and its result is
                                // only logged; a failed subscription is not retried until the next
                                // onCreate.
                                FirebaseMessaging.getInstance().subscribeToTopic("broadcast")
                                        .addOnCompleteListener(t -> Log.d(TAG,
                                                "Subscription to broadcast: " + t.isSuccessful()));

                                // Hand the token to the web layer
                                if (bridge != null && bridge.getWebView() != null) {
                                    // The call is posted to the WebView's thread because
                                    // evaluateJavascript must run there; the page receives the
                                    // token only if it defines window.onFCMTokenReady, and any
                                    // script error is swallowed by the injected try/catch.
                                    bridge.getWebView().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bridge.getWebView().evaluateJavascript(
                                                    "try { if (window.onFCMTokenReady) { window.onFCMTokenReady('"
                                                            + token + "'); } } catch (_) {}",
                                                    null);
                                        }
                                    });
                                }
                            } else {
                                // On failure no token is registered or handed to the page.
                                Log.w(TAG, "FCM Token retrieval failed", task.getException());
                                // Still try to subscribe to topics even if token failed
                                try {
                                    // Only the "all_students" topic is attempted on this path,
                                    // with no completion listener, and any exception is dropped.
                                    FirebaseMessaging.getInstance().subscribeToTopic("all_students");
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // Catches only synchronous failures; an asynchronous token failure is logged from the
            // listener above.
            Log.w(TAG, "FCM Topic auto-subscription: " + e.getMessage());
        }

        // Request notification permission on Android 13+
        requestNotificationPermissionIfNeeded();
    }

    @Override
    public void onResume() {
        // The bridge object is registered again on every resume; a JavaScript interface added to a
        // WebView becomes visible to page scripts only after the next page load.
        super.onResume();
        // Re-inject bridge in case WebView was recreated
        setupNativeNotificationBridge();
        // Asks again on every resume while the permission is not granted.
        requestNotificationPermissionIfNeeded();
        // Ensure periodic sync job is active
        NotificationSyncManager.schedulePeriodicSync(this);
        // Fetch the latest alerts immediately when app is brought to foreground
        NotificationSyncManager.syncNotifications(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters only when a callback was created, and ignores errors such as the callback
        // never having been registered.
        if (networkCallback != null) {
            try {
                getSystemService(android.net.ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest intent
        // instead of the one that first launched the activity.
        setIntent(intent);
        handleDeepLinkIntent(intent);
    }

    /**
     * Extract deep_link from notification tap intent and either navigate
     * the WebView immediately (if ready) or store it for later injection.
     */
    private void handleDeepLinkIntent(Intent intent) {
        // Returns without change for a null intent, a missing "deep_link" extra, or a null or
        // empty value, so an earlier pendingDeepLink is kept in those cases.
        if (intent == null)
            return;
        if (!intent.hasExtra("deep_link"))
            return;
        String deepLink = intent.getStringExtra("deep_link");
        if (deepLink == null || deepLink.isEmpty())
            return;

        // Stored even when navigation is tried immediately, so getPendingDeepLink can still return
        // it once; only that getter clears it.
        pendingDeepLink = deepLink;
        // Try to navigate immediately if WebView exists
        if (bridge != null && bridge.getWebView() != null) {
            // Backslashes are doubled before single quotes are escaped so the added escape
            // characters are not doubled again; a'b\c becomes a\'b\\c inside the quoted literal.
            // If the page has no handleNotificationDeepLink, the link is assigned to location.hash
            // instead.
            bridge.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    bridge.getWebView().evaluateJavascript(
                            "try { " +
                                    "if (window.handleNotificationDeepLink) { window.handleNotificationDeepLink('"
                                    + deepLink.replace("\\", "\\\\").replace("'", "\\'") + "'); } " +
                                    "else { window.location.hash = '"
                                    + deepLink.replace("\\", "\\\\").replace("'", "\\'") + "'; } " +
                                    "} catch (_) {}",
                            null);
                }
            });
        }
        // If WebView isn't ready, JS bridge will pick up pendingDeepLink via
        // getPendingDeepLink()
    }

    /**
     * Change WebView's User-Agent so the JS layer can detect we are running
     * inside the native Android App and route links/notifications properly.
     */
    private void setupAppUserAgent() {
        // Runs once from onCreate; any exception leaves the default user agent in place.
        try {
            if (bridge != null && bridge.getWebView() != null) {
                android.webkit.WebSettings settings = bridge.getWebView().getSettings();
                String defaultUA = settings.getUserAgentString();
                // The contains check prevents the marker from being appended twice if the settings
                // already carry it.
                if (!defaultUA.contains("SelvevioApp")) {
                    settings.setUserAgentString(defaultUA + " SelvevioApp/1.0");
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void setupNetworkMonitoring() {
        // Errors anywhere in registration are ignored, which leaves networkCallback either null or
        // unregistered.
        try {
            // getSystemService may return null, in which case no monitoring is set up.
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Connectivity callbacks arrive off the main thread, so each handler moves its
                // WebView work onto the UI thread with runOnUiThread.
                networkCallback = new android.net.ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(android.net.Network network) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (bridge != null && bridge.getWebView() != null) {
                                        // Reload the portal if an offline page or data: URL is showing
                                        String currentUrl = bridge.getWebView().getUrl();
                                        // An offline page or a data: URL means the portal itself
                                        // is not loaded, so the portal root is reloaded; any other
                                        // page is only told that the network is back, through
                                        // window.SelvevioNetwork if it exists.
                                        if (currentUrl != null
                                                && (currentUrl.contains("offline.html")
                                                        || currentUrl.startsWith("data:"))) {
                                            bridge.getWebView()
                                                    .loadUrl("https://portal.example/school");
                                        } else {
                                            // Notify standard portal web pages that the network is back
                                            bridge.getWebView().evaluateJavascript(
                                                    "try { if (window.SelvevioNetwork) { window.SelvevioNetwork.onNetworkRestored(); } } catch (_) {}",
                                                    null);
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }

                    // Losing the network never navigates; it only asks the page to show its
                    // offline overlay.
                    @Override
                    public void onLost(android.net.Network network) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (bridge != null && bridge.getWebView() != null) {
                                        // Trigger the immediate offline overlay fallback in the web page
                                        bridge.getWebView().evaluateJavascript(
                                                "try { if (window.SelvevioNetwork) { window.SelvevioNetwork.showOffline(); } } catch (_) {}",
                                                null);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                };

                // A default-network callback follows whichever network the system currently uses
                // by default, so these events describe that network rather than every interface.
                cm.registerDefaultNetworkCallback(networkCallback);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Safe to call from any thread because all work is posted to the UI thread. Null, blank, blob:
     * and data: inputs return without action; blob: URLs only resolve inside the document that
     * created them.
     */
    public void openInExternalBrowser(final String url) {
        if (url == null || url.trim().isEmpty())
            return;
        final String cleanUrl = url.trim();
        if (cleanUrl.startsWith("blob:") || cleanUrl.startsWith("data:"))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlToOpen = cleanUrl;
                    if (!urlToOpen.startsWith("http://") && !urlToOpen.startsWith("https://")) {
                        urlToOpen = "https://portal.example/school/" + urlToOpen.replaceAll("^/+", "");
                    }

                    Uri webUri = Uri.parse(urlToOpen);
                    // This intent is reused by steps 2 and 4 below; each step returns on success
                    // and falls through to the next one when it throws or finds no handler.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // NEW_TASK is added so the browser opens in its own task, outside this
                    // activity's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // 1. Try to explicitly open in Google Chrome
                    try {
                        // Pinning the package makes startActivity throw when that browser is not
                        // installed, and the exception moves the flow on to the generic intent.
                        Intent chromeIntent = new Intent(Intent.ACTION_VIEW, webUri);
                        chromeIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        chromeIntent.setPackage("com.android.chrome");
                        chromeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(chromeIntent);
                        return;
                    } catch (Exception ignored) {
                    }

                    // 2. Try opening standard web link intent
                    try {
                        startActivity(intent);
                        return;
                    } catch (Exception ignored) {
                    }

                    // 3. Try opening via default ACTION_VIEW without category
                    try {
                        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, webUri);
                        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // resolveActivity is checked first so that startActivity is attempted only
                        // when some activity can handle the bare VIEW intent.
                        if (fallbackIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(fallbackIntent);
                            return;
                        }
                    } catch (Exception ignored) {
                    }

                    // 4. Open with chooser dialog
                    try {
                        // The chooser is shown only when the browsable intent resolves to at least
                        // one activity.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            Intent chooser = Intent.createChooser(intent, "اختر المتصفح لعرض وتحميل الملف");
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(chooser);
                            return;
                        }
                    } catch (Exception ignored) {
                    }

                    // 5. Ultimate fallback - load inside WebView
                    try {
                        // If nothing outside the app can open the URL, it is loaded in the app's
                        // own WebView, replacing the current page.
                        if (bridge != null && bridge.getWebView() != null) {
                            bridge.getWebView().loadUrl(urlToOpen);
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception e) {
                    // All failed - do nothing to avoid crash
                }
            }
        });
    }

    /**
     * Installed once from onCreate; if the WebView is not ready then, no listener is set.
     */
    private void setupWebViewDownloadListener() {
        try {
            if (bridge != null && bridge.getWebView() != null) {
                // Every WebView download with a non-null URL that is not blob: or data: is handed
                // to openInExternalBrowser; blob: and data: downloads get no handling here.
                bridge.getWebView().setDownloadListener(new android.webkit.DownloadListener() {
                    @Override
                    public void onDownloadStart(final String url, String userAgent, String contentDisposition,
                            final String mimeType, long contentLength) {
                        // Safety net: auto-open any standard file downloads
                        if (url != null && !url.startsWith("blob:") && !url.startsWith("data:")) {
                            openInExternalBrowser(url);
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Registered only from onCreate, unlike the notification bridge, which onResume registers
     * again.
     */
    private void setupNativeStorageBridge() {
        try {
            if (bridge != null && bridge.getWebView() != null) {
                // Page scripts reach the NativeStorageInterface methods through the global name
                // "NativeAppStorage".
                bridge.getWebView().addJavascriptInterface(
                        new NativeStorageInterface(this), "NativeAppStorage");
            }
        } catch (Exception ignored) {
        }
    }

    private void setupNativeNotificationBridge() {
        try {
            if (bridge != null && bridge.getWebView() != null) {
                Object notificationBridge = new Object() {
                    @android.webkit.JavascriptInterface
                    public void postNotification(final String title, final String body, final String deepLink) {
                        showNativeNotification(title, body, deepLink);
                    }

                    @android.webkit.JavascriptInterface
                    public void postNotificationWithId(final String notifId, final String title, final String body,
                            final String deepLink) {
                        // Mark as shown in SharedPreferences
                        if (notifId != null && !notifId.isEmpty()) {
                            // The id is recorded before the notification is shown, so
                            // NotificationSyncManager checks and isNotificationShown treat it as
                            // already delivered; a null or empty id skips the recording but still
                            // shows the notification.
                            NotificationSyncManager.markNotificationAsShown(MainActivity.this, notifId);
                        }
                        showNativeNotification(title, body, deepLink);
                    }

                    @android.webkit.JavascriptInterface
                    public void markNotificationShown(final String notifId) {
                        if (notifId != null && !notifId.isEmpty()) {
                            NotificationSyncManager.markNotificationAsShown(MainActivity.this, notifId);
                        }
                    }

                    /**
                     * Returns any pending deep-link set when the app was killed
                     * and opened via a notification tap.
                     * Returns "" if none pending. Clears after first read.
                     */
                    @android.webkit.JavascriptInterface
                    public String getPendingDeepLink() {
                        // Read-and-clear gives one-time delivery: after a cold start from a tap,
                        // the first call returns the link and a second call returns "".
                        String link = pendingDeepLink != null ? pendingDeepLink : "";
                        pendingDeepLink = null; // Clear after reading
                        return link;
                    }

                    @android.webkit.JavascriptInterface
                    public String getFCMToken() {
                        String token = "";
                        try {
                            // Returns "" when no token is stored or when reading fails.
                            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            token = prefs.getString("fcm_device_token", "");
                        } catch (Exception ignored) {
                        }
                        return token;
                    }

                    @android.webkit.JavascriptInterface
                    public int getAppVersionCode() {
                        try {
                            android.content.pm.PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
                                    0);
                            // From API 28 the long version code is cast to int; older releases use
                            // the deprecated int field.
                            return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                                    ? (int) pInfo.getLongVersionCode()
                                    : pInfo.versionCode;
                        } catch (Exception ignored) {
                            // Fixed fallback returned when the package lookup throws.
                            return 12;
                        }
                    }

                    @android.webkit.JavascriptInterface
                    public String getAppVersionName() {
                        try {
                            android.content.pm.PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
                                    0);
                            // A null versionName and a failed lookup both give the same fallback
                            // string.
                            return pInfo.versionName != null ? pInfo.versionName : "1.1.0";
                        } catch (Exception ignored) {
                            return "1.1.0";
                        }
                    }

                    @android.webkit.JavascriptInterface
                    public void requestPermission() {
                        // The JavaScript bridge thread cannot request permissions directly, so the
                        // request is moved to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestNotificationPermissionIfNeeded();
                            }
                        });
                    }

                    @android.webkit.JavascriptInterface
                    public boolean hasPermission() {
                        // Below API 33 notifications need no runtime permission, so true is
                        // returned without checking.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            return androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this,
                                    android.Manifest.permission.POST_NOTIFICATIONS)
                                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
                        }
                        return true;
                    }

                    @android.webkit.JavascriptInterface
                    public boolean isBatteryOptimizationIgnored() {
                        return true; // Always reported as ignored
                    }

                    @android.webkit.JavascriptInterface
                    public void requestBatteryOptimization() {
                        // Intentionally a no-op.
                    }

                    @android.webkit.JavascriptInterface
                    public void saveStudentSession(String sessionJson) {
                        try {
                            // The session is kept in its own preferences file,
                            // "SelvevioStudentVault", apart from PREFS_NAME.
                            SharedPreferences prefs = getSharedPreferences("SelvevioStudentVault",
                                    Context.MODE_PRIVATE);
                            // Trimmed input that is blank, "{}" or "null" counts as a logout and
                            // removes the stored account; for example "  null " goes to the else
                            // branch.
                            if (sessionJson != null && !sessionJson.trim().isEmpty()
                                    && !sessionJson.trim().equals("{}")
                                    && !sessionJson.trim().equals("null")) {
                                // After saving, a sync starts and the stored FCM token is sent
                                // again, but only if a non-empty token is present.
                                prefs.edit().putString("saved_student_account", sessionJson).apply();

                                // Immediately trigger a sync when a student logs in
                                NotificationSyncManager.syncNotifications(MainActivity.this);

                                // Submit the current active FCM token with this new account mapping to Supabase
                                // immediately
                                SharedPreferences fcmPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                String activeToken = fcmPrefs.getString("fcm_device_token", "");
                                if (activeToken != null && !activeToken.isEmpty()) {
                                    NotificationSyncManager.registerDeviceTokenWithSupabase(MainActivity.this,
                                            activeToken);
                                }
                            } else {
                                prefs.edit().remove("saved_student_account").apply();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @android.webkit.JavascriptInterface
                    public void triggerBackgroundSync() {
                        try {
                            // Lets the page start the same immediate sync that onCreate and
                            // onResume run.
                            NotificationSyncManager.syncNotifications(MainActivity.this);
                        } catch (Exception ignored) {
                        }
                    }

                    @android.webkit.JavascriptInterface
                    public String getStudentSession() {
                        try {
                            SharedPreferences prefs = getSharedPreferences("SelvevioStudentVault",
                                    Context.MODE_PRIVATE);
                            // Returns "" when no session is stored or when reading throws.
                            return prefs.getString("saved_student_account", "");
                        } catch (Exception ignored) {
                            return "";
                        }
                    }

                    @android.webkit.JavascriptInterface
                    public void clearStudentSession() {
                        try {
                            SharedPreferences prefs = getSharedPreferences("SelvevioStudentVault",
                                    Context.MODE_PRIVATE);
                            prefs.edit().remove("saved_student_account").apply();
                        } catch (Exception ignored) {
                        }
                    }

                    @android.webkit.JavascriptInterface
                    public void openExternalBrowser(String url) {
                        openInExternalBrowser(url);
                    }

                    @android.webkit.JavascriptInterface
                    public void openPdfDocument(final String source, final String fileName) {
                        // A null or blank source returns without action. The name is cut to its
                        // last path segment by baseFileName and gets ".pdf" when the given name
                        // does not end with it in any letter case, so "books/Intro" becomes
                        // "Intro.pdf" and a missing name gives "document.pdf".
                        if (source == null || source.trim().isEmpty())
                            return;
                        final String clean = source.trim();
                        String safeName = "document.pdf";
                        if (fileName != null && !fileName.trim().isEmpty()) {
                            safeName = baseFileName(fileName.trim());
                            if (!fileName.toLowerCase().endsWith(".pdf"))
                                safeName += ".pdf";
                        }
                        final String finalSafeName = safeName;

                        // http and https sources go to the browser; any other source is treated as
                        // base64 PDF data.
                        if (clean.startsWith("http://") || clean.startsWith("https://")) {
                            // Remote PDFs are opened in the external browser
                            openInExternalBrowser(clean);
                        } else {
                            // Base64 Data Source - decode to the cache and share via local FileProvider
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String b64 = clean;
                                        // Everything up to the first comma is dropped so that a
                                        // data-URI prefix such as "data:application/pdf;base64,"
                                        // is removed; whitespace is stripped before decoding, and
                                        // invalid base64 throws, which is logged below.
                                        if (b64.contains(",")) {
                                            b64 = b64.substring(b64.indexOf(",") + 1);
                                        }
                                        b64 = b64.replaceAll("\\s+", "");
                                        byte[] pdfData = Base64.decode(b64, Base64.DEFAULT);

                                        // Files go to a "documents" subfolder of the app cache,
                                        // and a file with the same name is overwritten.
                                        File cacheDir = new File(getCacheDir(), "documents");
                                        if (!cacheDir.exists())
                                            cacheDir.mkdirs();

                                        File pdfFile = new File(cacheDir, finalSafeName);
                                        try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                                            fos.write(pdfData);
                                            fos.flush();
                                        }

                                        // The authority must match a FileProvider declared for
                                        // packageName + ".fileprovider" whose paths cover this
                                        // cache folder; otherwise getUriForFile throws and the
                                        // error is logged.
                                        Uri contentUri = androidx.core.content.FileProvider.getUriForFile(
                                                MainActivity.this,
                                                getPackageName() + ".fileprovider",
                                                pdfFile);

                                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                                        pdfIntent.setDataAndType(contentUri, "application/pdf");
                                        // The read grant lets the chosen viewer open the content
                                        // URI without any storage permission of its own.
                                        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        java.util.List<android.content.pm.ResolveInfo> resInfo = getPackageManager()
                                                .queryIntentActivities(pdfIntent, 0);
                                        // When no viewer is found, or starting one throws, the
                                        // same original source and normalised name go to
                                        // savePdfToDownloads, which decodes the data again.
                                        if (resInfo != null && !resInfo.isEmpty()) {
                                            try {
                                                startActivity(pdfIntent);
                                                return;
                                            } catch (Exception ignored) {
                                            }
                                        }
                                        // No viewer app could open it: save to Downloads instead
                                        savePdfToDownloads(clean, finalSafeName);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error opening base64 PDF: " + e.getMessage());
                                    }
                                }
                            });
                        }
                    }

                    /**
                     * Download PDF (base64 or direct URL) to the device's Downloads/Selvevio
                     * folder.
                     * Called from JS via AndroidNativeNotification.savePdfToDownloads(source,
                     * fileName)
                     */
                    @android.webkit.JavascriptInterface
                    public void savePdfToDownloads(final String source, final String fileName) {
                        // Uses the same null check and name normalisation as openPdfDocument, so
                        // both paths save identical file names.
                        if (source == null || source.trim().isEmpty())
                            return;
                        final String clean = source.trim();
                        String safeName = "document.pdf";
                        if (fileName != null && !fileName.trim().isEmpty()) {
                            safeName = baseFileName(fileName.trim());
                            if (!fileName.toLowerCase().endsWith(".pdf"))
                                safeName += ".pdf";
                        }
                        final String finalSafeName = safeName;

                        // The whole body, including base64 decoding and file writing, runs on the
                        // UI thread; every failure ends in the outer catch with a log line and a
                        // short toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (clean.startsWith("http://") || clean.startsWith("https://")) {
                                        // Google Drive links are opened directly in the browser
                                        if (clean.contains("drive.google.com") || clean.contains("export=download")
                                                || clean.contains("/file/d/")) {
                                            openInExternalBrowser(clean);
                                            Toast.makeText(MainActivity.this,
                                                    "✓ جارٍ فتح تنزيل الكتاب عبر المتصفح",
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // Direct PDF URL - use DownloadManager
                                        try {
                                            DownloadManager dm = (DownloadManager) MainActivity.this
                                                    .getSystemService(Context.DOWNLOAD_SERVICE);
                                            if (dm != null) {
                                                // The request allows mobile or Wi-Fi, shows a
                                                // notification when finished and writes to
                                                // Downloads/Selvevio/<name>; enqueue only queues the
                                                // download, so the toast reports a start, not a
                                                // completed download.
                                                DownloadManager.Request req = new DownloadManager.Request(
                                                        Uri.parse(clean));
                                                req.setAllowedNetworkTypes(
                                                        DownloadManager.Request.NETWORK_MOBILE
                                                                | DownloadManager.Request.NETWORK_WIFI);
                                                req.setTitle(finalSafeName);
                                                req.setDescription("مركز الباب أثناسيوس الرسولي");
                                                req.setNotificationVisibility(
                                                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                                req.setDestinationInExternalPublicDir(
                                                        Environment.DIRECTORY_DOWNLOADS,
                                                        "Selvevio/" + finalSafeName);
                                                dm.enqueue(req);
                                                Toast.makeText(MainActivity.this,
                                                        "✓ جارٍ تنزيل الكتاب في مجلد التحميلات",
                                                        Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        } catch (Exception e) {
                                            // DownloadManager failed - fall back to the browser
                                        }
                                        // Fallback: open in external browser (Chrome)
                                        openInExternalBrowser(clean);
                                    } else {
                                        // Base64 Data Source - decode and save to Downloads folder
                                        String b64 = clean;
                                        if (b64.contains(",")) {
                                            b64 = b64.substring(b64.indexOf(",") + 1);
                                        }
                                        b64 = b64.replaceAll("\\s+", "");
                                        byte[] pdfData = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);

                                        // From API 29 the file is written through a MediaStore
                                        // Downloads entry placed under Downloads/Selvevio.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            // Android 10+ : use MediaStore to write to Downloads
                                            android.content.ContentValues values = new android.content.ContentValues();
                                            values.put(android.provider.MediaStore.Downloads.DISPLAY_NAME,
                                                    finalSafeName);
                                            values.put(android.provider.MediaStore.Downloads.MIME_TYPE,
                                                    "application/pdf");
                                            values.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
                                                    android.os.Environment.DIRECTORY_DOWNLOADS + "/Selvevio");

                                            android.net.Uri uri = getContentResolver().insert(
                                                    android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                                            // A null insert result skips writing; the success
                                            // toast and notification below still follow.
                                            if (uri != null) {
                                                try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                                                    if (os != null) {
                                                        os.write(pdfData);
                                                        os.flush();
                                                    }
                                                } catch (Exception e) {
                                                    // Remove the half-written entry before the error toast
                                                    getContentResolver().delete(uri, null, null);
                                                    throw e;
                                                }
                                            }
                                        } else {
                                            // Android 9 and below : save to Downloads directly
                                            File downloadsDir = android.os.Environment
                                                    .getExternalStoragePublicDirectory(
                                                            android.os.Environment.DIRECTORY_DOWNLOADS);
                                            // On API 28 and lower the file is written directly to
                                            // a Selvevio folder in the public Downloads directory,
                                            // overwriting a file of the same name.
                                            File athenasiusDir = new File(downloadsDir, "Selvevio");
                                            if (!athenasiusDir.exists())
                                                athenasiusDir.mkdirs();
                                            // After writing, the media scanner is asked to index
                                            // the path so that other apps can list it.
                                            File pdfFile = new File(athenasiusDir, finalSafeName);
                                            try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                                                fos.write(pdfData);
                                                fos.flush();
                                            }
                                            // Trigger media scanner so file shows in Downloads app
                                            android.media.MediaScannerConnection.scanFile(
                                                    MainActivity.this,
                                                    new String[] { pdfFile.getAbsolutePath() },
                                                    new String[] { "application/pdf" }, null);
                                        }
                                        // Success is reported twice, as a long toast and as a
                                        // local notification carrying the file name and an empty
                                        // deep link.
                                        Toast.makeText(MainActivity.this,
                                                "✓ تم تنزيل الكتاب بنجاح في مجلد التحميلات (Downloads)",
                                                Toast.LENGTH_LONG).show();
                                        showNativeNotification("✝ تم تنزيل الكتاب بنجاح", finalSafeName, "");
                                    }
                                } catch (Exception e) {
                                    // Catches decode, write and rethrown MediaStore errors from
                                    // every branch above.
                                    Log.e(TAG, "Error saving PDF to Downloads: " + e.getMessage());
                                    Toast.makeText(MainActivity.this,
                                            "تم تجهيز المستند للقراءة في المنصة",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    /**
                     * Check if a notification ID was already shown (by background sync or JS).
                     */
                    @android.webkit.JavascriptInterface
                    public boolean isNotificationShown(String notifId) {
                        try {
                            // Returns false when the lookup throws, so an error counts as "not
                            // shown".
                            return NotificationSyncManager.isNotificationAlreadyShown(MainActivity.this, notifId);
                        } catch (Exception ignored) {
                            return false;
                        }
                    }

                    @android.webkit.JavascriptInterface
                    public boolean isNativeSupported() {
                        return true;
                    }
                };

                // Registered under the global name "AndroidNativeNotification"; each onResume
                // registers a new object under the same name.
                bridge.getWebView().addJavascriptInterface(notificationBridge, "AndroidNativeNotification");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps the text after the later of the last '/' or '\'; with neither present both indices are
     * -1, so the whole name is kept. "a\\b/c.pdf" gives "c.pdf", and "dir/" gives "", which
     * becomes "document.pdf".
     */
    private static String baseFileName(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return base.isEmpty() ? "document.pdf" : base;
    }

    /**
     * A null or empty title gets a default title, and a null body becomes "". The notification id
     * is the current milliseconds modulo 100000, a range of 0 to 99999, so 123456789 ms gives
     * 56789; calls in the same millisecond, or exactly 100 seconds apart, produce the same id.
     * Errors are logged and not rethrown.
     */
    public void showNativeNotification(String title, String body, String deepLink) {
        try {
            String safeTitle = (title != null && !title.isEmpty()) ? title : "✝ مركز الباب أثناسيوس الرسولي";
            String safeBody = (body != null) ? body : "";
            int notifId = (int) (System.currentTimeMillis() % 100_000L);
            NotificationSyncManager.showNotification(
                    this, safeTitle, safeBody,
                    deepLink, notifId);
        } catch (Exception e) {
            Log.e(TAG, "showNativeNotification error", e);
        }
    }

    /**
     * Asks only on API 33 and above, and only while POST_NOTIFICATIONS is not granted; a granted
     * permission makes this a no-op.
     */
    public void requestNotificationPermissionIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
                        NOTIF_REQ_CODE);
            }
        }
    }

    public boolean isBatteryOptimizationExempt() {
        return true; // Always reported as ignored
    }

    public void requestBatteryOptimizationExplicit() {
        // Intentionally a no-op.
    }

    public void requestBatteryOptimizationIfNeeded() {
        // Intentionally a no-op.
    }

    /**
     * A static class holding the application context's preferences, so it keeps no reference to
     * the activity. Keys and values come directly from page script and share PREFS_NAME with the
     * stored FCM token.
     */
    public static class NativeStorageInterface {
        private final SharedPreferences prefs;

        public NativeStorageInterface(Context context) {
            this.prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        @android.webkit.JavascriptInterface
        public String getItem(String key) {
            try {
                // Returns null when the key is missing or when reading throws, for example if the
                // key holds a non-string value.
                return prefs.getString(key, null);
            } catch (Exception ignored) {
                return null;
            }
        }

        @android.webkit.JavascriptInterface
        public String getFCMToken() {
            String token = "";
            try {
                token = prefs.getString("fcm_device_token", "");
            } catch (Exception ignored) {
            }
            return token;
        }

        @android.webkit.JavascriptInterface
        public void setItem(String key, String value) {
            try {
                // apply updates the in-memory values at once and writes to disk in the background;
                // a null value removes the key.
                prefs.edit().putString(key, value).apply();
            } catch (Exception ignored) {
            }
        }

        @android.webkit.JavascriptInterface
        public void removeItem(String key) {
            try {
                prefs.edit().remove(key).apply();
            } catch (Exception ignored) {
            }
        }

        @android.webkit.JavascriptInterface
        public void clear() {
            try {
                // Removes every key in PREFS_NAME, including "fcm_device_token", so both
                // getFCMToken methods return "" afterwards.
                prefs.edit().clear().apply();
            } catch (Exception ignored) {
            }
        }
    }

}
