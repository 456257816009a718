// Stand-in for com.google.firebase.firestore (not served by any registry here): reads and writes of
// the in-memory document store; a server timestamp is written as the time of the write.
package com.google.firebase.firestore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Transaction {
    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
        return new DocumentSnapshot(DocumentReference.STORE.get(ref.path));
    }

    public Transaction set(DocumentReference ref, Map<String, Object> data) {
        Map<String, Object> stored = new HashMap<>(data);
        stored.replaceAll((field, value) -> value instanceof FieldValue ? new Date() : value);
        DocumentReference.STORE.put(ref.path, stored);
        return this;
    }

    public Transaction delete(DocumentReference ref) {
        DocumentReference.STORE.remove(ref.path);
        return this;
    }
}
