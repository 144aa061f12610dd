/*
 * Exercises the settings screen (PointplusActivi) and the privacy policy screen. Each click goes
 * through one helper that drains the looper and returns the next started intent. The tests cover
 * the mute toggle and its stored flag, the buttons that open screens or links, and the rate and
 * share buttons, which also advance weekly task counters. They also cover the profile dialog,
 * which needs a signed-in user and allows changing the PIN.
 */
package com.MB.pic4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsTest extends AppTest {

    private PointplusActivi settings;

    /**
     * Returns null when the click starts no activity. Each call consumes the intent it returns.
     */
    private Intent click(int id) {
        settings.findViewById(id).performClick();
        idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void muteButtonTogglesThePreferenceAndIcon() {
        settings = start(PointplusActivi.class);
        // The first pass mutes and the second unmutes. The default given to getBoolean is the
        // opposite of the expected value, so a missing key fails the check.
        for (boolean muted : new boolean[]{true, false}) {
            click(R.id.btn_mute);
            assertEquals(muted, app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getBoolean("is_muted", !muted));
            assertEquals(muted ? R.drawable.mute_icon : R.drawable.unmute_icon,
                    shadowOf(settings.findViewById(R.id.btn_mute).getBackground()).getCreatedFromResId());
            assertEquals(muted ? "وضع الصامت مفعل" : "وضع الصامت معطل", getTextOfLatestToast());
        }
    }

    @Test
    public void buttonsOpenTheirScreensAndLinks() {
        settings = start(PointplusActivi.class);
        assertEquals(PrivacyPolicyActivity.class.getName(), click(R.id.privacy_policy_button).getComponent().getClassName());
        assertEquals(ContactActivity.class.getName(), click(R.id.Contact_button).getComponent().getClassName());
        assertEquals(ShopActivity.class.getName(), click(R.id.shop_button_settings).getComponent().getClassName());
        // Each pair is a button id and the string resource holding the URL its VIEW intent must
        // carry.
        int[][] links = {{R.id.button1, R.string.facebook_link}, {R.id.button2, R.string.instagram_link},
                {R.id.button3, R.string.youtube_link}, {R.id.button6, R.string.rateus_link}};
        for (int[] link : links) {
            Intent intent = click(link[0]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(app.getString(link[1]), intent.getDataString());
        }
    }

    @Test
    public void privacyPolicyHoldsTheAppNameAndToday() {
        String policy = ((TextView) start(PrivacyPolicyActivity.class).findViewById(R.id.privacy_policy_text)).getText().toString();
        assertTrue(policy.startsWith("سياسة الخصوصية لـ " + app.getString(R.string.app_name)));
        // Today's date must appear in the text, formatted as year/month/day in the default locale.
        assertTrue(policy.contains(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date())));
    }

    @Test
    public void rateAndShareOpenTheStoreAndTheShareSheetAndCountTheirTasks() {
        signIn("sara", 0);
        // The static activeTasksByType map on firstActivi maps a type to task ids. Counters are
        // written under those ids ("r" and "s"), not under the type.
        firstActivi.activeTasksByType.put("RATE_APP", List.of("r"));
        firstActivi.activeTasksByType.put("SHARE_APP", List.of("s"));
        settings = start(PointplusActivi.class);
        // Without activity checking, the market URI intent starts as is.
        assertEquals("market://details?id=com.MB.pic4", click(R.id.rate_app_button).getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.MB.pic4";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered only for the web URL and activity checking is turned on. The
        // market URI then no longer resolves, and the button falls back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        assertEquals(web, click(R.id.rate_app_button).getDataString());
        // Both rate clicks are counted, so the counter is 2.
        assertEquals(2L, read("users/u1/weekly_counters/r"));

        // Checking is turned off again so the share intent is recorded without needing a resolver.
        shadowOf(app).checkActivities(false);
        Intent share = click(R.id.button7);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.app_name)));
        assertEquals(1L, read("users/u1/weekly_counters/s"));
    }

    @Test
    public void profileNeedsASignInThenShowsTheUserAndChangesThePin() {
        settings = start(PointplusActivi.class);
        click(R.id.profile_button);
        // Without a signed-in user, the profile button only shows a toast.
        assertEquals("لم يتم تسجيل الدخول", getTextOfLatestToast());

        signIn("sara", 320);
        put("users/u1/pointsThisWeek", 40);
        click(R.id.profile_button);
        Dialog profile = ShadowDialog.getLatestDialog();
        // The expected values are the name, the points (320), the weekly points (40), the level
        // ("0") and the device string ("test").
        assertEquals(List.of("sara", "320", "40", "0", "test"), List.of(text(profile, R.id.profileUsernameTxt),
                text(profile, R.id.profilePointsTxt), text(profile, R.id.profileWeeklyPointsTxt),
                text(profile, R.id.profileLevelTxt), text(profile, R.id.profileDeviceTxt)));

        profile.findViewById(R.id.btnChangePinInsideProfile).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        EditText input = pin.findViewById(R.id.pinInput);
        // A two-digit PIN fails the format check, so the stored PIN stays "1234".
        input.setText("12");
        pin.findViewById(R.id.submitButton).performClick();
        idle();
        assertEquals(app.getString(R.string.error_pin_format), input.getError().toString());
        assertEquals("1234", read("users/u1/pin"));

        input.setText("5678");
        pin.findViewById(R.id.submitButton).performClick();
        idle();
        assertEquals("5678", read("users/u1/pin"));
        // A valid PIN is saved and the PIN dialog closes.
        assertFalse(pin.isShowing());
    }
}
