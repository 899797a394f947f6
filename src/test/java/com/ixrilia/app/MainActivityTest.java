package com.ixrilia.app;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.ixrilia.stubs.Launcher;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Start, page ready and offline, through the WebViewClient that MainActivity sets. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String PORTAL = "https://charity-portal.example/my-account";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Launcher.start();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startLoadsThePortalUnderTheOverlay() {
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(overlay.findViewById(R.id.loading_logo).getAnimation());
        assertNull(overlay.findViewById(webView.getId()));
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidAutoLogin"));
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());

        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 42)).build());
        assertEquals(63, content.getPaddingTop());
        assertEquals(42, content.getPaddingBottom());
    }

    @Test
    public void finishedPortalPageGetsTheScriptAndTheOverlayFades() {
        client.onPageFinished(webView, PORTAL);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("createFingerprintUI"));
        assertNotNull(activity.findViewById(R.id.loading_logo));
        idleFor(600);
        assertNull(activity.findViewById(R.id.loading_logo));
    }

    @Test
    public void pagesOffThePortalGetNoScript() {
        for (String url : new String[] {"https://other.example/my-account",
                "http://charity-portal.example/my-account", "https://charity-portal.example:8443/my-account"}) {
            client.onPageFinished(webView, url);
            assertNull(url, shadowOf(webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void failedPageShowsTheOfflinePageAndReloadsThePortalEveryTwoSeconds() {
        webView.loadUrl(PORTAL + "/orders");
        client.onReceivedError(webView, request(true), error());
        ShadowWebView.LoadDataWithBaseURL offline = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertNull(offline.baseUrl);
        assertTrue(offline.data.contains("\u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f"));

        client.onPageFinished(webView, "about:blank"); // the offline page itself keeps the overlay
        idleFor(1999);
        assertEquals(PORTAL + "/orders", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.findViewById(R.id.loading_logo));
        idleFor(1);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());

        // The reload fails too. Robolectric's WebView keeps only the last URL, so a marker load
        // shows whether another reload comes.
        client.onReceivedError(webView, request(true), error());
        assertNotSame(offline, shadowOf(webView).getLastLoadDataWithBaseURL());
        webView.loadUrl("about:blank");
        idleFor(2000);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());

        client.onPageFinished(webView, PORTAL);
        webView.loadUrl("about:blank");
        idleFor(4000);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertNull(activity.findViewById(R.id.loading_logo));
    }

    @Test
    public void destroyedActivityStopsReloading() {
        client.onReceivedError(webView, request(true), error());
        getInstrumentation().callActivityOnDestroy(activity);
        webView.loadUrl("about:blank");
        idleFor(4000);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void failedSubresourceChangesNothing() {
        client.onReceivedError(webView, request(false), error());
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        client.onPageFinished(webView, PORTAL);
        idleFor(2000);
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        assertNull(activity.findViewById(R.id.loading_logo));
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(PORTAL));
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }
        };
    }
}
