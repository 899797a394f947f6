// Stand-in for the device's launcher: starts MainActivity under Robolectric, the app's host here,
// through its real lifecycle, with the system WebView that the device would have installed.
// `mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false` runs it and prints what the
// screen holds.
package com.ixrilia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrilia.app.MainActivity;
import com.ixrilia.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Installs the system WebView package and starts the app's launcher activity. */
    public static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launch() {
        MainActivity activity = start();
        WebView webView = activity.getBridge().getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        boolean overlayOnTop = content.getChildAt(content.getChildCount() - 1).findViewById(R.id.loading_logo) != null;
        System.out.println("WebView loads:          " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Loading overlay on top: " + overlayOnTop);
        System.out.println("AndroidAutoLogin:       "
                + (shadowOf(webView).getJavascriptInterface("AndroidAutoLogin") != null ? "registered" : "missing"));
    }
}
