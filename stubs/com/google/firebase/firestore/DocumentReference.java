// Stand-in for com.google.firebase.firestore (not served by any registry here): the path of a
// document in a small in-memory document store.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentReference {
    static final Map<String, Map<String, Object>> STORE = new ConcurrentHashMap<>();

    final String path;

    DocumentReference(String path) {
        this.path = path;
    }
}
