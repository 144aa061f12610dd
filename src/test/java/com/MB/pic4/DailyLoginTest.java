/*
 * Checks DailyLoginActivity's seven-day reward cycle against the DailyLoginPrefs it keeps. Each
 * test writes the stored day, claimed flags and last login before starting the activity. It then
 * checks which single day picture is enabled, that claiming adds that day's reward once to both
 * the points file and users/u1/points, and that offline resumes show only one dialog.
 */
package com.MB.pic4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class DailyLoginTest extends AppTest {

    /**
     * The seven day pictures in order, so index 0 is day 1.
     */
    private static final int[] DAYS = {R.id.day1Image, R.id.day2Image, R.id.day3Image, R.id.day4Image,
            R.id.day5Image, R.id.day6Image, R.id.day7Image};

    /**
     * Returns the index of the only enabled picture, or -1 when none is enabled. The assertion
     * fails as soon as a second picture is found enabled.
     */
    private static int today(DailyLoginActivity a) {
        int today = -1;
        for (int i = 0; i < 7; i++) {
            if (a.findViewById(DAYS[i]).isEnabled()) {
                assertEquals("one day open", -1, today);
                today = i;
            }
        }
        return today;
    }

    /** The stored cycle as it was left on an earlier day, on the given day. */
    private SharedPreferences.Editor earlierOn(int day) {
        // A lastLoginDate of -1 puts the last login before any real today, so the activity treats
        // the launch as a new day after the given currentDay.
        return app.getSharedPreferences("DailyLoginPrefs", Context.MODE_PRIVATE).edit()
                .putInt("currentDay", day).putLong("lastLoginDate", -1);
    }

    @Test
    public void theFirstLaunchOpensTheFirstDay() {
        assertEquals(0, today(start(DailyLoginActivity.class)));
    }

    @Test
    public void todaysPictureClaimsItsRewardOnce() {
        signIn("sara", 100);
        // The second field of the points file holds the coins, 250 here, which the claim must
        // raise by the reward.
        earn_cla.writeData(app, "0|250|-1");
        DailyLoginActivity a = start(DailyLoginActivity.class);
        int day = today(a);
        // The rewards by day index: for example, index 2 pays 50, so the file becomes "0|300|-1"
        // and the database 150.
        int reward = new int[]{10, 25, 50, 75, 100, 150, 200}[day];
        ImageView picture = a.findViewById(DAYS[day]);

        picture.performClick();
        idle();
        assertEquals("0|" + (250 + reward) + "|-1", pointsFile());
        assertEquals(100L + reward, read("users/u1/points"));
        assertEquals("تمت إضافة " + reward + " نقطة إلى الرصيد!", getTextOfLatestToast());
        assertEquals("مبروك! لقد حصلت على: " + reward + " نقطة.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Two seconds of ticking must leave the countdown just under 24 hours, so the next reward
        // falls a full day after the claim.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String countdown = ((TextView) a.findViewById(R.id.countdownTextView)).getText().toString();
        assertTrue(countdown, countdown.startsWith(" الجائزة التالية: 23:59:5"));

        // A second tap on the same day must only report that the reward was already claimed; both
        // totals stay where they were.
        picture.performClick();
        idle();
        assertEquals("لقد حصلت على الجائزة لهذا اليوم مسبقًا.", getTextOfLatestToast());
        assertEquals("0|" + (250 + reward) + "|-1", pointsFile());
        assertEquals(100L + reward, read("users/u1/points"));
    }

    @Test
    public void aNewDayAfterTheSeventhOpensTheFirst() {
        // A new day after a stored day 7 wraps round to day 1, which is index 0.
        app.getSharedPreferences("DailyLoginPrefs", Context.MODE_PRIVATE).edit()
                .putInt("currentDay", 7).putLong("lastLoginDate", -1).commit();
        assertEquals(0, today(start(DailyLoginActivity.class)));
    }

    @Test
    public void aNewDayAfterAFullWeekOpensTheFirstUnclaimed() {
        // Even with all seven days flagged as claimed, the new day opens day 1.
        SharedPreferences.Editor prefs = earlierOn(7);
        for (int day = 1; day <= 7; day++) prefs.putBoolean("claimed_" + day, true);
        prefs.commit();
        assertEquals(0, today(start(DailyLoginActivity.class)));
    }

    @Test
    public void aNewDaySaysTodaysRewardIsNotClaimedYet() {
        // Stored day 2, already claimed, moves on a new day to the next picture, index 2. Its
        // status text must say the reward is not claimed yet.
        earlierOn(2).putBoolean("claimed_2", true).commit();
        DailyLoginActivity a = start(DailyLoginActivity.class);
        assertEquals(2, today(a));
        assertEquals("لم يتم استلام الجائزة بعد",
                ((TextView) a.findViewById(R.id.rewardStatusTextView)).getText().toString());
    }

    @Test
    public void resumingOfflineTwiceShowsOneDialog() {
        online(false);
        // The activity is set up and then paused and resumed while offline; the test expects one
        // dialog, not one per resume.
        Robolectric.buildActivity(DailyLoginActivity.class).setup().pause().resume();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
