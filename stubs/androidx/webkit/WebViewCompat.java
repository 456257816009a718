// Stand-in for androidx.webkit (not served by any registry here): records which profile each WebView
// uses.
package androidx.webkit;

import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

public final class WebViewCompat {
    private static final Map<WebView, String> PROFILES = new WeakHashMap<>();

    private WebViewCompat() {
    }

    public static synchronized void setProfile(WebView webView, String profileName) {
        PROFILES.put(webView, profileName);
    }

    public static synchronized Profile getProfile(WebView webView) {
        String name = PROFILES.get(webView);
        return name == null ? null : ProfileStore.getInstance().getOrCreateProfile(name);
    }
}
