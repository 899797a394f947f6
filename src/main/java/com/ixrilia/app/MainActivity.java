/*
 * Hosts a member portal in a Capacitor web view and adds an optional fingerprint login on top of
 * it. When a page on the portal host finishes loading, injectAutoLoginScript adds a switch or a
 * fingerprint icon to the login form. The page then calls back through the AutoLoginInterface
 * bridge, which either saves credentials into encrypted preferences or opens the biometric prompt.
 * A successful prompt reads those credentials back and fills and submits the form. A main-frame
 * load error shows an inline offline page and starts a handler chain that reloads the portal entry
 * URL until a load finishes cleanly, which also removes the loading overlay.
 */
package com.ixrilia.app;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executor;

/**
 * Every callback that touches views or the shared fields runs on the main thread, except the
 * bridge methods, which read currentPageUrl from the web view's own thread.
 */
public class MainActivity extends BridgeActivity {

    private static final int RETRY_INTERVAL_MS = 2000; // 2 seconds
    /**
     * Preferences file name used by saveCredentials, hasStoredCredentials and
     * performAutoLoginIfPossible; all three also build the same master key and schemes, so
     * changing any of these in only one place leaves the others unable to read what was written.
     */
    private static final String PREFS_NAME = "secure_user_creds";
    private static final String KEY_USER = "username";
    private static final String KEY_PASS = "password";
    /**
     * Serves two roles: its host and port decide in isPortalUrl which pages may use the bridge,
     * and the full URL is what every retry loads.
     */
    private static final String TARGET_URL = "https://charity-portal.example/my-account";
    
    /**
     * Written on the main thread at page start and finish, read by bridge methods on the web
     * view's background thread, hence volatile so those reads see the latest navigation.
     */
    private volatile String currentPageUrl;
    private boolean isAuthenticated = false;
    /**
     * True from a main-frame load error until the next retry is issued; while set, onPageFinished
     * neither injects the script nor removes the overlay, so the offline page does not count as a
     * good load.
     */
    private boolean isOffline = false;
    private View loadingOverlay; // Hold reference to the overlay
    
    /**
     * Bound to the main looper, so each retry runs on the UI thread and can touch the web view
     * directly.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending retry chain, or null when none is scheduled; stopRetrying uses it to cancel.
     */
    private Runnable retryRunnable;

    /**
     * Exposed to page script as window.AndroidAutoLogin. WebView calls these methods on a thread
     * of its own, not the UI thread, so anything visual is posted with runOnUiThread, and each
     * method first checks that the current page is on the portal host.
     */
    public class AutoLoginInterface {
        @JavascriptInterface
        public void saveCredentials(String username, String password) {
            // Any page that is not https on the portal host and port gets a silent no-op, so
            // script on other sites cannot write stored credentials.
            if (!isPortalUrl(currentPageUrl)) {
                return;
            }
            try {
                MasterKey masterKey = new MasterKey.Builder(MainActivity.this)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                // Opens or creates the encrypted store with the master key built just above; names
                // are encrypted deterministically with AES256-SIV so the same key name finds the
                // same entry, values with AES256-GCM.
                SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                        MainActivity.this,
                        PREFS_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                // Overwrites any earlier pair; apply commits to memory at once and writes to disk
                // in the background.
                sharedPreferences.edit()
                        .putString(KEY_USER, username)
                        .putString(KEY_PASS, password)
                        .apply();

                // Toasts must be shown from the UI thread, not the bridge thread this method runs
                // on.
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Biometric login saved!", Toast.LENGTH_SHORT).show());
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public boolean hasStoredCredentials() {
            // Off-portal callers get false, the same answer as an empty store.
            if (!isPortalUrl(currentPageUrl)) {
                return false;
            }
            try {
                MasterKey masterKey = new MasterKey.Builder(MainActivity.this)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
                SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                        MainActivity.this,
                        PREFS_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
                // Only the user name key is checked here, while performAutoLoginIfPossible needs
                // both the user and the password before it does anything.
                return sharedPreferences.contains(KEY_USER);
            } catch (Exception e) {
                // Any failure to open the key or the store, not only the two checked exceptions,
                // is reported as no credentials, which keeps the injected script on the opt-in
                // switch path.
                return false;
            }
        }

        @JavascriptInterface
        public void requestBiometricLogin() {
            if (!isPortalUrl(currentPageUrl)) {
                return;
            }
            // BiometricPrompt is built and shown from the main thread, and this method runs on the
            // bridge thread.
            runOnUiThread(() -> showBiometricPrompt());
        }
    }

    /**
     * Matches only on scheme, host and port; the path is ignored, so every https page on the
     * portal host qualifies, not just the account page. Host comparison ignores case. Uri.getPort
     * returns -1 when a URL has no explicit port, and the portal URL has none, so a URL written
     * with :443 does not match even though it names the same server.
     */
    private static boolean isPortalUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri portal = Uri.parse(TARGET_URL);
        return "https".equalsIgnoreCase(uri.getScheme())
                && portal.getHost() != null
                && portal.getHost().equalsIgnoreCase(uri.getHost())
                && portal.getPort() == uri.getPort();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bridge and its web view are created by the superclass here, so getBridge below
        // depends on this call coming first, and the overlay added next is stacked above the
        // bridge content.
        super.onCreate(savedInstanceState);

        // Add loading overlay
        addLoadingOverlay();

        // Fullscreen Edge-to-Edge Setup
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        
        View root = findViewById(android.R.id.content);
        if (root != null) {
            // With decor fitting turned off the content draws behind the system bars, so this
            // listener pads the content root by the bars' current sizes; for example a 24 px
            // status bar and a 48 px navigation bar give padding 0, 24, 0, 48. The insets are
            // returned unconsumed so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                int statusPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                int navPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.setPadding(0, statusPadding, 0, navPadding);
                return insets;
            });
        }
        
