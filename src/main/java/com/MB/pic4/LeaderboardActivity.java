/*
 * Reads the whole users node once and keeps each child that maps to a User with a username. It
 * sorts them by points, highest first, and shows each one as a numbered "rank. name - points" row.
 * The rows list is shared between the adapter and the listener: the listener rebuilds it in place
 * and then tells the adapter to redraw.
 */
package com.MB.pic4;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        ListView listView = findViewById(R.id.leaderboardListView);
        List<String> rows = new ArrayList<>();
        // The adapter is built over rows itself, so refilling rows and calling
        // notifyDataSetChanged updates the list without a new adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);

        // This is a single read, so points that change later are not shown until the screen is
        // opened again.
        FirebaseDatabase.getInstance().getReference("users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<User> users = new ArrayList<>();
                for (DataSnapshot userSnapshot : snapshot.getChildren()) {
                    User user = userSnapshot.getValue(User.class);
                    // Records without a username are dropped: LeaderboardTest's entry "d" has 999
                    // points but never appears.
                    if (user != null && user.getUsername() != null) {
                        users.add(user);
                    }
                }
                // Comparing b to a gives descending order, so 50, 300, 120 become 300, 120, 50.
                // List.sort is stable, so tied users keep the order of the snapshot's children.
                users.sort((a, b) -> Integer.compare(b.getPoints(), a.getPoints()));

                rows.clear();
                for (int i = 0; i < users.size(); i++) {
                    // The rank is the index plus one, so the top user's row starts with "1. ".
                    rows.add((i + 1) + ". " + users.get(i).getUsername() + " - " + users.get(i).getPoints() + " نقطة");
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On a failed read the error is only logged and the list stays empty.
                Log.e("FirebaseError", error.getMessage());
            }
        });
    }
}
