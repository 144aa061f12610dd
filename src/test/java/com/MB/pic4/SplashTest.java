/*
 * Checks the splash screen (my_splash), which reads its text and two image URLs from the
 * SplashScreen path. It counts up to 100%, then opens the main menu and finishes. The tests
 * advance virtual time on the main looper to drive the count. They also cover incomplete data,
 * missing network, and leaving the screen before the count ends.
 */
package com.MB.pic4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Map;

public class SplashTest extends AppTest {

    @Test
    public void showsTheTextCountsToAHundredThenOpensTheMainMenu() {
        // Both image URLs and the text are present, so the data counts as complete.
        put("SplashScreen", Map.of("imageUrl1", "file:///android_asset/words/0001/1.jpg",
                "imageUrl2", "file:///android_asset/words/0001/2.jpg", "text", "مرحباً"));
        my_splash splash = start(my_splash.class);
        assertEquals("مرحباً", splash.progressText.getText().toString());

        // Fifteen seconds of virtual time lets the count reach 100% and the main menu start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("100%", splash.progressText.getText().toString());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(firstActivi.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void incompleteDataShowsAnErrorAndStaysPut() {
        // imageUrl2 is missing, which makes the data incomplete.
        put("SplashScreen", Map.of("imageUrl1", "file:///android_asset/words/0001/1.jpg", "text", "مرحباً"));
        my_splash splash = start(my_splash.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        assertEquals(View.VISIBLE, splash.errorMessage.getVisibility());
        assertEquals("البيانات المسترجعة غير مكتملة.", splash.errorMessage.getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkShowsAnErrorAndRetriesUntilConnected() {
        online(false);
        put("SplashScreen", Map.of("imageUrl1", "a", "imageUrl2", "b", "text", "مرحباً"));
        my_splash splash = start(my_splash.class);
        TextView error = splash.errorMessage;
        assertEquals(View.VISIBLE, error.getVisibility());
        // Seven seconds offline start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(shadowOf(splash).getNextStartedActivity());

        online(true);
        // Once the network is back, three more seconds are enough for the screen to be recreated,
        // so the old instance is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("recreated once the network is back", splash.isDestroyed());
    }

    @Test
    public void leavingDuringTheCountOpensNothing() {
        put("SplashScreen", Map.of("imageUrl1", "a", "imageUrl2", "b", "text", "مرحباً"));
        var splash = Robolectric.buildActivity(my_splash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Leaving mid-count and destroying the activity must keep later ticks from starting the
        // menu.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void leavingBeforeTheDataArrivesOpensNothing() {
        put("SplashScreen", Map.of("imageUrl1", "a", "imageUrl2", "b", "text", "مرحباً"));
        // The activity is destroyed right after create, before the data has been loaded.
        var splash = Robolectric.buildActivity(my_splash.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
