// Stand-in for androidx.webkit (not served by any registry here): the process's named WebView
// profiles.
package androidx.webkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Deleting here always succeeds, while androidx.webkit throws for the default profile or a profile
 * still in use.
 */
public final class ProfileStore {
    private static final ProfileStore INSTANCE = new ProfileStore();

    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();

    private ProfileStore() {
    }

    public static ProfileStore getInstance() {
        return INSTANCE;
    }

    public Profile getOrCreateProfile(String name) {
        return profiles.computeIfAbsent(name, Profile::new);
    }

    public Profile getProfile(String name) {
        return profiles.get(name);
    }

    public boolean deleteProfile(String name) {
        return profiles.remove(name) != null;
    }
}
