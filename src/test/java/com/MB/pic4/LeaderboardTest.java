/*
 * Seeds users with three named records and one nameless record, then reads the rows the
 * leaderboard shows. The rows must be sorted by points from highest, numbered from 1, and leave
 * out the nameless record even though it has the most points.
 */
package com.MB.pic4;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LeaderboardTest extends AppTest {

    @Test
    public void ranksUsersByPointsHighestFirst() {
        put("users", Map.of("a", Map.of("username", "علي", "points", 50),
                "b", Map.of("username", "سارة", "points", 300),
                "c", Map.of("username", "منى", "points", 120),
                "d", Map.of("points", 999)));
        ListView list = start(LeaderboardActivity.class).findViewById(R.id.leaderboardListView);
        ListAdapter rows = list.getAdapter();
        List<Object> shown = new ArrayList<>();
        // The rows are read through the adapter because they are the strings the activity built,
        // rank and suffix included.
        for (int i = 0; i < rows.getCount(); i++) shown.add(rows.getItem(i));
        assertEquals(List.of("1. سارة - 300 نقطة", "2. منى - 120 نقطة", "3. علي - 50 نقطة"), shown);
    }
}
