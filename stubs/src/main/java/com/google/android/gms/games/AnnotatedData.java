// Stand-in for Play Games annotated data: the value a load returns (never handed out: every load fails, as no player is signed in).
package com.google.android.gms.games;

public class AnnotatedData<T> {
    /**
     * This field is never assigned, so get gives null.
     */
    private T data;

    public T get() {
        return data;
    }
}
