/*
 * Drives ContactActivity as the signed-in user "sara". A blank message must show the input error,
 * write nothing and leave the screen open. A real message must be stored once with the user's id
 * and name and the trimmed text, then thank the user and finish.
 */
package com.MB.pic4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.widget.EditText;

import org.junit.Test;

import java.util.Map;

public class ContactTest extends AppTest {

    @Test
    public void sendStoresTheMessageWithTheUserAndAnEmptyOneIsRefused() {
        signIn("sara", 0);
        ContactActivity contact = start(ContactActivity.class);
        EditText input = contact.findViewById(R.id.messageInput);

        // Two spaces trim to empty, so the send is refused.
        input.setText("  ");
        contact.findViewById(R.id.sendButton).performClick();
        // Runs queued main-looper work so that any write would already be visible to read.
        idle();
        assertEquals("اكتب رسالتك أولاً", input.getError().toString());
        assertNull(read("contact_messages"));
        assertFalse(contact.isFinishing());

        input.setText(" مرحبا ");
        contact.findViewById(R.id.sendButton).performClick();
        idle();
        Map<?, ?> messages = (Map<?, ?>) read("contact_messages");
        // One send makes one push, so there is exactly one generated key.
        assertEquals(1, messages.size());
        // The key is generated by push and unknown to the test, so the single stored value is
        // taken through values().
        assertEquals(Map.of("userId", "u1", "username", "sara", "message", "مرحبا"), messages.values().iterator().next());
        assertEquals("تم إرسال رسالتك، شكراً لك", getTextOfLatestToast());
        assertTrue(contact.isFinishing());
    }
}
