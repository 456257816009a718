// Stand-in for androidx.webkit (not served by any registry here): the WebView here supports
// multiple profiles.
package androidx.webkit;

public final class WebViewFeature {
    public static final String MULTI_PROFILE = "MULTI_PROFILE";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        return MULTI_PROFILE.equals(feature);
    }
}
