// Stand-in for com.google.firebase.auth (not served by any registry here): one instance per process
// that signs in with a Google ID token and gives each email a stable uid. Every change, and every
// newly added listener, is told on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * This is held only in memory, so a new process starts signed out, unlike the library.
     */
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<FirebaseUser> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.idToken.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            String email = claims.getString("email").trim().toLowerCase(Locale.ROOT);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            String uid = Base64.getUrlEncoder().withoutPadding().encodeToString(digest).substring(0, 28);
            currentUser = new FirebaseUser(uid, email, claims.optString("name", ""));
            notifyListeners(listeners);
            return new Task<>(currentUser, null);
        } catch (Exception error) {
            return new Task<>(null, new IllegalArgumentException("ID token Google tidak dapat dibaca.", error));
        }
    }

    public void signOut() {
        currentUser = null;
        notifyListeners(listeners);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyListeners(List.of(listener));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(List<AuthStateListener> targets) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AuthStateListener listener : targets) listener.onAuthStateChanged(this);
        });
    }
}
