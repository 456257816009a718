// Stand-in for androidx.webkit (not served by any registry here): a named WebView profile; this one
// hands out the platform's cookie, storage and geolocation stores.
package androidx.webkit;

import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;

public class Profile {
    private final String name;

    Profile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    public WebStorage getWebStorage() {
        return WebStorage.getInstance();
    }

    public GeolocationPermissions getGeolocationPermissions() {
        return GeolocationPermissions.getInstance();
    }
}
