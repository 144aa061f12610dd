/*
 * Checks the weekly tasks screen against the in-memory database, writing data through the AppTest
 * helpers before or after starting the activity. The tests cover which tasks are listed, how their
 * progress and buttons read, and how a claim moves points. They also check that a double tap
 * claims only once. By counting toasts, they check how often the screen reacts to data changes
 * while open and after it is destroyed.
 */
package com.MB.pic4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class WeeklyTasksTest extends AppTest {

    private RecyclerView list;

    /**
     * Throws unless the row at that position has been laid out.
     */
    private TextView row(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void openOnAFinishedTask() {
        signIn("sara", 100);
        put("users/u1/weekly_counters/a", 3);
        put("weekly_tasks/a", Map.of("title", "شارك", "points", 40, "type", "SHARE_APP", "targetValue", 3, "isActive", true));
        list = start(WeeklyTasksActivity.class).findViewById(R.id.tasksRecyclerView);
    }

    @Test
    public void listsActiveTasksWithProgressAndAFinishedOneClaimsItsPoints() {
        signIn("sara", 100);
        put("users/u1/pointsThisWeek", 5);
        put("users/u1/weekly_counters", Map.of("a", 4, "b", 1));
        put("weekly_tasks", Map.of(
                "a", Map.of("title", "شارك", "points", 40, "type", "SHARE_APP", "targetValue", 3, "isActive", true),
                "b", Map.of("title", "قيّم", "points", 20, "type", "RATE_APP", "targetValue", 2, "isActive", true),
                "c", Map.of("title", "قديمة", "points", 9, "type", "WATCH_AD", "targetValue", 1, "isActive", false)));
        list = start(WeeklyTasksActivity.class).findViewById(R.id.tasksRecyclerView);

        // Task c is inactive, so only a and b are expected.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("شارك", row(0, R.id.taskTitle).getText().toString());
        // A counter of 4 against a target of 3 is expected to read 3 / 3.
        assertEquals("التقدم: 3 / 3", row(0, R.id.taskProgress).getText().toString());
        assertEquals("قيّم", row(1, R.id.taskTitle).getText().toString());
        assertEquals("التقدم: 1 / 2", row(1, R.id.taskProgress).getText().toString());
        TextView waiting = row(1, R.id.btnDoTask);
        assertEquals("قيد التنفيذ", waiting.getText().toString());
        assertFalse(waiting.isEnabled());

        row(0, R.id.btnDoTask).performClick();
        idle();
        // Expected 140 = 100 given to signIn + 40 from task a; 45 = 5 + 40.
        assertEquals(140L, read("users/u1/points"));
        assertEquals(45L, read("users/u1/pointsThisWeek"));
        assertEquals(Map.of("a", true), read("users/u1/weekly_claimed"));
        assertEquals("تم الاستلام", row(0, R.id.btnDoTask).getText().toString());
        assertFalse(row(0, R.id.btnDoTask).isEnabled());
    }

    @Test
    public void aSecondTapBeforeTheListRefreshesClaimsNothingMore() {
        openOnAFinishedTask();
        row(0, R.id.btnDoTask).performClick();
        // The second tap comes before idle runs queued work; the totals must match a single claim,
        // 100 + 40 and 0 + 40.
        row(0, R.id.btnDoTask).performClick();
        idle();
        assertEquals(140L, read("users/u1/points"));
        assertEquals(40L, read("users/u1/pointsThisWeek"));
    }

    @Test
    public void aChangeToTheUserRecordRebuildsTheListOnce() {
        signIn("sara", 100);
        start(WeeklyTasksActivity.class);
        put("users/u1/weekly_counters/a", 1);
        put("weekly_tasks/c", Map.of("title", "قديمة", "isActive", false));
        // Three toasts are expected: one for opening and one for each write.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void aClosedScreenHearsNoMoreChanges() {
        signIn("sara", 100);
        ActivityController<WeeklyTasksActivity> screen = Robolectric.buildActivity(WeeklyTasksActivity.class).setup();
        idle();
        screen.pause().stop().destroy();
        put("users/u1/weekly_counters/a", 1);
        put("weekly_tasks/c", Map.of("title", "قديمة", "isActive", false));
        // Only the opening toast: writes after destroy must show nothing.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
