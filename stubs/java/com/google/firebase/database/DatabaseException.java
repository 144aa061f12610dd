// Replacement for the Firebase Realtime Database (see FirebaseDatabase): thrown when data can't be
// read as the type asked for.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
