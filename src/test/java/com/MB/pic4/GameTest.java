/*
 * Runs the Game activity end to end under Robolectric. It covers typing an answer with the letter
 * buttons, the result dialog and its coin change, moving to the next level, hints and the hint
 * store, the category views, sound players, the ban and offline dialogs, and a closed game
 * ignoring the database. open signs in "Ali" with 250 coins, writes the points file and can pin
 * the starting level in Game's prefs. Coins are checked in places that must agree: the points file
 * through pointsFile, users/u1/points and the on-screen counter.
 */
package com.MB.pic4;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GameTest extends AppTest {

    /**
     * The question shown for level "1", whose answer the tests type as "مشط".
     */
    private static final String RIDDLE = "ما الشيء الذي له أسنان ولا يعض؟";
    private Game game;
    private ActivityController<Game> controller;

    /**
     * A null levelId leaves whatever level Game last saved, which is how the first test checks
     * that a reopened game resumes. The method sets both the game and controller fields.
     */
    private Game open(String levelId) {
        signIn("Ali", 250);
        earn_cla.writeData(app, "0|250|-1");
        if (levelId != null) app.getSharedPreferences(Game.PREFS_NAME, 0).edit().putString(Game.KEY_LEVEL_ID, levelId).commit();
        controller = Robolectric.buildActivity(Game.class).setup();
        idle();
        return game = controller.get();
    }

    /**
     * Runs pause, stop and destroy so that tests can check what the game lets go of, and what it
     * stops following, once the screen ends.
     */
    private static void close(ActivityController<Game> controller) {
        controller.pause().stop().destroy();
        idle();
    }

    /**
     * Picks the first visible letter button with that text; get() throws if there is none. Used
     * buttons turn INVISIBLE, so typing the same letter twice picks another button.
     */
    private Button letter(String s) {
        return Arrays.stream(game.btnRand).filter(b -> b.getVisibility() == VISIBLE && b.getText().toString().equals(s))
                .findFirst().get();
    }

    private void type(String word) {
        // split("") yields one string per char, so "مشط" becomes three taps: م, ش and ط.
        for (String s : word.split("")) {
            letter(s).performClick();
            idle();
        }
    }

    /**
     * Appends each answer box's text followed by "/", so three empty boxes read "///".
     */
    private String boxes() {
        ViewGroup word = game.findViewById(R.id.world_layout);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < word.getChildCount(); i++) s.append(((Button) word.getChildAt(i)).getText()).append('/');
        return s.toString();
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    /**
     * The latest dialog shown anywhere, which is the one the game opened last.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private int leftLevels() {
        return basedata.getInstance(app).getLeftLevelsCount();
    }

    /**
     * Uses the order 0 to 1 for the level count and 250 to 253 for the coins, as read from the
     * file "1|253|-1".
     */
    @Test
    public void theRightWordGivesThreeCoinsThenTheNextLevel() {
        // Registers task "t1" for PASS_LEVELS, so solving a level must raise weekly_counters/t1 to
        // 1.
        firstActivi.activeTasksByType.put("PASS_LEVELS", List.of("t1"));
        open("1");
        // Set after opening; closing must leave it at 43, meaning the three coins also reach the
        // weekly total.
        put("users/u1/pointsThisWeek", 40);
        int left = leftLevels();

        type("مشط");
        assertEquals("م/ش/ط/", boxes());
        assertEquals("+3", text(dialog(), R.id.points));
        assertEquals("1|253|-1", pointsFile());
        assertEquals(253L, read("users/u1/points"));
        assertEquals(1L, read("users/u1/weekly_counters/t1"));

        // The dialog button moves on: a new level id, one fewer level left, the solved counter at
        // " 1 ", the coins at "253" and empty boxes.
        click(dialog().getWindow().getDecorView(), R.id.dialogBtn);
        assertNotEquals("1", game.levelId);
        assertEquals(left - 1, leftLevels());
        assertEquals(" 1 ", text(R.id.textView2));
        assertEquals("253", text(R.id.textView1));
        assertEquals("", boxes().replace("/", ""));

        String next = game.levelId;
        close(controller);
        assertEquals(43L, read("users/u1/pointsThisWeek"));
        // open(null) does not pin a level, so the game must come back on the level shown before
        // closing.
        assertEquals("left and opened again, the game resumes the unsolved level", next, open(null).levelId);
    }

    @Test
    public void theRightAnswerDialogOutlastsBackAndLeavingThereCountsTheLevelOnce() {
        open("1");
        type("مشط");
        Dialog next = dialog();
        // Back must not dismiss the answer dialog. Closing and reopening while it is still showing
        // must count the level once, giving " 1 " and "1|253|-1", not a second 3 coins.
        next.onBackPressed();
        assertTrue(next.isShowing());
        close(controller);
        // A new controller is built directly rather than through open, so the points file and the
        // user are not reset.
        controller = Robolectric.buildActivity(Game.class).setup();
        idle();
        game = controller.get();
        assertNotEquals("1", game.levelId);
        assertEquals(" 1 ", text(R.id.textView2));
        assertEquals("1|253|-1", pointsFile());
    }

    @Test
    public void aTappedBoxGivesItsLetterBackAndAWrongWordCostsACoinAndRepeatsTheLevel() {
        open("1");
        Button m = letter("م");
        // A tapped letter hides its button and fills the first empty box.
        m.performClick();
        assertEquals(INVISIBLE, m.getVisibility());
        assertEquals("م//", boxes().substring(0, 3));

        ((ViewGroup) game.findViewById(R.id.world_layout)).getChildAt(0).performClick();
        assertEquals("///", boxes());
        assertEquals(VISIBLE, m.getVisibility());

        // The right letters in the wrong order cost one coin, 250 to 249, in both the file and the
        // database.
        type("طشم");
        assertEquals("-1", text(dialog(), R.id.points));
        assertEquals("249", pointsFile().split("\\|")[1]);
        assertEquals(249L, read("users/u1/points"));

        // After a wrong answer the button keeps level "1": counter " 0 ", the riddle again, empty
        // boxes, and still 6 levels left.
        click(dialog().getWindow().getDecorView(), R.id.dialogBtn);
        assertEquals("1", game.levelId);
        assertEquals(" 0 ", text(R.id.textView2));
        assertEquals(RIDDLE, text(R.id.questionn));
        assertEquals("///", boxes());
        assertEquals(6, leftLevels());
    }

    @Test
    public void aWrongWordWithNoCoinsLeavesThemAtZero() {
        open("1");
        // The file was written as 250 by open, yet it must end at "0" too, so it follows the
        // database's 0 and the coin loss stops at zero.
        put("users/u1/points", 0);
        type("طشم");
        assertEquals(0L, read("users/u1/points"));
        assertEquals("0", pointsFile().split("\\|")[1]);
    }

    @Test
    public void eachCategoryShowsItsOwnView() {
        // Levels "1" to "4" have categories 1 to 4 in that order, and only the frame child tagged
        // with the level's category may be visible.
        for (int c = 1; c <= 4; c++) {
            View frame = open("" + c).findViewById(R.id.frm_question);
            for (int t = 1; t <= 4; t++) {
                assertEquals(t == c ? VISIBLE : INVISIBLE, frame.findViewWithTag("category_" + t).getVisibility());
            }
            if (c == 1) assertEquals(RIDDLE, text(R.id.questionn));
            if (c == 2) {
                ((ViewGroup) frame.findViewWithTag("category_2")).getChildAt(0).performClick();
                MediaPlayer sound = ReflectionHelpers.getField(game, "mediaPlayer");
                assertEquals(STARTED, shadowOf(sound).getState());
            }
            if (c == 3) {
                for (int id : new int[]{R.id.woImage1, R.id.woImage2, R.id.woImage3, R.id.woImage4}) {
                    assertNotNull(((ImageView) game.findViewById(id)).getDrawable());
                }
            }
            if (c == 4) {
                ImageView picture = game.findViewById(R.id.imageView21);
                assertEquals(R.drawable.pic_sun, shadowOf(picture.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void aSoundLevelReleasesItsPlayerWhenTriedAgainAndTheScreenItsPlayersWhenItGoes() {
        // A wrong answer on sound level "2", then the dialog button, retries the level with a new
        // player. The first player must be ended; closing the screen must end the second one and
        // the click player.
        open("2");
        MediaPlayer first = ReflectionHelpers.getField(game, "mediaPlayer");
        type("ةطق");
        click(dialog().getWindow().getDecorView(), R.id.dialogBtn);
        MediaPlayer second = ReflectionHelpers.getField(game, "mediaPlayer");
        assertEquals(END, shadowOf(first).getState());
        close(controller);
        assertEquals(END, shadowOf(second).getState());
        assertEquals(END, shadowOf(game.click).getState());
    }

    @Test
    public void noLevelLeftOffersToStartOverWhichResetsLevelsAndPoints() {
        signIn("Ali", 80);
        // With levels 1 to 6 shown and the file at "6|80|-1", no level is left, so the reset
        // dialog appears. Cancelling must give back all 6 levels and finish the game, and the file
        // must read "0|250|-1" afterwards, even though the user had 80.
        for (int i = 1; i <= 6; i++) basedata.getInstance(app).setLevelShown("" + i);
        earn_cla.writeData(app, "6|80|-1");
        controller = Robolectric.buildActivity(Game.class).setup();
        idle();
        game = controller.get();

        Dialog reset = dialog();
        assertEquals(app.getString(R.string.reset_msg_2), text(reset, R.id.text));
        click(reset.getWindow().getDecorView(), R.id.reset_cancel);
        assertEquals(6, leftLevels());
        assertTrue(game.isFinishing());
        close(controller);
        assertEquals("0|250|-1", pointsFile());
    }

    @Test
    public void hintsRevealRemoveAndSkipSpendTheInventory() {
        // Registers task "h" for USE_HINT; the test expects one count per hint used or bought.
        firstActivi.activeTasksByType.put("USE_HINT", List.of("h"));
        open("1");
        // Written after opening; the badge showing "2" means the game follows the inventory live.
        put("users/u1/inventory", Map.of("revealCount", 2, "eraserCount", 1, "skipCount", 1));
        assertEquals("2", text(R.id.badgeReveal));

        // button4 hides three letters, none of them in "مشط", and takes eraserCount from 1 to 0.
        click(game.getWindow().getDecorView(), R.id.button4);
        List<Button> gone = Arrays.stream(game.btnRand).filter(b -> b.getVisibility() == INVISIBLE).toList();
        assertEquals(3, gone.size());
        for (Button b : gone) assertFalse("مشط".contains(b.getText()));
        assertEquals(0L, read("users/u1/inventory/eraserCount"));

        // button5 fills the first box with "م" and takes revealCount from 2 to 1.
        click(game.getWindow().getDecorView(), R.id.button5);
        assertTrue(boxes().startsWith("م/"));
        assertEquals("1", text(R.id.badgeReveal));
        assertEquals(1L, read("users/u1/inventory/revealCount"));

        // button3 skips to a new level and uses the last skip. The file's level count goes to 1
        // while the coins stay at 250, and three hint uses bring the counter to 3.
        click(game.getWindow().getDecorView(), R.id.button3);
        assertNotEquals("1", game.levelId);
        assertEquals("0", text(R.id.badgeSkip));
        assertEquals("1|250|-1", pointsFile());
        assertEquals(3L, read("users/u1/weekly_counters/h"));
    }

    @Test
    public void withNoHintsLeftTheStoreSellsThemForCoinsAndItsAdGivesFifty() {
        firstActivi.activeTasksByType.put("USE_HINT", List.of("h"));
        open("1");
        // With an empty inventory, button5 opens the store dialog instead of revealing a letter.
        click(game.getWindow().getDecorView(), R.id.button5);
        View store = dialog().getWindow().getDecorView();
        // Raises the reveal quantity to 2 before buying. The three purchases cost 175 coins in
        // all, 250 to 75, yet count as 3 toward "h", one for each purchase.
        click(store, R.id.btnPlusReveal);
        click(store, R.id.btnBuyReveal);
        click(store, R.id.btnBuyEraser);
        click(store, R.id.btnBuySkip);
        assertEquals("0|75|-1", pointsFile());
        assertEquals(Map.of("revealCount", 2L, "eraserCount", 1L, "skipCount", 1L), read("users/u1/inventory"));
        assertEquals("2", text(R.id.badgeReveal));
        assertEquals("each purchase counts once", 3L, read("users/u1/weekly_counters/h"));

        // Asking for two skips with 75 coins left must be refused with a toast and leave the file
        // unchanged.
        click(store, R.id.btnPlusSkip);
        click(store, R.id.btnBuySkip);
        assertEquals("لا يوجد لديك نقاط كافية", getTextOfLatestToast());
        assertEquals("0|75|-1", pointsFile());

        // The store's ad adds 50 coins: 75 to 125.
        click(store, R.id.btnWatchAdStore);
        assertEquals("0|125|-1", pointsFile());
    }

    @Test
    public void aBannedUserGetsABlockingDialog() {
        open("1");
        // Set after opening, so the game must be following the user's record to show the
        // non-cancelable ban dialog.
        put("users/u1/isBanned", true);
        Dialog ban = dialog();
        assertTrue(ban.isShowing());
        assertFalse(shadowOf(ban).isCancelable());
        assertEquals("تم حظر حسابك من قبل الإدارة.", text(ban, android.R.id.message));
    }

    @Test
    public void aClosedGameNoLongerFollowsTheDatabase() {
        // Writes made after the game has closed must change neither the coin counter "250" nor the
        // reveal badge "0".
        open("1");
        close(controller);
        put("users/u1/points", 999);
        put("users/u1/inventory/revealCount", 7);
        assertEquals("250", text(R.id.textView1));
        assertEquals("0", text(R.id.badgeReveal));
    }

    @Test
    public void offlineResumesShowOneInternetDialogWhichGoesOnceOnline() {
        // The game opens offline, and its first internet dialog must not be stacked by another
        // pause and resume. Once the network is back, the next resume must dismiss it.
        online(false);
        open("1");
        Dialog first = dialog();
        controller.pause().resume();
        online(true);
        controller.pause().resume();
        assertFalse(first.isShowing());
    }

    @Test
    public void aTappedLetterClicksUnlessMuted() {
        open("1");
        letter("م").performClick();
        assertEquals(STARTED, shadowOf(game.click).getState());

        // With is_muted set in app_preferences, a newly opened game must not start the click
        // player.
        app.getSharedPreferences("app_preferences", 0).edit().putBoolean("is_muted", true).commit();
        open("1");
        letter("م").performClick();
        assertNotEquals(STARTED, shadowOf(game.click).getState());
    }
}
