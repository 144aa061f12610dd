/*
 * Checks the notifications screen: how its list renders entries from the notifications path, and
 * what a row click does. Rows are built straight from the list adapter. A click either opens the
 * entry's link after a confirm dialog and counts it, or shows a toast when there is no link or no
 * app can open it.
 */
package com.MB.pic4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class NotificationsTest extends AppTest {

    /**
     * A base64 PNG data URI the screen can turn into a picture, set against the malformed value
     * and the missing image of the other entries.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /**
     * Set by each test once the screen has started; the row helpers read from it.
     */
    private ListView list;

    /**
     * Passing a null convertView makes the adapter inflate a fresh row on each call, so each call
     * reflects the current data.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the resource id the row's drawable was created from. A decoded bitmap has no such
     * id, so its value differs from ic_error.
     */
    private int imageRes(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.notificationImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsEntriesWithTheirPictureOrTheErrorIcon() {
        put("notifications", Map.of("n1", Map.of("title", "جديد", "message", "مستويات جديدة", "imageBase64", PNG),
                "n2", Map.of("title", "b", "message", "m", "imageBase64", "not-base64"),
                "n3", Map.of("title", "c", "message", "m")));
        list = start(NotificationsActivity.class).findViewById(R.id.notificationsListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("جديد", ((TextView) row(0).findViewById(R.id.notificationTitle)).getText().toString());
        assertEquals("مستويات جديدة", ((TextView) row(0).findViewById(R.id.notificationMessage)).getText().toString());
        assertNotEquals(R.drawable.ic_error, imageRes(0));
        // A value that is not base64, and an entry with no image, both fall back to the error
        // icon.
        assertEquals(R.drawable.ic_error, imageRes(1));
        assertEquals(R.drawable.ic_error, imageRes(2));
    }

    @Test
    public void aLinkIsOpenedAfterAskingAndCountedWithoutOneAToast() {
        put("notifications", Map.of("n1", Map.of("title", "a", "message", "m", "link", "https://example.com/x"),
                "n2", Map.of("title", "b", "message", "m")));
        NotificationsActivity screen = start(NotificationsActivity.class);
        list = screen.findViewById(R.id.notificationsListView);

        // A row without a link shows a toast and starts nothing.
        row(1).performClick();
        assertEquals("لا يوجد رابط لفتح هذا الإشعار", getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        row(0).performClick();
        // The confirm dialog is shown through posted work, so the looper is drained before it is
        // looked up.
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("سيتم تحويلك إلى المتصفح لفتح الرابط. هل ترغب في المتابعة؟",
                ((TextView) ask.findViewById(R.id.dialogMessage)).getText().toString());
        ask.findViewById(R.id.yesButton).performClick();
        idle();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/x", open.getDataString());
        // The click is counted only after the user confirms and the link opens.
        assertEquals(1L, read("notifications/n1/clicks"));
    }

    @Test
    public void aLinkNoAppOpensGivesAToast() {
        put("notifications/n1", Map.of("title", "a", "message", "m", "link", "example.com/x"));
        list = start(NotificationsActivity.class).findViewById(R.id.notificationsListView);
        // Activity checking makes the scheme-less link fail to resolve when it is started.
        shadowOf(app).checkActivities(true);
        row(0).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.yesButton).performClick();
        assertEquals("تعذر فتح الرابط", getTextOfLatestToast());
        // The confirm dialog is dismissed even though opening the link failed.
        assertFalse(ask.isShowing());
    }
}
