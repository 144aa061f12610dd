/*
 * Drives the main menu screen (firstActivi) under Robolectric and checks what it reads from and
 * writes to the shared test store and the local points file. Most tests sign in with 300 points,
 * seed paths with put, click a button and then check dialogs, toasts, started intents or stored
 * counters. The click helpers drain the main looper after each click, so work the menu posts runs
 * before the assertions. The points arithmetic in each test starts from the balance given to
 * signIn, or from 250 for an account created through the sign-up dialog.
 */
package com.MB.pic4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;

public class MainMenuTest extends AppTest {

    /**
     * Signs in with 300 points before starting the menu, so the reward tests below count up from
     * 300.
     */
    private firstActivi menu() {
        signIn("سارة", 300);
        return start(firstActivi.class);
    }

    /**
     * Seeds one active weekly task per type, using the type as key, title and type. The menu's
     * counters are then read back under weekly_counters/<type>.
     */
    private static void tasks(String... types) {
        for (String type : types)
            put("weekly_tasks/" + type, Map.of("title", type, "type", type, "targetValue", 5, "isActive", true));
    }

    /**
     * Draining the looper after the click lets posted work and new dialogs appear before
     * returning. If the click shows no dialog, the returned one is whichever was shown last.
     */
    private static Dialog click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * This overload lets calls chain as click(click(menu, a), b), pressing a button inside the
     * dialog that the first click opened.
     */
    private static Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Robolectric removes the intent it returns from its queue, so each call sees the next start
     * that has not been checked yet.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Activity activity) {
        assertEquals(screen.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void resetAsksThenUnshowsEveryLevelAndResetsThePoints() {
        firstActivi menu = menu();
        basedata levels = basedata.getInstance(app);
        // Two of the levels are marked shown and the points file gets a distinct value, so both
        // resets are visible afterwards.
        levels.setLevelShown("1");
        levels.setLevelShown("4");
        earn_cla.writeData(app, "2|90|-1");

        // Cancelling from the confirm dialog must leave both the levels and the points file
        // untouched.
        Dialog confirm = click(click(menu, R.id.resert), R.id.reset_cancel);
        assertFalse(confirm.isShowing());
        // Four left means two of six levels are shown. After confirming, all six count as left
        // again.
        assertEquals(4, levels.getLeftLevelsCount());
        assertEquals("2|90|-1", pointsFile());

        click(click(menu, R.id.resert), R.id.reset_ok);
        assertEquals(6, levels.getLeftLevelsCount());
        // Confirming zeroes the first field and sets the points to 250.
        assertEquals("0|250|-1", pointsFile());
    }

    @Test
    public void watchingTheAdGives25PointsAndCounts() {
        tasks("WATCH_AD", "EARN_POINTS");
        // This inactive task has the same WATCH_AD type, so only the isActive flag keeps it from
        // being counted.
        put("weekly_tasks/old", Map.of("title", "old", "type", "WATCH_AD", "targetValue", 5, "isActive", false));
        firstActivi menu = menu();
        Dialog reward = click(click(menu, R.id.watchAdButton), R.id.positiveButton);

        // The balance goes from 300 to 325 (300 + 25) and is written to both the store and the
        // local points file.
        assertEquals(325L, read("users/u1/points"));
        assertEquals("0|325|-1", pointsFile());
        assertEquals(app.getString(R.string.reward_added, 25), text(reward, R.id.text));
        assertEquals(1L, read("users/u1/weekly_counters/WATCH_AD"));
        // One watched ad also advances the EARN_POINTS task.
        assertEquals(1L, read("users/u1/weekly_counters/EARN_POINTS"));
        assertNull("an inactive task counts nothing", read("users/u1/weekly_counters/old"));
    }

    @Test
    public void aNewUserCanWatchTheAdRightAfterSigningUp() {
        // With no signIn, the menu opens the sign-up dialog first.
        firstActivi menu = start(firstActivi.class);
        Dialog signUp = ShadowDialog.getLatestDialog();
        ((EditText) signUp.findViewById(R.id.usernameInput)).setText("سارة");
        ((EditText) signUp.findViewById(R.id.pinInput)).setText("4321");
        click(signUp, R.id.submitButton);
        click(click(menu, R.id.watchAdButton), R.id.positiveButton);
        // A new account starts at 250, so one reward gives 250 + 25 = 275.
        assertEquals("0|275|-1", pointsFile());
    }

    @Test
    public void visibleAdsPopUpAndCountAViewInvisibleOnesDoNot() {
        put("ads/a1", Map.of("title", "لعبة", "message", "جربها", "isVisible", true,
                "imageUrl", "file:///android_asset/words/0001/1.jpg", "link", "https://example.com", "views", 0));
        put("ads/a2", Map.of("title", "مخفي", "message", "لا", "isVisible", false, "views", 0));
        menu();

        // Only the visible ad pops up, so exactly one dialog has been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("لعبة", text(popup, R.id.popupTitle));
        assertEquals("جربها", text(popup, R.id.popupMessage));
        // The view counter goes up once, and only for the ad that was shown.
        assertEquals(1L, read("ads/a1/views"));
        assertEquals(0L, read("ads/a2/views"));
    }

    @Test
    public void anAdLinkNoAppOpensGivesAToast() {
        put("ads/a1", Map.of("title", "لعبة", "isVisible", true, "link", "example.com/x"));
        menu();
        // With activity checking on, starting an intent that no activity resolves fails. The link
        // without a scheme therefore ends in the failure toast.
        shadowOf(app).checkActivities(true);
        click(ShadowDialog.getLatestDialog(), R.id.adLinkButton);
        assertEquals("تعذر فتح الرابط", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsDisabledHidesBannerAndPopupAndLeavesNoAdToWatch() {
        put("ads/a1", Map.of("title", "لعبة", "message", "جربها", "isVisible", true, "views", 0));
        signIn("سارة", 300);
        // The flag is stored before the menu starts, so it is already set when the menu launches.
        put("users/u1/ads_disabled", true);
        firstActivi menu = start(firstActivi.class);
        assertEquals(View.GONE, menu.findViewById(R.id.adView).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0L, read("ads/a1/views"));

        // The watch-ad flow then reports that no ad is ready, and the points stay at 300.
        click(click(menu, R.id.watchAdButton), R.id.positiveButton);
        assertEquals(app.getString(R.string.ad_not_ready), ShadowToast.getTextOfLatestToast());
        assertEquals(300L, read("users/u1/points"));
    }

    @Test
    public void resumedTwiceOfflineTheOfflineDialogClosesOnceOnline() {
        online(false);
        signIn("سارة", 300);
        // Building with setup keeps the controller, so the same instance can be paused and
        // resumed. The offline dialog is captured after its first resume.
        var menu = Robolectric.buildActivity(firstActivi.class).setup();
        Dialog offline = ShadowDialog.getLatestDialog();
        // A pause and resume while still offline runs the offline check again. The first dialog
        // must still close once the network is back.
        menu.pause().resume();
        online(true);
        click(offline, R.id.button_ok);
        assertFalse(offline.isShowing());
    }

    @Test
    public void dailyBonusOnTheDayAfterTheLastOneOnly() {
        // The last reward date is stored as yesterday, under a default-preferences key prefixed
        // with the package name.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getPackageName() + ".PREF_REWARDED_DATE", LocalDate.now().minusDays(1).toString()).commit();
        menu();
        // The daily bonus adds 50, so 300 becomes 350.
        assertEquals("0|350|-1", pointsFile());
        Dialog bonus = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rewarded_date), text(bonus, R.id.text));

        // A second start on the same day adds nothing and shows no new dialog, so the latest
        // dialog is still the bonus one.
        start(firstActivi.class);
        assertEquals("0|350|-1", pointsFile());
        assertSame(bonus, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dailyBonusStillComesAfterASkippedDay() {
        // The last reward was three days ago, which shows a gap of more than one day still grants
        // the bonus.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getPackageName() + ".PREF_REWARDED_DATE", LocalDate.now().minusDays(3).toString()).commit();
        menu();
        assertEquals("0|350|-1", pointsFile());
    }

    @Test
    public void notificationDotFollowsTheEntriesAndTheButtonOpensThem() {
        put("notifications/n1", Map.of("title", "جديد", "message", "مستويات"));
        firstActivi menu = menu();
        View dot = menu.findViewById(R.id.notificationDot);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // Clearing the entries hides the dot without a restart, so the menu reacts to store
        // changes while it runs.
        put("notifications", null);
        assertEquals(View.GONE, dot.getVisibility());

        click(menu, R.id.notificationsButton);
        assertOpens(NotificationsActivity.class, menu);
    }

    @Test
    public void earnButtonOpensTheLeaderboardAndCounts() {
        tasks("VISIT_EARN_PAGE");
        firstActivi menu = menu();
        click(menu, R.id.earcoinss);
        assertOpens(LeaderboardActivity.class, menu);
        assertEquals(1L, read("users/u1/weekly_counters/VISIT_EARN_PAGE"));
    }

    @Test
    public void shareOpensTheChooserWithTheMessageAndCounts() {
        tasks("SHARE_APP");
        firstActivi menu = menu();
        click(menu, R.id.share1);
        Intent chooser = next(menu);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual SEND intent in EXTRA_INTENT, and that intent holds the
        // share text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_msg, app.getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=com.MB.pic4"), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1L, read("users/u1/weekly_counters/SHARE_APP"));
    }

    @Test
    public void backShowsTheExitDialog() {
        firstActivi menu = menu();
        // Back shows the exit dialog each time. Its exit button keeps the menu running.
        menu.onBackPressed();
        click(ShadowDialog.getLatestDialog(), R.id.exit);
        assertFalse(menu.isFinishing());

        menu.onBackPressed();
        // This button opens the store page of a different app.
        click(ShadowDialog.getLatestDialog(), R.id.tryItId);
        assertEquals("https://play.google.com/store/apps/details?id=com.MB.question_answer", next(menu).getDataString());

        menu.onBackPressed();
        // Only the rate button finishes the menu.
        click(ShadowDialog.getLatestDialog(), R.id.rate);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void supportOpensTheChannelLink() {
        firstActivi menu = menu();
        ArrayList<View> views = new ArrayList<>();
        // The support button is found by its visible text instead of an id, and the first match is
        // clicked.
        menu.getWindow().getDecorView().findViewsWithText(views, "الدعم", View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        Intent link = next(menu);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("https://www.whatsapp.com/channel/"));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        firstActivi menu = menu();
        // Each row pairs a button id with the screen its click must start.
        Object[][] screens = {{R.id.letsPlay, Game.class}, {R.id.btnShowLeaderboard, PointplusActivi.class},
                {R.id.wheel_main, DailyLoginActivity.class}, {R.id.weeklyTasksButton, WeeklyTasksActivity.class},
                {R.id.shop_button, ShopActivity.class}, {R.id.contactButton, ContactActivity.class}};
        for (Object[] screen : screens) {
            click(menu, (int) screen[0]);
            assertOpens((Class<?>) screen[1], menu);
        }
    }
}
