// Replacement for the Firebase Realtime Database (see FirebaseDatabase): told the data at a location.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
