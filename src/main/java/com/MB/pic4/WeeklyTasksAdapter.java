/*
 * Shows weekly tasks in a RecyclerView, each row with a title, points, progress toward a target
 * and one button. Two per-user maps keyed by task id decide the button state: progress counters
 * and claimed flags. The button reads claimed, ready or in progress, and only the ready state gets
 * a click handler. Claiming sets the local flag and rebinds the row first, then writes the claim
 * flag and point increments under the user's node in Firebase Realtime Database.
 */
package com.MB.pic4;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeeklyTasksAdapter extends RecyclerView.Adapter<WeeklyTasksAdapter.TaskViewHolder> {

    private Context context;
    private List<WeeklyTaskModel> tasksList;
    private Map<String, Long> userCounters;
    /**
     * The caller's map object is kept and updated by claimReward, so the caller sees new claims in
     * it.
     */
    private Map<String, Boolean> claimedTasks;
    private String userId;

    public WeeklyTasksAdapter(Context context, List<WeeklyTaskModel> tasksList, String userId, Map<String, Long> counters, Map<String, Boolean> claimedTasks) {
        this.context = context;
        this.tasksList = tasksList;
        this.userId = userId;
        // Null maps become empty ones, so every task then reads as zero progress and unclaimed.
        this.userCounters = counters != null ? counters : new HashMap<>();
        this.claimedTasks = claimedTasks != null ? claimedTasks : new HashMap<>();
    }

    @NonNull
    @Override
    public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_weekly_task, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TaskViewHolder holder, int position) {
        WeeklyTaskModel task = tasksList.get(position);
        holder.title.setText(task.getTitle());
        holder.description.setText(task.getDescription());
        holder.points.setText("+" + task.getPoints() + " نقطة");

        long progressValue = userCounters.getOrDefault(task.getId(), 0L);
        boolean isClaimed = claimedTasks.getOrDefault(task.getId(), false);

        // Clamped for display only: progress 7 of target 5 shows 5 / 5, while the unclamped 7
        // still selects the ready branch below.
        long displayedProgress = Math.min(progressValue, task.getTargetValue());
        holder.progressText.setText("التقدم: " + displayedProgress + " / " + task.getTargetValue());
        // Restores the original drawable because a recycled holder may still carry the claimed
        // badge background from another row.
        holder.btnDoTask.setBackground(holder.background);

        if (isClaimed) {
            holder.btnDoTask.setText("تم الاستلام");
            // A disabled button ignores clicks, so a listener left on a recycled holder cannot
            // claim this task; the in-progress branch relies on the same.
            holder.btnDoTask.setEnabled(false);
            holder.btnDoTask.setBackgroundResource(R.drawable.badge_bg2);
        } else if (progressValue >= task.getTargetValue()) {
            holder.btnDoTask.setText("استلام المكافأة");
            holder.btnDoTask.setEnabled(true);
            holder.btnDoTask.setOnClickListener(v -> {
                claimReward(task, holder);
            });
        } else {
            holder.btnDoTask.setText("قيد التنفيذ");
            holder.btnDoTask.setEnabled(false);
        }
    }

    private void claimReward(WeeklyTaskModel task, TaskViewHolder holder) {
        // A missing user id writes nothing, and a task already flagged returns early, so a second
        // tap before the rebind adds no points.
        if (userId == null || claimedTasks.getOrDefault(task.getId(), false)) return;
        // Flagging before any write lets the immediate rebind show the claimed state and disable
        // the button while the writes are pending.
        claimedTasks.put(task.getId(), true);
        notifyItemChanged(holder.getAdapterPosition());
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users").child(userId);

        userRef.child("weekly_claimed").child(task.getId()).setValue(true);

        // The snapshot is not inspected; the points increment and the toast run only once this
        // read returns, and a cancelled read does neither.
        userRef.child("points").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // ServerValue.increment adds on the server, so concurrent changes to points are
                // kept rather than replaced.
                userRef.child("points").setValue(ServerValue.increment(task.getPoints()));

                Toast.makeText(context, "تم استلام " + task.getPoints() + " نقطة بنجاح!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });

        // إضافة النقاط للأسبوع الحالي أيضاً
        userRef.child("pointsThisWeek").setValue(ServerValue.increment(task.getPoints()));
    }

    @Override
    public int getItemCount() {
        return tasksList.size();
    }

    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        TextView title, description, points, progressText;
        Button btnDoTask;
        Drawable background;

        public TaskViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.taskTitle);
            description = itemView.findViewById(R.id.taskDescription);
            points = itemView.findViewById(R.id.taskPoints);
            progressText = itemView.findViewById(R.id.taskProgress);
            btnDoTask = itemView.findViewById(R.id.btnDoTask);
            // Saved at creation so onBindViewHolder can put it back after a claimed row swapped
            // the background.
            background = btnDoTask.getBackground();
        }
    }
}
