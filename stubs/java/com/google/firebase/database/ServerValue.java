// Replacement for the Firebase Realtime Database (see FirebaseDatabase): a value worked out where it
// is stored.
package com.google.firebase.database;

public class ServerValue {

    static class Increment {
        final long delta;

        Increment(long delta) {
            this.delta = delta;
        }
    }

    /** Written with setValue, adds delta to the number stored there (nothing counts as 0). */
    public static Object increment(long delta) {
        return new Increment(delta);
    }
}
