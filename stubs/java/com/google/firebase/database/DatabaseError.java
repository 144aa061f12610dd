// Replacement for the Firebase Realtime Database (see FirebaseDatabase): the error a cancelled
// listener is given. The in-memory tree has no access rules, so it never cancels one.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
