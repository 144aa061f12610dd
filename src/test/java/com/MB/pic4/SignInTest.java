/*
 * Covers the sign-up, restore and PIN-setup dialogs that the main menu shows on start. Submitting
 * a new name with a valid PIN creates a user under users and records its id and name in
 * preferences. A name that is already taken opens a restore dialog that only accepts the stored
 * PIN. A returning user without a PIN is asked to set one.
 */
package com.MB.pic4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SignInTest extends AppTest {

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static EditText field(Dialog d, int id) {
        return d.findViewById(id);
    }

    /**
     * Errors are cleared before each submit, so the checks see only the error from this attempt.
     */
    private static void submit(Dialog d, String name, String pin) {
        field(d, R.id.usernameInput).setText(name);
        field(d, R.id.usernameInput).setError(null);
        field(d, R.id.pinInput).setText(pin);
        field(d, R.id.pinInput).setError(null);
        d.findViewById(R.id.submitButton).performClick();
        idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(firstActivi.PREFS_NAME, 0);
    }

    /**
     * Seeds account u9 and submits its name with a PIN. A second dialog titled with
     * username_taken_msg must open. Returns the first dialog so tests can check both afterwards.
     */
    private Dialog restoreDialog(Map<String, Object> account) {
        put("users/u9", account);
        start(firstActivi.class);
        Dialog signIn = dialog();
        submit(signIn, "ليلى", "0000");
        assertEquals(app.getString(R.string.username_taken_msg),
                ((TextView) dialog().findViewById(R.id.dialogTitle)).getText().toString());
        return signIn;
    }

    @Test
    public void newNameWithPinCreatesTheAccount() {
        start(firstActivi.class);
        // A stale points file is written after start, and a successful sign-up must overwrite it.
        earn_cla.writeData(app, "3|7|-1");
        submit(dialog(), "سارة", "4321");

        Map<?, ?> users = (Map<?, ?>) read("users");
        assertEquals(1, users.size());
        String id = (String) users.keySet().iterator().next();
        // A new account gets 250 points, level "0", the PIN, and a device string built from Build.
        assertEquals(Map.of("username", "سارة", "points", 250L, "levelId", "0",
                "deviceType", Build.MANUFACTURER + " " + Build.MODEL, "pin", "4321"), users.get(id));
        assertEquals(id, prefs().getString(firstActivi.KEY_USER_ID, null));
        assertEquals("سارة", prefs().getString(firstActivi.KEY_USERNAME, null));
        assertEquals("0|250|-1", pointsFile());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void badNameOrPinIsRefusedOnItsField() {
        start(firstActivi.class);
        Dialog d = dialog();
        int name = R.id.usernameInput, numbers = R.string.error_username_numbers;
        // Each case lists name, PIN, the field that must show the error, and the expected message.
        // The cases are a Latin digit, an Arabic-Indic digit, an empty name and a two-digit PIN.
        Object[][] cases = {{"sara1", "1234", name, numbers}, {"سارة٣", "1234", name, numbers},
                {"", "1234", name, R.string.error_username_empty}, {"سارة", "12", R.id.pinInput, R.string.error_pin_format}};
        for (Object[] c : cases) {
            submit(d, (String) c[0], (String) c[1]);
            assertEquals(c[0] + "/" + c[1], app.getString((int) c[3]), String.valueOf(field(d, (int) c[2]).getError()));
        }
        assertTrue(d.isShowing());
        // No refused attempt may create any user.
        assertNull(read("users"));
    }

    @Test
    public void takenNameRestoresTheAccountWithItsPinOnly() {
        Dialog signIn = restoreDialog(Map.of("username", "ليلى", "points", 480, "levelId", "4", "pin", "2468"));
        Dialog restore = dialog();
        // The restore dialog checks only the PIN, so the name is left blank.
        submit(restore, "", "1111");
        assertEquals(app.getString(R.string.error_pin_wrong), String.valueOf(field(restore, R.id.pinInput).getError()));
        assertNull(prefs().getString(firstActivi.KEY_USER_ID, null));

        submit(restore, "", "2468");
        // The stored level 4 and 480 points are written into the local points file.
        assertEquals("4|480|-1", pointsFile());
        assertEquals("u9", prefs().getString(firstActivi.KEY_USER_ID, null));
        assertEquals("ليلى", prefs().getString(firstActivi.KEY_USERNAME, null));
        assertEquals(app.getString(R.string.recovery_success), ShadowToast.getTextOfLatestToast());
        assertFalse(restore.isShowing() || signIn.isShowing());
    }

    @Test
    public void accountWithoutPinCannotBeRestored() {
        Dialog signIn = restoreDialog(Map.of("username", "ليلى", "points", 480, "levelId", "4"));
        Dialog restore = dialog();
        // With no PIN stored, every PIN is refused, and none gets written to the account.
        submit(restore, "", "5678");
        assertEquals(app.getString(R.string.error_pin_wrong), String.valueOf(field(restore, R.id.pinInput).getError()));
        assertNull(prefs().getString(firstActivi.KEY_USER_ID, null));
        assertNull(read("users/u9/pin"));
        assertTrue(restore.isShowing() && signIn.isShowing());
    }

    @Test
    public void returningUserWithoutPinIsAskedForOne() {
        signIn("سارة", 300);
        // Removing the PIN makes the next start show the PIN setup with the name field hidden.
        put("users/u1/pin", null);
        start(firstActivi.class);
        Dialog setup = dialog();
        assertEquals(View.GONE, setup.findViewById(R.id.usernameInput).getVisibility());
        submit(setup, "", "12");
        assertEquals(app.getString(R.string.error_pin_format), String.valueOf(field(setup, R.id.pinInput).getError()));
        assertNull(read("users/u1/pin"));
        assertTrue(setup.isShowing());
    }
}
