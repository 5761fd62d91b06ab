/*
 * Stand-in for Capacitor's BridgeActivity: a plain Activity that shows a WebView, sets `bridge`
 * and loads server.url from the app's assets/capacitor.config.json.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(webView);
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            webView.loadUrl(new JSONObject(config).getJSONObject("server").getString("url"));
        } catch (Exception e) {
            Log.e("Capacitor", "Cannot load server.url from capacitor.config.json", e);
        }
    }
}
