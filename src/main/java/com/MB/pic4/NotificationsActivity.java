/*
 * Lists every entry under notifications through NotificationsAdapter and keeps the list current. A
 * persistent value listener receives the whole node on each change, refills the shared
 * notifications list in place, and then tells the adapter to redraw.
 */
package com.MB.pic4;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class NotificationsActivity extends Activity {

    /**
     * Handed to the adapter at creation; the listener refills this same list and never replaces
     * it.
     */
    private final List<NotificationModel> notifications = new ArrayList<>();
    private NotificationsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        ListView listView = findViewById(R.id.notificationsListView);
        adapter = new NotificationsAdapter(this, notifications);
        listView.setAdapter(adapter);

        // addValueEventListener fires once with the current data and then again on every later
        // change under notifications.
        FirebaseDatabase.getInstance().getReference("notifications").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each callback carries the complete node, so clearing first keeps earlier entries
                // from being listed twice.
                notifications.clear();
                for (DataSnapshot notificationSnapshot : snapshot.getChildren()) {
                    NotificationModel notification = notificationSnapshot.getValue(NotificationModel.class);
                    if (notification != null) {
                        // The key is not a field of the stored entry, so it is copied into the
                        // model after mapping.
                        notification.setId(notificationSnapshot.getKey());
                        notifications.add(notification);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed listen is only logged; the list keeps whatever it last showed.
                Log.e("FirebaseError", error.getMessage());
            }
        });
    }
}
