/*
 * Shows the active weekly tasks from the Firebase Realtime Database together with the user's
 * progress on them. The user's weekly_counters and weekly_claimed children are copied into two
 * maps that the adapter received at creation. Each change to the user node refills those maps,
 * then re-attaches the listener on weekly_tasks, which rebuilds the task list and refreshes the
 * adapter. Without a stored user id, the tasks load with empty maps. On each resume the activity
 * checks connectivity and keeps a non-cancelable dialog up until a network is found.
 */
package com.MB.pic4;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeeklyTasksActivity extends AppCompatActivity {

    private DatabaseReference tasksReference, userReference;
    private ValueEventListener tasksListener, userListener;
    private List<WeeklyTaskModel> tasksList;
    private WeeklyTasksAdapter adapter;
    private RecyclerView tasksRecyclerView;
    private AdView mAdView;
    private AlertDialog internetDialog;
    private SharedPreferences sharedPreferences;
    private String userId;

    /**
     * These map instances are given to the adapter once and are only cleared and refilled
     * afterwards, never replaced, so the adapter holds the objects that get updated.
     */
    private Map<String, Long> userCounters = new HashMap<>();
    private Map<String, Boolean> claimedTasks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_tasks);

        overridePendingTransition(R.anim.in_animation, R.anim.out_animation);

        sharedPreferences = getSharedPreferences("User Prefs", MODE_PRIVATE);
        userId = sharedPreferences.getString("User Id", null);

        tasksRecyclerView = findViewById(R.id.tasksRecyclerView);
        tasksRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        tasksList = new ArrayList<>();
        // The adapter receives the same list and map objects that the listeners later refill,
        // which is why they exist before it is built.
        adapter = new WeeklyTasksAdapter(this, tasksList, userId, userCounters, claimedTasks);
        tasksRecyclerView.setAdapter(adapter);

        tasksReference = FirebaseDatabase.getInstance().getReference("weekly_tasks");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        fetchUserData();
    }
    private void fetchUserData() {
        // With no user id there are no counters or claims to read, so tasks are fetched directly
        // and the maps stay empty.
        if (userId == null) {
            fetchTasks();
            return;
        }

        userReference = FirebaseDatabase.getInstance().getReference("users").child(userId);
        userListener = userReference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot s) {
                        // Counters and claims are rebuilt from scratch on every change, and
                        // children whose values do not read as Long or Boolean are skipped. For
                        // example, a counter child with key k and value 3 leaves userCounters
                        // holding k=3.
                        userCounters.clear();
                        for (DataSnapshot ds : s.child("weekly_counters").getChildren()) {
                            Long val = ds.getValue(Long.class);
                            if (val != null) userCounters.put(ds.getKey(), val);
                        }

                        claimedTasks.clear();
                        for (DataSnapshot ds : s.child("weekly_claimed").getChildren()) {
                            Boolean val = ds.getValue(Boolean.class);
                            if (val != null) claimedTasks.put(ds.getKey(), val);
                        }

                        // Tasks are reloaded after the maps are filled, so the rows bind against
                        // the new progress.
                        fetchTasks();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) { fetchTasks(); }
                });
    }
    private void fetchTasks() {
        // Removing the previous listener first keeps a single tasks listener attached, since this
        // method runs again on each user data change.
        if (tasksListener != null) tasksReference.removeEventListener(tasksListener);
        tasksListener = tasksReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                tasksList.clear();
                for (DataSnapshot taskSnapshot : dataSnapshot.getChildren()) {
                    String taskId = taskSnapshot.getKey();
                    String title = taskSnapshot.child("title").getValue(String.class);
                    String description = taskSnapshot.child("description").getValue(String.class);
                    Integer pointsReward = taskSnapshot.child("points").getValue(Integer.class);

                    String taskType = taskSnapshot.child("type").getValue(String.class);
                    Integer targetValue = taskSnapshot.child("targetValue").getValue(Integer.class);
                    Boolean isActive = taskSnapshot.child("isActive").getValue(Boolean.class);

                    // Only tasks with isActive true and a non-null title are listed; missing
                    // points and targetValue default to 0, and a missing type defaults to "NONE".
                    if (isActive != null && isActive) {
                        if (title == null) continue;

                        tasksList.add(new WeeklyTaskModel(
                                taskId,
                                title,
                                description,
                                pointsReward != null ? pointsReward : 0,
                                taskType != null ? taskType : "NONE",
                                targetValue != null ? targetValue : 0,
                                isActive
                        ));
                    }
                }

                adapter.notifyDataSetChanged();

                // This toast can appear on every delivery of an empty result, including the ones
                // triggered by each user data change.
                if (tasksList.isEmpty()) {
                    Toast.makeText(WeeklyTasksActivity.this, "لا توجد مهام نشطة حالياً", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Error fetching tasks: " + databaseError.getMessage());
                Toast.makeText(WeeklyTasksActivity.this, "فشل جلب المهام", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isInternetConnected()) {
            showInternetConnectionDialog();
        } else {
            // Returning with a connection closes a dialog left open from an earlier resume.
            if (internetDialog != null && internetDialog.isShowing()) {
                internetDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // userListener is assigned only after userReference, so this null check also guards
        // userReference.
        if (userListener != null) userReference.removeEventListener(userListener);
        if (tasksListener != null) tasksReference.removeEventListener(tasksListener);
    }

    private boolean isInternetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // The device counts as online only when an active network exists and reports
            // connected; a missing ConnectivityManager counts as offline.
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    private void showInternetConnectionDialog() {
        // Avoids building a second dialog while one is already showing.
        if (internetDialog != null && internetDialog.isShowing()) return;
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_internet_connection, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        internetDialog = dialogBuilder.create();

        Button okButton = dialogView.findViewById(R.id.button_ok);
        // OK dismisses the dialog only when a connection is found; otherwise it stays open, and
        // setCancelable(false) keeps back presses and outside taps from closing it.
        okButton.setOnClickListener(v -> {
            if (isInternetConnected()) {
                internetDialog.dismiss();
            }
        });

        internetDialog.setCancelable(false);
        internetDialog.show();
    }
}
