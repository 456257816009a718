// Stand-in for com.google.firebase.firestore (not served by any registry here): a document as read,
// or its absence.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Long getLong(String field) {
        Object value = data == null ? null : data.get(field);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
