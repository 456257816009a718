// Stand-in for com.google.android.gms.tasks (not served by any registry here): told when a Task ends.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
