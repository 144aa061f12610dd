/*
 * Drives a settings screen that loads a banner ad and wires buttons to other activities, external
 * links, a share intent, a mute toggle and a profile dialog. The signed-in user is identified by
 * an id stored in the "User Prefs" preferences, and profile data and weekly task counters are read
 * from and written to "users/<id>" in the Realtime Database. Mute state lives separately in
 * "app_preferences" under "is_muted" and is read fresh on every play_music call. Rating and
 * sharing advance weekly counters for the tasks listed in firstActivi's static maps. Every
 * onResume checks connectivity and, when offline, shows a dialog that cannot be cancelled.
 */
package com.MB.pic4;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

public class PointplusActivi extends Activity {

    /**
     * Created in onCreate and released in onDestroy; play_music calls start on it with no null
     * check.
     */
    MediaPlayer click;
    /**
     * Key of the user id in PREFS_NAME, read by showProfileDialog and incrementWeeklyCounter; a
     * missing id makes both of them return early.
     */
    public static final String KEY_USER_ID = "User Id";
    private static final String PREFS_NAME = "User Prefs";
    RelativeLayout btnfb , btnyoutube , btnrateus , btninstagram, button_mute;
    Button btnMute;
    private RelativeLayout privacy_policy_button, Contact_button, profile_button, rate_app_button, shop_button;
    TextView txttitle;
    /**
     * Kept as a field so repeated onResume calls reuse the check instead of stacking several
     * dialogs.
     */
    private AlertDialog internetDialog;
    private RelativeLayout btnshareapp;
    /**
     * Root "users" node, whose children are keyed by user id.
     */
    private DatabaseReference databaseReference;
    /**
     * Holds only the user id; the mute flag is in a different file, "app_preferences".
     */
    private SharedPreferences sharedPreferences;
    private AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.earn);
        // Load the custom animation and apply it
        overridePendingTransition(R.anim.in_animation, R.anim.out_animation);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // Left empty, and the ad request below is issued without waiting for initialization to
            // finish.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Must be assigned before updateMuteButton runs further down, because that call plays this
        // sound.
        click = MediaPlayer.create(this, R.raw.shortclick);
        btnfb = findViewById(R.id.button1);
        btnshareapp = findViewById(R.id.button7);
        btnyoutube = findViewById(R.id.button3);
        txttitle = findViewById(R.id.textView2);
        btnrateus = findViewById(R.id.button6);
        btninstagram = findViewById(R.id.button2);
        button_mute = findViewById(R.id.button_mute);
        btnMute = findViewById(R.id.btn_mute);
        privacy_policy_button = findViewById(R.id.privacy_policy_button);
        Contact_button = findViewById(R.id.Contact_button);
        profile_button = findViewById(R.id.profile_button);
        rate_app_button = findViewById(R.id.rate_app_button);
        shop_button = findViewById(R.id.shop_button_settings);

        // Initialize Firebase and SharedPreferences
        databaseReference = FirebaseDatabase.getInstance().getReference("users");
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Runs after btnMute and click are assigned, since it sets the button icon and may play
        // the click.
        updateMuteButton();
        txttitle.setText("الإعدادات");

        privacy_policy_button.setOnClickListener(v -> {
            Intent intent = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(intent);
        });

        Contact_button.setOnClickListener(v -> {

            Intent intent = new Intent(this, ContactActivity.class);
            startActivity(intent);
        });

        shop_button.setOnClickListener(v -> {

            Intent intent = new Intent(this, ShopActivity.class);
            startActivity(intent);
        });

        rate_app_button.setOnClickListener(v -> {
            play_music(2);
            final String appPackageName = getPackageName(); // getPackageName()
            // from Context
            // or Activity
            // object
            try {
                // The market scheme opens the store app; if nothing handles it, the catch retries
                // with the web URL, and that second launch has no handler of its own.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + appPackageName)));
            }
            // Counts the rating task as soon as a store page is launched, whichever branch opened
            // it.
            incrementWeeklyCounter("RATE_APP");
        });
        btnyoutube.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_music(2);

                // The social and rating buttons read their target URLs from string resources, so
                // changing a link needs no code change.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.youtube_link))));
            }
        });


        btnfb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_music(2);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_link))));
            }
        });
        btninstagram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_music(2);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.instagram_link))));
            }
        });
        btnrateus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_music(2);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rateus_link))));
            }
        });
        btnshareapp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_music(2);
                // Plain-text ACTION_SEND lets the system offer any app that accepts shared text.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "مرحبًا أصدقائي! 🎮✨\n" +
                        "هل أنتم مستعدون لتحدي ذهني ممتع؟ أود أن أشارككم لعبة \"4 صور وكلمة\" الرائعة!\n" +
                        "في هذه اللعبة، ستظهر لكم أربع صور، وعليكم اكتشاف الكلمة المشتركة بينها. هل تستطيعون حل الألغاز؟\n" +
                        "اسم اللعبة: " + getString(R.string.app_name) + "\n" +
                        "يمكنكم تحميلها من هنا: https://play.google.com/store/apps/details?id=com.MB.pic4\n" +
                        "انضموا إليّ في هذه المغامرة الشيقة وشاركوا أصدقائكم التحدي! 🚀");
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                // Progress is counted when the share intent starts, not when the user actually
                // completes a share.
                incrementWeeklyCounter("SHARE_APP");
            }
        });

        btnMute.setOnClickListener(v -> toggleMuteState());

        profile_button.setOnClickListener(v -> {
            play_music(2);
            showProfileDialog();
        });
    }

    /**
     * Does a single read of users/<id>. Named fields come from the mapped User object, while
     * pointsThisWeek and completedLevels are read from the raw snapshot and shown as "0" when
     * absent. If the node holds no data, or the read is cancelled, no dialog and no message
     * appear.
     */
    private void showProfileDialog() {
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId == null) {
            Toast.makeText(this, "لم يتم تسجيل الدخول", Toast.LENGTH_SHORT).show();
            return;
        }

        databaseReference.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if (user != null) {
                    final Dialog dialog = new Dialog(PointplusActivi.this);
                    dialog.setContentView(R.layout.dialog_profile);
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);

                    TextView usernameTxt = dialog.findViewById(R.id.profileUsernameTxt);
                    TextView pointsTxt = dialog.findViewById(R.id.profilePointsTxt);
                    TextView weeklyPointsTxt = dialog.findViewById(R.id.profileWeeklyPointsTxt);
                    TextView levelTxt = dialog.findViewById(R.id.profileLevelTxt);
                    TextView completedLevelsTxt = dialog.findViewById(R.id.profileCompletedTxt);
                    TextView deviceTxt = dialog.findViewById(R.id.profileDeviceTxt);

                    usernameTxt.setText(user.getUsername());
                    pointsTxt.setText(String.valueOf(user.getPoints()));
                    // toString renders the stored value as is, so a stored 120 shows as "120".
                    weeklyPointsTxt.setText(snapshot.child("pointsThisWeek").exists() ? snapshot.child("pointsThisWeek").getValue().toString() : "0");
                    levelTxt.setText(user.getLevelId());
                    completedLevelsTxt.setText(snapshot.child("completedLevels").exists() ? snapshot.child("completedLevels").getValue().toString() : "0");
                    deviceTxt.setText(user.getDeviceType());

                    Button changePinBtn = dialog.findViewById(R.id.btnChangePinInsideProfile);
                    Button closeBtn = dialog.findViewById(R.id.btnCloseProfile);

                    // The User object and id from this read are passed on, so the PIN dialog works
                    // on the data loaded when the profile opened.
                    changePinBtn.setOnClickListener(v -> {
                        play_music(2);
                        showChangePinDialog(user, userId);
                    });

                    closeBtn.setOnClickListener(v -> dialog.dismiss());

                    dialog.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Reuses the username layout, hiding its title, hint and username field so only the PIN input
     * and submit button remain. The layout's own button does the submitting instead of an
     * AlertDialog positive button, which lets the dialog stay open when validation fails.
     */
    private void showChangePinDialog(User user, String userId) {
        AlertDialog.Builder changePinBuilder = new AlertDialog.Builder(this);
        changePinBuilder.setTitle(R.string.title_change_password);
        View view = getLayoutInflater().inflate(R.layout.dialog_username, null);
        changePinBuilder.setView(view);

        // Hide unnecessary fields for PIN change
        view.findViewById(R.id.dialogTitle).setVisibility(View.GONE);
        view.findViewById(R.id.recoveryHint).setVisibility(View.GONE);
        view.findViewById(R.id.usernameInput).setVisibility(View.GONE);

        EditText pinInput = view.findViewById(R.id.pinInput);
        pinInput.setHint(R.string.new_pin);
        Button okButton = view.findViewById(R.id.submitButton);
        okButton.setText(R.string.ok);

        AlertDialog dialogChangePin = changePinBuilder.create();
        dialogChangePin.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);

        okButton.setOnClickListener(v -> {
            String newPin = pinInput.getText().toString().trim();
            // Only the trimmed length is checked: " 1234 " is accepted as "1234", while "123" or
            // "12345" gets the error hint.
            if (newPin.length() == 4) {
                // Overwrites users/<id>/pin; the success toast appears right away without waiting
                // for the write to complete.
                databaseReference.child(userId).child("pin").setValue(newPin);
                Toast.makeText(this, "تم تغيير الرمز السري بنجاح", Toast.LENGTH_SHORT).show();
                dialogChangePin.dismiss();
            } else {
                pinInput.setError(getString(R.string.error_pin_format));
            }
        });

        dialogChangePin.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (click != null) click.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check internet connection when the activity is resumed
        if (!isInternetConnected()) {
            showInternetConnectionDialog(); // Show a dialog if no internet connection
        }
    }

    public void play_music(int id) {
        // Only id 2 makes a sound, and every caller here passes 2; other ids do nothing.
        if (!isMuted() && id == 2) {
            click.start();
        }
    }

    private void showInternetConnectionDialog() {
        // Returns early if the dialog is already up, so a second onResume does not open another
        // one.
        if (internetDialog != null && internetDialog.isShowing()) return;
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_internet_connection, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        internetDialog = builder.create();

        Button btnOk = dialogView.findViewById(R.id.button_ok);
        // The OK button dismisses the dialog only once a connection exists; with
        // setCancelable(false) below, the dialog cannot be left any other way.
        btnOk.setOnClickListener(v -> {
            if (isInternetConnected()) {
                internetDialog.dismiss();
            }
        });

        internetDialog.setCancelable(false); // Prevent dismissing when clicking outside or pressing back
        internetDialog.show();
    }


    // Method to check internet connection
    private boolean isInternetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network, which counts as offline.
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    private void toggleMuteState() {
        // The old state is read first, then its inverse is saved; the toast text is chosen from
        // the old state, so a previously muted screen reports that mute is now off.
        boolean isMuted = isMuted();
        saveMuteState(!isMuted);
        // Because the new state is saved before this call, its click sounds after unmuting and
        // stays silent after muting.
        updateMuteButton();
        String message = isMuted ? "وضع الصامت معطل" : "وضع الصامت مفعل";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void updateMuteButton() {
        int iconRes = isMuted() ? R.drawable.mute_icon : R.drawable.unmute_icon;

        btnMute.setBackgroundResource(iconRes);
        // Also runs from onCreate, so the click plays on screen open unless muted.
        play_music(2); // Play click sound unless muted
    }

    private void saveMuteState(boolean mute) {
        SharedPreferences prefs = getSharedPreferences("app_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_muted", mute);
        editor.apply();
    }

    private boolean isMuted() {
        SharedPreferences prefs = getSharedPreferences("app_preferences", MODE_PRIVATE);
        return prefs.getBoolean("is_muted", false);
    }

    /**
     * Exits unless a user id is stored, firstActivi.activeTasksByType has been loaded, and it has
     * an entry for this task type. For each task id of that type, it reads
     * users/<id>/weekly_counters/<taskId> once, asks the server to add one, and reports progress
     * from the value it read plus one. For example, a stored 2 with a target of 3 gives 3 and a
     * completion toast, and an absent value with a target of 5 shows "1/5".
     */
    private void incrementWeeklyCounter(String taskType) {
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId == null || firstActivi.activeTasksByType == null || !firstActivi.activeTasksByType.containsKey(taskType)) return;

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users").child(userId).child("weekly_counters");
        for (String taskId : firstActivi.activeTasksByType.get(taskType)) {
            userRef.child(taskId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Long currentProgress = snapshot.getValue(Long.class);
                    // A missing counter counts as 0, so the first action shows progress 1.
                    long newProgress = (currentProgress != null ? currentProgress : 0) + 1;
                    // The server-side increment is what gets stored; newProgress is only used for
                    // the message.
                    userRef.child(taskId).setValue(ServerValue.increment(1));

                    // Tasks with no cached details are still incremented, but no toast is shown
                    // for them.
                    if (firstActivi.taskDetailsCache.containsKey(taskId)) {
                        firstActivi.TaskDetails details = firstActivi.taskDetailsCache.get(taskId);
                        if (newProgress >= details.targetValue) {
                            Toast.makeText(PointplusActivi.this, "أتممت المهمة: " + details.title, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(PointplusActivi.this, "تقدم المهمة (" + details.title + "): " + newProgress + "/" + details.targetValue, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {}
            });
        }
    }
}
