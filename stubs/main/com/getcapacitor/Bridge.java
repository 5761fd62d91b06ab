/*
 * Stand-in for Capacitor's Android bridge (the real one is built by Gradle with appcompat
 * resources that Debian's aapt can't link). It holds the activity's WebView and nothing more.
 */
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