        // White system bars
        getWindow().setStatusBarColor(android.graphics.Color.WHITE);
        getWindow().setNavigationBarColor(android.graphics.Color.WHITE);

        try {
            // Any exception while wiring the web view is printed and the activity carries on with
            // no bridge interface or custom client.
            WebView webView = this.getBridge().getWebView();
            if (webView != null) {
                // The name here must match window.AndroidAutoLogin in the injected script, which
                // returns early when that object is missing.
                webView.addJavascriptInterface(new AutoLoginInterface(), "AndroidAutoLogin");

                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Recording the URL as soon as navigation starts means bridge calls
                        // arriving during a navigation are judged against the page being loaded.
                        currentPageUrl = url;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        currentPageUrl = url;
                        // Finishes of the offline page land here with isOffline still true and are
                        // ignored, so the overlay stays and the retry chain keeps running; the
                        // same holds for a failed load when the error callback has already set the
                        // flag.
                        if (!isOffline) {
                            if (isPortalUrl(url)) {
                                // Injected on every finished portal page because each new document
                                // starts with fresh script state.
                                injectAutoLoginScript(view);
                            }
                            hideLoadingOverlay(); // Hide Loading Screen when page is ready
                            // A good finish ends any retry chain; on a normal first load there is
                            // none and this is a no-op.
                            stopRetrying();
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);

                        // Errors for images, scripts and other sub-resources are ignored; only a
                        // failing top-level document switches to the offline page.
                        if (request.isForMainFrame()) {
                            isOffline = true;

                            // Bangla no-net page
                            String offlineHtml = "<!DOCTYPE html><html><head>" +
                                "<meta name='viewport' content='width=device-width, initial-scale=1'>" +
                                "<style>" +
                                "*{margin:0;padding:0;box-sizing:border-box;font-family:'Segoe UI',Arial,sans-serif;}" +
                                "body{display:flex;flex-direction:column;align-items:center;justify-content:center;min-height:100vh;background:#f8f9fa;padding:20px;}" +
                                ".icon{font-size:80px;margin-bottom:24px;animation:pulse 1.5s ease-in-out infinite;}" +
                                "@keyframes pulse{0%,100%{transform:scale(1);}50%{transform:scale(1.1);}}" +
                                "h2{font-size:20px;color:#333;font-weight:700;margin-bottom:10px;text-align:center;}" +
                                "p{font-size:14px;color:#888;text-align:center;line-height:1.6;margin-bottom:24px;}" +
                                ".badge{background:#fff3cd;border:1px solid #ffc107;color:#856404;padding:8px 18px;border-radius:20px;font-size:13px;font-weight:600;animation:fade 2s ease-in-out infinite;}" +
                                "@keyframes fade{0%,100%{opacity:1;}50%{opacity:0.5;}}" +
                                "</style></head><body>" +
                                "<div class='icon'>&#x1F4F5;</div>" +
                                "<h2>\u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09b8\u0982\u09af\u09cb\u0997 \u09a8\u09c7\u0987</h2>" +
                                "<p>\u0986\u09aa\u09a8\u09be\u09b0 \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09b8\u0982\u09af\u09cb\u0997 \u099a\u09c7\u0995 \u0995\u09b0\u09c1\u09a8\u0964<br>\u0985\u09cd\u09af\u09be\u09aa\u099f\u09bf \u09b8\u09cd\u09ac\u09af\u09bc\u0982\u0995\u09cd\u09b0\u09bf\u09af\u09bc\u09ad\u09be\u09ac\u09c7 \u09aa\u09c1\u09a8\u09b0\u09be\u09af\u09bc \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u099b\u09c7...</p>" +
                                "<div class='badge'>&#x21BB; \u09aa\u09cd\u09b0\u09a4\u09bf \u09e8 \u09b8\u09c7\u0995\u09c7\u09a8\u09cd\u09a1\u09c7 \u09b0\u09bf\u099f\u09cd\u09b0\u09be\u0987 \u09b9\u099a\u09cd\u099b\u09c7...</div>" +
                                "</body></html>";

                            // A null base URL and history URL load the inline page in place of the
                            // failed one; it is not an https portal URL, so the bridge stays
                            // closed while it shows.
                            view.loadDataWithBaseURL(null, offlineHtml, "text/html", "UTF-8", null);

                            // Start retry timer
                            startRetrying(view, TARGET_URL);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addLoadingOverlay() {
        // Called from onCreate this already runs on the UI thread, so the block executes at once
        // rather than being queued.
        runOnUiThread(() -> {
            try {
                LayoutInflater inflater = getLayoutInflater();
                // Inflating with a null parent drops the layout root's own layout params;
                // addContentView below supplies full-screen params instead. Any inflation failure
                // is printed and the page loads with no overlay.
                loadingOverlay = inflater.inflate(R.layout.loading_overlay, null);
                
                // Add simple pulse animation to the logo
                View loadingLogo = loadingOverlay.findViewById(R.id.loading_logo);
                // Only animated if the inflated layout contains that id.
                if (loadingLogo != null) {
                    startPulseAnimation(loadingLogo);
                }

                // Use addContentView to overlay everything
                addContentView(loadingOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void startPulseAnimation(View view) {
        // Scales from 100% to 115% about the view's centre, with both pivots at 0.5 relative to
        // the view itself.
        android.view.animation.ScaleAnimation anim = new android.view.animation.ScaleAnimation(
            1.0f, 1.15f, 1.0f, 1.15f,
            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
            android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
        );
        anim.setDuration(1000);
        anim.setRepeatMode(android.view.animation.Animation.REVERSE);
        // With REVERSE and INFINITE, each 1000 ms half grows and the next shrinks, so one full
        // pulse takes 2000 ms and never stops on its own.
        anim.setRepeatCount(android.view.animation.Animation.INFINITE);
        view.startAnimation(anim);
    }

    private void hideLoadingOverlay() {
        runOnUiThread(() -> {
            // Visibility gates the fade, so a later call after removal, when the view is GONE,
            // does nothing.
            if (loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE) {
                // Fade out effect
                loadingOverlay.animate()
                    .alpha(0f)
                    .setDuration(600)
                    .withEndAction(() -> {
                        // Runs once the 600 ms fade to transparent completes; GONE stops later
                        // calls from fading it again, and detaching it keeps it from covering
                        // touches meant for the web view.
                        loadingOverlay.setVisibility(View.GONE);
                        // Remove from parent so it is gone from the UI
                        ViewGroup parent = (ViewGroup) loadingOverlay.getParent();
                        if (parent != null) {
                            parent.removeView(loadingOverlay);
                        }
                    })
                    .start();
            }
        });
    }

    private void showLoadingOverlay() {
        runOnUiThread(() -> {
            if (loadingOverlay == null) {
                addLoadingOverlay();
            } else {
                loadingOverlay.setAlpha(1f);
                loadingOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    private void startRetrying(WebView view, final String targetUrl) {
        // Cancels any earlier chain first, so a fresh error during retries restarts the timer
        // rather than running two chains; for an error at t=0 the reloads come at 2000 ms, 4000 ms
        // and so on until a clean finish.
        stopRetrying();

        // Reloads targetUrl every RETRY_INTERVAL_MS, always from the portal entry URL and not from
        // the page that failed. The chain runs until stopRetrying() runs after a good load or in
        // onDestroy.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                // The handler already runs on the main looper, so this block runs right away in
                // the same turn.
                runOnUiThread(() -> {
                    try {
                        WebView wv = MainActivity.this.getBridge().getWebView();
                        if (wv != null) {
                            // Cleared before loading so the finish of this attempt counts as a
                            // good load unless a new main-frame error sets it again first.
                            isOffline = false;
                            wv.loadUrl(targetUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // The next attempt is scheduled whatever this one's outcome; only stopRetrying
                // breaks the chain, and a new error replaces it through startRetrying.
                retryHandler.postDelayed(this, RETRY_INTERVAL_MS);
            }
        };

        retryHandler.postDelayed(retryRunnable, RETRY_INTERVAL_MS);
    }

    private void stopRetrying() {
        if (retryRunnable != null) {
            // removeCallbacks drops the pending post; nulling the field makes later calls no-ops.
            retryHandler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    @Override
    public void onDestroy() {
        // The chain is posted on the main looper and holds this activity, so it ends here.
        stopRetrying();
        super.onDestroy();
    }

    private void injectAutoLoginScript(final WebView view) {
        // The script defines two functions and two hooks. createFingerprintUI runs every 1000 ms,
        // so the controls appear even when the login form is added after the page finishes, and
        // the element ids it checks keep it from adding them twice. It adds an opt-in switch when
        // nothing is stored, or a fingerprint icon that calls requestBiometricLogin when
        // credentials exist. The capturing submit listener passes the log and pwd field values to
        // saveCredentials when the switch is on. performAutoLogin stays on the page for
        // performAutoLoginIfPossible to call.
        String script =
            "function createFingerprintUI() {" +
            "    const loginForm = document.querySelector('form');" +
            "    const submitBtn = document.querySelector('button[name=\"login\"]') || Array.from(document.querySelectorAll('button')).find(b => b.textContent.includes('Login Now')) || document.querySelector('form button');" +
            "    const userField = document.querySelector('input[name=\"log\"]');" +
            "    const passField = document.querySelector('input[name=\"pwd\"]');" +
            "    " +
            "    if (!loginForm || !submitBtn || !userField || !passField || !window.AndroidAutoLogin) return;" +
            "    " +
            "    /* 1. Add Opt-in Checkbox if not already there and if NO credentials exist */" +
            "    if (!document.getElementById('bmf-optin-container') && !window.AndroidAutoLogin.hasStoredCredentials()) {" +
            "        const optinDiv = document.createElement('div');" +
            "        optinDiv.id = 'bmf-optin-container';" +
            "        optinDiv.style = 'margin-top:20px; text-align:left; display:flex; align-items:center; width:100%; border-top: 1px solid #f0f0f0; padding-top: 15px;';" +
            "        " +
            "        const styleTag = document.createElement('style');" +
            "        styleTag.innerHTML = `" +
            "            .bmf-switch { position: relative; display: inline-block; width: 44px; height: 24px; margin-right: 12px; }" +
            "            .bmf-switch input { opacity: 0; width: 0; height: 0; }" +
            "            .bmf-slider { position: absolute; cursor: pointer; top: 0; left: 0; right: 0; bottom: 0; background-color: #ccc; transition: .4s; border-radius: 24px; }" +
            "            .bmf-slider:before { position: absolute; content: \"\"; height: 18px; width: 18px; left: 3px; bottom: 3px; background-color: white; transition: .4s; border-radius: 50%; }" +
            "            input:checked + .bmf-slider { background-color: #007bff; }" +
            "            input:checked + .bmf-slider:before { transform: translateX(20px); }" +
            "        `;" +
            "        document.head.appendChild(styleTag);" +
            "        optinDiv.innerHTML = `<label class=\"bmf-switch\">" +
            "                <input type=\"checkbox\" id=\"bmf-fingerprint-optin\">" +
            "                <span class=\"bmf-slider\"></span>" +
            "            </label>" +
            "            <span style=\"font-size:15px; color:#333; font-weight:600;\">Enable Fingerprint Login</span>`;" +
            "        submitBtn.parentNode.insertBefore(optinDiv, submitBtn.nextSibling);" +
            "    }" +
            "    " +
            "    /* 2. Add Biometric Icon Trigger if credentials DO exist */" +
            "    if (!document.getElementById('bmf-fingerprint-container') && window.AndroidAutoLogin.hasStoredCredentials()) {" +
            "        const container = document.createElement('div');" +
            "        container.id = 'bmf-fingerprint-container';" +
            "        container.style = 'text-align:center;margin-top:25px;padding:20px;border-top:1px solid #eee;';" +
            "        container.innerHTML = `<h3 style=\"margin-bottom:5px;font-size:18px;color:#333;font-weight:600;\">Login with Fingerprint</h3>" +
            "            <p style=\"font-size:14px;color:#888;margin-bottom:15px;\">Place your finger on the sensor</p>" +
            "            <div id=\"bmf-icon-click\" style=\"display:inline-block;padding:15px;border-radius:50%;background:#f0f7ff;cursor:pointer;transition:transform 0.2s;box-shadow:0 4px 10px rgba(0,123,255,0.1);\">" +
            "                <svg viewBox=\"0 0 24 24\" width=\"64\" height=\"64\" fill=\"#007bff\"><path d=\"M17.81 4.47c-.08 0-.16-.02-.23-.06C15.66 3.42 14 3 12.01 3c-1.98 0-3.86.47-5.57 1.41-.24.13-.54.04-.67-.2-.13-.24-.04-.54.2-.67C7.82 2.51 9.84 2 12.01 2c2.12 0 3.91.46 5.8 1.49.24.13.33.43.2.67-.09.16-.25.31-.2.31zM3.03 9.06c-.11 0-.21-.03-.3-.09-.23-.15-.3-.46-.15-.69C3.82 6.48 5.76 5.1 8 4.38c2.61-.85 5.39-.85 8 0 2.24.72 4.18 2.1 5.42 3.9.15.23.08.54-.15.69s-.54.08-.69-.15c-1.13-1.63-2.9-2.88-4.94-3.54-2.4-.78-4.96-.78-7.36 0-2.04.66-3.81 1.91-4.94 3.54-.09.13-.21.24-.31.24zm8.98 12.94c-.11 0-.21-.03-.3-.09-1.4-.92-2.53-2.31-3.26-4.04-.54-1.29-.82-2.73-.82-4.28 0-2.31 1.89-4.19 4.21-4.19.14 0 .28 0 .42.02 2.31.21 4.11 2.22 4.11 4.54 0 .28-.22.5-.5.5s-.5-.22-.5-.5c0-1.84-1.41-3.41-3.26-3.57-.11-.01-.22-.02-.34-.02-1.74 0-3.15 1.41-3.15 3.15 0 1.34.24 2.58.71 3.69.64 1.5 1.62 2.7 2.76 3.46.23.15.3.46.15.69-.09.15-.22.24-.3.24zm0-2c-.11 0-.22-.03-.31-.09-2.48-1.61-4.18-4.26-4.48-7.24-.03-.28.17-.53.45-.56.28-.03.53.17.56.45.26 2.58 1.74 4.88 3.89 6.27.24.15.3.46.15.69-.09.15-.22.24-.3.24zm2.14-1.16c-.25 0-.46-.18-.49-.44-.03-.28.17-.52.44-.55 1.39-.17 2.65-.96 3.43-2.18.15-.23.46-.3.69-.15.23.15.3.46.15.69-.97 1.53-2.55 2.52-4.29 2.73-.13.31-.26.31-.3.31zm-6.14-5.34c-.11 0-.21-.03-.3-.09-1.44-.94-2.32-2.52-2.32-4.24 0-3.14 2.56-5.71 5.71-5.71s5.71 2.56 5.71 5.71c0 .28-.22.5-.5.5s-.5-.22-.5-.5c0-2.59-2.11-4.71-4.71-4.71s-4.71 2.11-4.71 4.71c0 1.41.73 2.71 1.91 3.48.24.15.3.46.15.69-.12.15-.22.24-.3.24zm0 2c-.11 0-.21-.03-.3-.09-.23-.15-.3-.46-.15-.69 1.14-1.76 1.76-3.8 1.76-5.9 0-.28.22-.5.5-.5s.5.22.5.5c0 2.37-.7 4.67-1.99 6.66-.09.14-.21.24-.3.24z\"/></svg>" +
            "            </div>" +
            "            <p style=\"font-size:12px;color:#999;margin-top:10px;\">Click icon to use fingerprint sensor</p>`;" +
            "        const iconClick = container.querySelector('#bmf-icon-click');" +
            "        iconClick.onclick = () => { iconClick.style.transform=\"scale(0.9)\"; setTimeout(()=>iconClick.style.transform=\"scale(1)\",100); window.AndroidAutoLogin.requestBiometricLogin(); };" +
            "        submitBtn.parentNode.insertBefore(container, submitBtn.nextSibling);" +
            "    }" +
            "}" +
            "function performAutoLogin(user, pass) {" +
            "    const userField = document.querySelector('input[name=\"log\"]');" +
            "    const passField = document.querySelector('input[name=\"pwd\"]');" +
            "    if (userField && passField) {" +
            "        userField.value = user;" +
            "        passField.value = pass;" +
            "        const submitBtn = document.querySelector('button[name=\"login\"]') || Array.from(document.querySelectorAll('button')).find(b => b.textContent.includes('Login Now')) || document.querySelector('form button');" +
            "        if (submitBtn) { submitBtn.click(); } else { document.querySelector('form').submit(); }" +
            "    }" +
            "}" +
            "setInterval(createFingerprintUI, 1000);" +
            "document.addEventListener('submit', (e) => {" +
            "    const optin = document.getElementById('bmf-fingerprint-optin');" +
            "    if (optin && optin.checked && window.AndroidAutoLogin) {" +
            "        const userField = document.querySelector('input[name=\"log\"]');" +
            "        const passField = document.querySelector('input[name=\"pwd\"]');" +
            "        if (userField && passField) {" +
            "            window.AndroidAutoLogin.saveCredentials(userField.value, passField.value);" +
            "        }" +
            "    }" +
            "}, true);";
            
        // The null callback discards the script's result.
        view.evaluateJavascript(script, null);
    }

    private void showBiometricPrompt() {
        // Main-thread executor, so the callbacks below can touch views and show toasts directly.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        // Called once the prompt ends without success, including when the user
                        // presses the Cancel negative button, so those cases also show this toast;
                        // the overlay is removed so the page stays usable for a manual login.
                        super.onAuthenticationError(errorCode, errString);
                        isAuthenticated = true;
                        hideLoadingOverlay();
                        Toast.makeText(getApplicationContext(), "Biometric unavailable. Login manually.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        isAuthenticated = true;
                        hideLoadingOverlay();
                        performAutoLoginIfPossible();
                    }

                    // A single rejected attempt; the prompt stays open and the user can try again,
                    // so no state changes here.
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
                    }
                });

        // This builder requires negative button text when device-credential fallback is not
        // allowed, and pressing that button reports through onAuthenticationError.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Member App Login")
                .setSubtitle("Authenticate to access your account")
                .setNegativeButtonText("Cancel")
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Runs from the success callback on the main thread. It reopens the encrypted store with the
     * same name, key and schemes that saveCredentials used to write it.
     */
    private void performAutoLoginIfPossible() {
        try {
            MasterKey masterKey = new MasterKey.Builder(this)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    this,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            String user = sharedPreferences.getString(KEY_USER, null);
            String pass = sharedPreferences.getString(KEY_PASS, null);

            // For example, a stored user a"b becomes the literal "a\"b" in the call, so the field
            // receives exactly a"b.
            if (user != null && pass != null) {
                // Quote as JS string literals so quotes in credentials cannot break the script
                String js = "if (typeof performAutoLogin === 'function') { performAutoLogin(" + JSONObject.quote(user) + ", " + JSONObject.quote(pass) + "); }";
                runOnUiThread(() -> {
                    WebView wv = this.getBridge().getWebView();
                    // The URL is checked again here because the page may have moved off the portal
                    // while the prompt was open; the typeof guard in the script skips the call
                    // when the current document never had the helper injected.
                    if (wv != null && isPortalUrl(wv.getUrl())) {
                        wv.evaluateJavascript(js, null);
                    }
                });
            }
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }
}
