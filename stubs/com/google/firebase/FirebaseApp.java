// Stand-in for com.google.firebase (not served by any registry here): the default app exists once the
// app's google_app_id resource is set.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private FirebaseApp() {
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS);
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (id == 0 || context.getString(id).trim().isEmpty()) return null;
        if (APPS.isEmpty()) APPS.add(new FirebaseApp());
        return APPS.get(0);
    }
}
