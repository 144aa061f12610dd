/*
 * Takes a typed message and, when it is not blank, pushes it to contact_messages in the Firebase
 * Realtime Database, together with the user id and name stored in firstActivi's prefs. It then
 * shows a thank-you toast and closes the screen.
 */
package com.MB.pic4;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class ContactActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        EditText messageInput = findViewById(R.id.messageInput);
        Button sendButton = findViewById(R.id.sendButton);

        sendButton.setOnClickListener(v -> {
            // Trimming makes whitespace-only input count as empty, so "  " is refused and " مرحبا
            // " is stored as "مرحبا".
            String message = messageInput.getText().toString().trim();
            if (message.isEmpty()) {
                messageInput.setError("اكتب رسالتك أولاً");
                return;
            }
            SharedPreferences prefs = getSharedPreferences(firstActivi.PREFS_NAME, MODE_PRIVATE);
            Map<String, Object> entry = new HashMap<>();
            // Both user values are null when the prefs hold no signed-in user.
            entry.put("userId", prefs.getString(firstActivi.KEY_USER_ID, null));
            entry.put("username", prefs.getString(firstActivi.KEY_USERNAME, null));
            entry.put("message", message);
            // push() adds a child under a new generated key, so each send creates its own entry.
            // The write is not awaited, so the toast and finish() run straight away.
            FirebaseDatabase.getInstance().getReference("contact_messages").push().setValue(entry);

            Toast.makeText(this, "تم إرسال رسالتك، شكراً لك", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
