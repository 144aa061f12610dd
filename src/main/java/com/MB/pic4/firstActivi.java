/*
 * Main menu screen: it starts animated buttons that open other screens, plays short sounds unless
 * a mute preference is set, and registers or restores a user account under the "users" node of
 * Firebase Realtime Database. During onCreate it attaches live listeners to "weekly_tasks" and
 * "notifications". The first fills two static maps that incrementWeeklyCounter reads; the second
 * shows or hides a red dot. It then shows the username flow and checks whether ads are disabled
 * for the user before loading banner, popup and rewarded ads. A completed rewarded ad leads to
 * increasePoints, which adds 25 points both remotely and in the local save file handled by
 * earn_cla. The user id saved in SharedPreferences gates the ad, points and counter paths, which
 * do nothing until it exists; onDestroy removes the listeners and releases the sound players.
 */
package com.MB.pic4;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class firstActivi extends Activity {


    /**
     * Name of the private SharedPreferences file that holds the account id and name; the key
     * constants below index into it.
     */
    public static final String PREFS_NAME = "User Prefs";
    public static final String KEY_USER_ID = "User Id";
    public static final String KEY_USERNAME = "Username";
    public static final String KEY_LEVEL_ID = "Level Id";
    /**
     * Held across calls so the connectivity dialog is never stacked and so onResume can dismiss it
     * once the network returns.
     */
    private AlertDialog internetDialog;
    private SharedPreferences sharedPreferences;
    /**
     * Points at the "users" node and is assigned in onCreate before showUsernameDialog runs,
     * because every account, points and counter path builds its child references from it.
     */
    private DatabaseReference databaseReference;
    private DatabaseReference adsReference;
    /**
     * The live references and their listeners are kept in fields so onDestroy can detach exactly
     * these two listeners.
     */
    private DatabaseReference tasksRef, notificationsRef;
    private ValueEventListener tasksListener, notificationsListener;
    Button more;
    ImageView wheel_main, earnButton, Support;
    ImageView watchAdButton;
    Button resButton;
    ImageView weeklyTasksButton;
    Button LetsPlay, btnShowLeaderboard, shareButton;
    private boolean isMuted = false;

    Context context;

    /**
     * Three players created once in onCreate. play_music selects one by numeric code, and
     * onDestroy releases each one and sets it to null.
     */
    MediaPlayer new_game, click, moneysound;

    Animation rotation;
    /**
     * Null until a load succeeds. It is set back to null after each dismissal or show failure, so
     * the same ad object is not shown a second time.
     */
    private RewardedAd rewardedAd;
    private AdView mAdView;
    /**
     * Request code passed with the storage permission request in onCreate.
     */
    public static final int PERMISSION_CODE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The ads SDK is initialized before any banner, popup or rewarded request is made; the
        // empty callback ignores the initialization status.
        MobileAds.initialize(this, initializationStatus -> {});
        context = this;

        new_game = MediaPlayer.create(this, R.raw.entrgame);
        rotation = AnimationUtils.loadAnimation(this, R.anim.alpha2);

        click = MediaPlayer.create(this, R.raw.shortclick);
        moneysound = MediaPlayer.create(this, R.raw.money);
        // On first run, when earn_cla reports no save file, the file is seeded with the starting
        // value from the point_give string resource. checkRewarded then runs against a file that
        // is known to exist.
        if (!earn_cla.fileExist(this))
            writeData(getString(R.string.point_give));
        earn_cla.checkRewarded(this);

        LetsPlay = findViewById(R.id.letsPlay);
        // Every menu button shares this single alpha animation instance, so they all pulse
        // together.
        LetsPlay.startAnimation(rotation);
        shareButton = findViewById(R.id.share1);
        shareButton.startAnimation(rotation);
        resButton = findViewById(R.id.resert);
        resButton.startAnimation(rotation);
        earnButton = findViewById(R.id.earcoinss);
        earnButton.startAnimation(rotation);
        wheel_main = findViewById(R.id.wheel_main);
        wheel_main.startAnimation(rotation);
        watchAdButton = findViewById(R.id.watchAdButton);
        watchAdButton.startAnimation(rotation);
        btnShowLeaderboard = findViewById(R.id.btnShowLeaderboard);
        btnShowLeaderboard.startAnimation(rotation);
        weeklyTasksButton = findViewById(R.id.weeklyTasksButton);
        weeklyTasksButton.startAnimation(rotation);
        ImageView shopButton = findViewById(R.id.shop_button);
        // The shop button is looked up and wired only when the layout provides it.
        if (shopButton != null) {
            shopButton.startAnimation(rotation); // هنا بنفعل الأنيميشن
            shopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play_music(2);
                    Intent intent = new Intent(firstActivi.this, ShopActivity.class);
                    startActivity(intent);
                }
            });
        }
        overridePendingTransition(R.anim.out_animation, R.anim.out_animation);
        // Persistent listener: each change under weekly_tasks clears both static maps and rebuilds
        // them from the full snapshot, so a task that is deleted or deactivated stops being
        // counted right away.
        tasksRef = FirebaseDatabase.getInstance().getReference("weekly_tasks");
        tasksListener = tasksRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                activeTasksByType.clear();
                taskDetailsCache.clear();
                for (DataSnapshot taskSnapshot : snapshot.getChildren()) {
                    String taskId = taskSnapshot.getKey();
                    String type = taskSnapshot.child("type").getValue(String.class);
                    String title = taskSnapshot.child("title").getValue(String.class);
                    Integer targetValue = taskSnapshot.child("targetValue").getValue(Integer.class);

                    // A task is registered only when it has a key, a type, and an isActive value
                    // that is exactly true; a missing or false isActive excludes it. A task that
                    // lacks a title or targetValue still gets counted by type, but it has no cache
                    // entry, so no progress toast appears for it.
                    if (taskId != null && type != null && Boolean.TRUE.equals(taskSnapshot.child("isActive").getValue(Boolean.class))) {
                        // Populate type map
                        if (!activeTasksByType.containsKey(type)) {
                            // Creates the list the first time a type appears; later tasks of the
                            // same type are appended, so one action can advance several tasks.
                            activeTasksByType.put(type, new ArrayList<>());
                        }
                        activeTasksByType.get(type).add(taskId);

                        // Populate details cache
                        if (title != null && targetValue != null) {
                            taskDetailsCache.put(taskId, new TaskDetails(title, targetValue));
                        }
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });

        watchAdButton = findViewById(R.id.watchAdButton);
        watchAdButton.setVisibility(View.VISIBLE);
        weeklyTasksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play_music(2);
                Intent intent = new Intent(firstActivi.this, WeeklyTasksActivity.class);
                startActivity(intent);
            }
        });
        watchAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play_music(2);
                showConfirmationDialog();
            }
        });

        btnShowLeaderboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play_music(2);
                Intent intent = new Intent(firstActivi.this, PointplusActivi.class);
                startActivity(intent);
            }
        });
        wheel_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play_music(2);
                Intent intent = new Intent(firstActivi.this, DailyLoginActivity.class);
                startActivity(intent);
            }
        });


        LetsPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                play_music(2);
                Intent intent = new Intent(firstActivi.this, Game.class);
                startActivity(intent);
                // The game-start sound plays after the Game screen is launched, in addition to the
                // click sound played before it.
                play_music(3);
            }
        });
        resButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                play_music(2);
                // The reset confirmation is built on each tap and uses the shared reset_dialog
                // layout, its background and its window animation.
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.reset_dialog);
                dialog.getWindow().setBackgroundDrawableResource(
                        R.drawable.dialogbg);
                dialog.getWindow().getAttributes().windowAnimations = R.style.animation;
                dialog.getWindow().setTitleColor(Color.rgb(140, 12, 13));

                final TextView text = dialog.findViewById(R.id.text);
                text.setText(getString(R.string.reset_msg));
                dialog.show();
                Button ok = dialog.findViewById(R.id.reset_ok);
                ok.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v1) {
                        play_music(2);
                        // نقوم بمسح قاعدة البيانات المحلي فقط عبر الـ basedata
                        basedata.getInstance(firstActivi.this).resetData();

                        // صفر الملف المخزن في الهاتف
                        writeData(getString(R.string.point_give));

                        dialog.dismiss();
                    }
                });
                Button cancel = dialog.findViewById(R.id.reset_cancel);
                cancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        play_music(2);
                        dialog.dismiss();
                    }
                });
            }
        });

        earnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play_music(2);
                Intent intent = new Intent(firstActivi.this, LeaderboardActivity.class);
                startActivity(intent);
                // The weekly counter update is asynchronous; it runs after the new screen has been
                // started and does not block it.
                incrementWeeklyCounter("VISIT_EARN_PAGE");

            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play_music(2);
                Intent sendIntent = new Intent();
                // The share text is built from a format string that receives the app name and a
                // store link as arguments.
                String sharetext= getString(R.string.share_msg,getString(R.string.app_name),"https://play.google.com/store/apps/details?id=com.MB.pic4");
                sendIntent.putExtra(Intent.EXTRA_TEXT,sharetext);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent , getString(R.string.share_subject)));
                // Counted as soon as the chooser opens, whether or not the user finishes sharing.
                incrementWeeklyCounter("SHARE_APP");

            }
        });
//Notification
        Button notificationsButton = findViewById(R.id.notificationsButton);
        View notificationDot = findViewById(R.id.notificationDot);

        // تحقق من الإشعارات الجديدة
        notificationsRef = FirebaseDatabase.getInstance().getReference("notifications");
        // The dot reflects only whether the "notifications" node exists at all, not whether
        // anything is unread. Clicking hides the dot until the next data change shows it again.
        notificationsListener = notificationsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    notificationDot.setVisibility(View.VISIBLE);
                } else {
                    notificationDot.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("FirebaseError", error.getMessage());
            }
        });

        // عند الضغط على الإشعارات
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(firstActivi.this, NotificationsActivity.class);
                startActivity(intent);

                // إزالة النقطة الحمراء بعد فتح الإشعارات
                notificationDot.setVisibility(View.GONE);
            }
        });
        ImageView contactButton = findViewById(R.id.contactButton);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(firstActivi.this, ContactActivity.class);
                startActivity(intent);
                // This tap counts toward tasks of type RATE_APP.
                incrementWeeklyCounter("RATE_APP");

            }
        });


        URL url = null;
        try {
            url = new URL("https://appsite.example/privacy_policy");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested only when it is not already granted; the result code
            // PERMISSION_CODE is not handled in this class.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE);
        }

        // Both fields must be set before showUsernameDialog and checkAdsStatusAndFetch, which read
        // them straight away. The button listeners above also use them, but those only run after
        // onCreate returns.
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        databaseReference = FirebaseDatabase.getInstance().getReference("users");

        showUsernameDialog();

        // fetchAds later replaces this reference with the parent "ads" node before it reads.
        adsReference = FirebaseDatabase.getInstance().getReference("ads/popupAd");

        checkAdsStatusAndFetch();
    }

    /**
     * Reads users/<id>/ads_disabled once. Only a stored true hides the banner. False, a missing
     * value or a non-boolean value all load the banner, the popup ads and a rewarded ad. Without a
     * saved user id nothing loads, so registration and recovery call this again after they save
     * the id.
     */
    private void checkAdsStatusAndFetch() {
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId != null) {
            DatabaseReference adsDisabledReference = FirebaseDatabase.getInstance()
                    .getReference("users").child(userId).child("ads_disabled");
            adsDisabledReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Boolean adsDisabled = snapshot.getValue(Boolean.class);
                    if (adsDisabled != null && adsDisabled) {
                        Log.d("TAG", "Ads are disabled for this user");
                        findViewById(R.id.adView).setVisibility(View.GONE);
                    } else {
                        AdView mAdView = findViewById(R.id.adView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                        fetchAds();
                        loadRewardedAd();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }
    }

    /**
     * The load is asynchronous: rewardedAd is filled on success and cleared on failure. A tap
     * before the load finishes goes to the "not ready" branch of showAdAndRewardUser.
     */
    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getString(R.string.intertestial_videos),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("TAG", "Failed to load rewarded ad: " + loadAdError.getMessage());
                        rewardedAd = null;

                    }
                });
    }

    /**
     * Asks for confirmation before a rewarded ad. The 25 points promised in the message match the
     * constant added in increasePoints.
     */
    private void showConfirmationDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_confirmation, null);

        Dialog dialog = new Dialog(this);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);

        TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
        TextView dialogMessage = dialog.findViewById(R.id.dialogMessage);

        dialogTitle.setText("هل ترغب في مشاهدة الإعلان؟");
        dialogMessage.setText("شاهد الإعلان للحصول على 25 نقاط إضافية.");

        Button positiveButton = dialog.findViewById(R.id.positiveButton);
        Button negativeButton = dialog.findViewById(R.id.negativeButton);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad is started before the dialog is dismissed. Dismissal does not depend on
                // whether an ad was ready.
                showAdAndRewardUser();
                dialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The content callback is attached before show, so both dismissal and show failure clear the
     * used ad and start loading the next one. Points are granted only through the earned-reward
     * listener, not on dismissal. With no loaded ad, the user sees a toast and a new load starts,
     * so a later tap can succeed.
     */
    private void showAdAndRewardUser() {
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("TAG", "Rewarded Ad dismissed.");
                    rewardedAd = null;
                    loadRewardedAd(); // Preload the next rewarded ad.
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    Log.d("TAG", "Rewarded Ad failed to show: " + adError.getMessage());
                    rewardedAd = null;
                    loadRewardedAd(); // Preload the next rewarded ad.
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("TAG", "Rewarded Ad showed.");
                }
            });

            rewardedAd.show(firstActivi.this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    increasePoints();
                }
            });
        } else {
            Log.e("TAG", "The rewarded ad wasn't ready yet.");
            Toast.makeText(this, R.string.ad_not_ready, Toast.LENGTH_SHORT).show();
            loadRewardedAd(); // Try loading another ad

        }
    }

    /**
     * Reads users/<id>/points once and writes back the value plus 25; for example, 100 becomes
     * 125. If no points value is stored, nothing is written, nothing is shown and no counter
     * moves.
     */
    private void increasePoints() {
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId != null) {
            DatabaseReference userPointsReference = databaseReference.child(userId).child("points");
            userPointsReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Integer currentPoints = snapshot.getValue(Integer.class);
                    if (currentPoints != null) {
                        int newPoints = currentPoints + 25;
                        databaseReference.child(userId).child("points").setValue(newPoints);

                        // The local save keeps its first field, takes the new total as its second
                        // and "-1" as its third. For example, "3|100|-1" becomes "3|125|-1". The
                        // rewrite happens only when the file splits into at least two fields.
                        String[] data = earn_cla.readData(firstActivi.this);

                        if (data.length >= 2) {
                            String newData = data[0] + "|" + newPoints + "|" + "-1";
                            earn_cla.writeData(firstActivi.this, newData);
                        }
                        if (moneysound != null && !isMuted()) {
                            play_music(4);
                        }
                        showRewardReceivedDialog(25);
                        // One reward advances both the WATCH_AD and EARN_POINTS task types.
                        incrementWeeklyCounter("WATCH_AD");
                        incrementWeeklyCounter("EARN_POINTS");

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.e("TAG", "Database error: " + error.getMessage());
                }
            });
        }
    }

    /**
     * Reads every child of "ads" once. Each visible ad gets its views count raised by one and
     * opens its own popup, so several visible ads open several dialogs stacked on top of each
     * other.
     */
    private void fetchAds() {

        adsReference = FirebaseDatabase.getInstance().getReference("ads");
        adsReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot adSnapshot : snapshot.getChildren()) {
                    String title = adSnapshot.child("title").getValue(String.class);
                    String message = adSnapshot.child("message").getValue(String.class);
                    boolean isVisible = adSnapshot.child("isVisible").getValue(Boolean.class);
                    String imageUrl = adSnapshot.child("imageUrl").getValue(String.class);
                    String link = adSnapshot.child("link").getValue(String.class);
                    Integer views = adSnapshot.child("views").getValue(Integer.class);

                    if (isVisible) {
                        // عرض الإعلان إذا كان مرئيًا
                        if (views == null) views = 0;
                        views++; // زيادة عدد المشاهدات
                        adSnapshot.getRef().child("views").setValue(views); // تحديث عدد المشاهدات

                        showAd(title, message, imageUrl, link);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("TAG", "Database error: " + error.getMessage());
            }
        });
    }

    /**
     * Builds a cancelable popup from the given fields. Glide loads the image URL into the image
     * view asynchronously.
     */
    private void showAd(String title, String message, String imageUrl, String link) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup_ad);
        dialog.setCancelable(true); // جعل النافذة قابلة للإلغاء

        TextView popupTitle = dialog.findViewById(R.id.popupTitle);
        TextView popupMessage = dialog.findViewById(R.id.popupMessage);
        ImageView popupImage = dialog.findViewById(R.id.popupImage);
        Button closeButton = dialog.findViewById(R.id.closeButton);
        Button adLinkButton = dialog.findViewById(R.id.adLinkButton);

        // تعيين النصوص والصورة
        popupTitle.setText(title);
        popupMessage.setText(message);
        Glide.with(this).load(imageUrl).into(popupImage); // تحميل الصورة باستخدام Glide

        // تعيين رابط الزر
        adLinkButton.setOnClickListener(v -> {
            // A null or empty link shows a toast instead of starting an intent. A link that no
            // installed app can open is caught, and a toast is shown.
            if (link != null && !link.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "الرابط غير متوفر.", Toast.LENGTH_SHORT).show();
            }
        });

        closeButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }


    /**
     * With a saved id and name, the account is checked remotely. If it exists and has no "pin"
     * child, the PIN setup dialog opens; if it no longer exists, registration opens. Without saved
     * values, registration opens directly. A database error only logs, so no dialog appears in
     * that case.
     */
    private void showUsernameDialog() {
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        String username = sharedPreferences.getString(KEY_USERNAME, null);

        if (userId != null && username != null) {
            databaseReference.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // الحساب موجود: نطلب إعداد الـ PIN إن لم يكن محفوظًا
                        if (!snapshot.hasChild("pin")) {
                            showPinSetupDialog(userId);
                        }
                        Log.d("TAG", "User already registered: " + username);
                    } else {
                        showUsernameInputDialog();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.e("TAG", "Database error: " + error.getMessage());
                }
            });
        } else {
            showUsernameInputDialog();
        }
    }

    /**
     * Registration dialog, not cancelable, so it stays up until the user registers or completes a
     * recovery.
     */
    private void showUsernameInputDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_username);
        dialog.setTitle(R.string.dialog_login_title);
        dialog.setCancelable(false);

        final EditText usernameInput = dialog.findViewById(R.id.usernameInput);
        final EditText pinInput = dialog.findViewById(R.id.pinInput);
        Button submitButton = dialog.findViewById(R.id.submitButton);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String username = usernameInput.getText().toString().trim();
                String pinForNewUser = pinInput.getText().toString().trim();

                // رفض الأسماء التي تحتوي على أرقام لاتينية أو عربية
                if (username.matches(".*[0-9٠-٩].*")) {
                    usernameInput.setError(getString(R.string.error_username_numbers));
                    return;
                }

                if (pinForNewUser.length() != 4) {
                    pinInput.setError(getString(R.string.error_pin_format));
                    return;
                }

                if (!username.isEmpty()) {
                    // Looks up an existing account by exact username. A match goes to recovery
                    // using the first matching child; no match creates a new account.
                    databaseReference.orderByChild("username").equalTo(username).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                DataSnapshot userSnap = snapshot.getChildren().iterator().next();
                                String existingUserId = userSnap.getKey();
                                User existingUser = userSnap.getValue(User.class);

                                if (existingUser != null && existingUserId != null) {
                                    showRecoveryConfirmationDialog(existingUser, existingUserId, dialog);
                                }
                            } else {
                                // push() generates a new unique key locally, so the id is known
                                // before the write reaches the server.
                                String userId = databaseReference.push().getKey();
                                if (userId != null) {
                                    String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                                    // New accounts start with 250 points and level "0", plus the
                                    // device maker and model and the chosen PIN.
                                    User newUser = new User(username, 250, "0", deviceName, pinForNewUser);

                                    databaseReference.child(userId).setValue(newUser)
                                            .addOnSuccessListener(aVoid -> Log.d("TAG", "Data saved successfully"))
                                            .addOnFailureListener(e -> Log.e("TAG", "Failed to save data: " + e.getMessage()));

                                    // The id and name are saved, and the local file is set to
                                    // "0|250|-1", without waiting for the remote write to finish.
                                    // A failed save only shows up in the log.
                                    sharedPreferences.edit()
                                            .putString(KEY_USER_ID, userId)
                                            .putString(KEY_USERNAME, username)
                                            .apply();
                                    checkAdsStatusAndFetch();

                                    // حفظ 250 نقطة في الملف المحلي مع إضافة "|-1"
                                    earn_cla.writeData(firstActivi.this, "0|250|-1");

                                    dialog.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            Log.e("TAG", "Database error: " + error.getMessage());
                        }
                    });
                } else {
                    usernameInput.setError(getString(R.string.error_username_empty));
                }
            }
        });

        dialog.show();
        // The window attributes are changed after show: full width and a fixed height of 1000
        // pixels, with a transparent background so the layout's own background shows.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // العرض بالكامل
        lp.height = 1000; // ارتفاع كبير لاستيعاب المحتوى وصورة الكيبورد
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Opens the hard-coded channel link in whatever app handles ACTION_VIEW.
     */
    public void openFacebookSupport(View view) {
        String VodafoneCash = "https://www.whatsapp.com/channel/CHANNEL_ID";

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VodafoneCash));
        startActivity(intent);
    }

    /**
     * Writes the local save through earn_cla using the context field. That field is assigned in
     * onCreate before the first call on the first-run path.
     */
    private void writeData(String s) {
        earn_cla.writeData(context, s);

    }

    /**
     * Replaces the default back action, because super is not called. The activity closes only
     * through the button with id "rate". The "exit" button only closes this dialog, and "tryItId"
     * opens a store link.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.app_ads);
        TextView title = dialog.findViewById(R.id.titleAppsId);
        Button exit = dialog.findViewById(R.id.exit);
        exit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        Button rate = dialog.findViewById(R.id.rate);
        rate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });
        Button tryIt = dialog.findViewById(R.id.tryItId);
        tryIt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("https://play.google.com/store/apps/details?id=com.MB.question_answer"));
                startActivity(intent);
            }
        });

        dialog.show();
    }

    /**
     * Codes map to sounds: 2 is the click, 3 the game start and 4 the money sound; any other code
     * logs an error. A sound that is already playing is rewound to the start and replayed. A
     * player that onDestroy has set to null takes the logging branch.
     */
    public void play_music(int m) {
        if (isMuted()) {
            return;
        }
        try {
            MediaPlayer mediaPlayer = null;

            if (m == 2) {
                mediaPlayer = click;
            } else if (m == 3) {
                mediaPlayer = new_game;
            } else if (m == 4) {
                mediaPlayer = moneysound;

            }

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(0);
                }
                mediaPlayer.start();
            } else {
                Log.e("AudioError", "MediaPlayer type " + m + " is not initialized.");
            }
        } catch (Exception e) {
            Log.e("AudioError", "MediaPlayer error: " + e.getMessage());
        }
    }

    /**
     * The mute flag lives in a separate "app_preferences" file and defaults to false. It is read
     * fresh on each call, so a change made on another screen takes effect on the next sound.
     */
    private boolean isMuted() {
        SharedPreferences prefs = getSharedPreferences("app_preferences", MODE_PRIVATE);
        return prefs.getBoolean("is_muted", false);
    }

    /**
     * Only code 2, the click sound, can be stopped.
     */
    public void stop_music(int m) {
        if (m == 2)
            click.stop();
    }

    // دالة الاسترجاع: تعرض نفس شكل نافذة الدخول تماماً ولكن لطلب الـ PIN القديم فقط
    private void showRecoveryConfirmationDialog(User existingUser, String existingUserId, Dialog parentDialog) {
        // The dialog is built with AlertDialog.Builder, unlike the plain Dialog used for
        // registration. It reuses the registration layout with the name field and hint hidden.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_username, null); // استخدام نفس لايوت الدخول
        builder.setView(view);

        TextView title = view.findViewById(R.id.dialogTitle);
        title.setText(R.string.username_taken_msg);

        // إخفاء حقل الاسم وأيقونة التلميح لأننا نسترجع حساب
        view.findViewById(R.id.usernameInput).setVisibility(View.GONE);
        view.findViewById(R.id.recoveryHint).setVisibility(View.GONE);

        EditText pinInput = view.findViewById(R.id.pinInput);
        Button submitButton = view.findViewById(R.id.submitButton);
        submitButton.setText(R.string.btn_restore);

        AlertDialog recoveryDialog = builder.create();
        if (recoveryDialog.getWindow() != null) {
            recoveryDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
        }

        submitButton.setOnClickListener(v -> {
            String enteredPin = pinInput.getText().toString().trim();
            // The entered PIN must be non-empty and equal the stored PIN as a string. Empty input
            // is rejected even when the stored value is empty. A match closes both this dialog and
            // the registration dialog.
            if (!enteredPin.isEmpty() && enteredPin.equals(existingUser.getPin())) {
                proceedWithRecovery(existingUser, existingUserId, recoveryDialog, parentDialog);
            } else {
                pinInput.setError(getString(R.string.error_pin_wrong));
            }
        });
        recoveryDialog.show();
    }

    /**
     * Recovery restores the account locally: it saves the id and name, then rebuilds the save file
     * as "<levelId>|<points>|-1". For example, level "7" with 340 points gives "7|340|-1". Ads are
     * then checked for the restored user.
     */
    private void proceedWithRecovery(User user, String userId, AlertDialog recoveryDialog, Dialog parentDialog) {
        int pts = user.getPoints();
        // استعادة المستوى المحفوظ للمستخدم
        String currentStatsAndLvl = user.getLevelId();

        sharedPreferences.edit()
                .putString(KEY_USER_ID, userId)
                .putString(KEY_USERNAME, user.getUsername())
                .apply();

        writeData(currentStatsAndLvl + "|" + pts + "|-1");
        Toast.makeText(this, R.string.recovery_success, Toast.LENGTH_SHORT).show();
        checkAdsStatusAndFetch();

        recoveryDialog.dismiss();
        parentDialog.dismiss();
    }

    /**
     * Asks existing accounts that have no PIN to set one. The dialog is not cancelable and is
     * dismissed only after the server confirms the write, so a failed write leaves it open.
     */
    private void showPinSetupDialog(String userId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.profile_title);
        builder.setCancelable(false);

        // استخدام نفس لايوت الدخول لتوحيد التصميم
        View view = getLayoutInflater().inflate(R.layout.dialog_username, null);
        builder.setView(view);

        TextView message = view.findViewById(R.id.dialogTitle);
        message.setText(R.string.setup_pin_msg);

        view.findViewById(R.id.recoveryHint).setVisibility(View.GONE);
        view.findViewById(R.id.usernameInput).setVisibility(View.GONE);

        EditText pinInput = view.findViewById(R.id.pinInput);
        Button okButton = view.findViewById(R.id.submitButton);
        okButton.setText(R.string.ok);

        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
        }

        okButton.setOnClickListener(v -> {
            String pin = pinInput.getText().toString().trim();
            // Only the length is checked here, as in registration: any four characters are
            // accepted.
            if (pin.length() == 4) {
                databaseReference.child(userId).child("pin").setValue(pin).addOnSuccessListener(aVoid -> {
                    Toast.makeText(this, R.string.pin_setup_success, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                });
            } else pinInput.setError(getString(R.string.error_pin_format));
        });
        dialog.show();
    }

    // الرسالة الموحدة لإعلان الجوائز
    private void showRewardReceivedDialog(int rewardPoints) {
        // Reuses the reset dialog layout with the cancel button hidden, so the OK button is the
        // only way to close it.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.reset_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialogbg);
        dialog.getWindow().getAttributes().windowAnimations = R.style.animation;

        TextView text = dialog.findViewById(R.id.text);
        text.setText(getString(R.string.reward_added, rewardPoints));

        Button ok = dialog.findViewById(R.id.reset_ok);
        Button cancel = dialog.findViewById(R.id.reset_cancel);
        cancel.setVisibility(View.GONE); // إخفاء زر الإلغاء
        ok.setText(R.string.ok);

        ok.setOnClickListener(v -> {
            play_music(2);
            dialog.dismiss();
        });
        dialog.show();
    }

    private void showInternetConnectionDialog() {
        // Returns early while the dialog is already showing, so repeated resumes do not stack
        // dialogs.
        if (internetDialog != null && internetDialog.isShowing()) return;
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_internet_connection, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        internetDialog = builder.create();

        Button button_ok = dialogView.findViewById(R.id.button_ok);
        // OK dismisses the dialog only when a connection is present; otherwise the non-cancelable
        // dialog stays.
        button_ok.setOnClickListener(v -> {
            if (isInternetConnected()) {
                internetDialog.dismiss();
            }
        });

        internetDialog.setCancelable(false);
        internetDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, including the first one right after onCreate. The dialog is
        // shown when offline and cleared when back online.
        if (!isInternetConnected()) {
            showInternetConnectionDialog();
        } else if (internetDialog != null && internetDialog.isShowing()) {
            internetDialog.dismiss();
        }
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network.
     */
    private boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // mAdView is checked for null before it is destroyed.
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Each player is released and set to null; any later play_music call then logs instead of
        // touching a released player.
        if (click != null) {
            click.release();
            click = null;
        }
        if (new_game != null) {
            new_game.release();
            new_game = null;
        }
        if (moneysound != null) {
            moneysound.release();
            moneysound = null;
        }
        // Both listeners were attached in onCreate, so detaching them here stops callbacks into a
        // destroyed activity.
        tasksRef.removeEventListener(tasksListener);
        notificationsRef.removeEventListener(notificationsListener);
        super.onDestroy();
    }
    /**
     * Cached title and target for one weekly task, used only to build progress toasts.
     */
    public static class TaskDetails {
        public String title;
        public int targetValue;
        public TaskDetails(String title, int targetValue) {
            this.title = title;
            this.targetValue = targetValue;
        }
    }

    /**
     * Static maps shared by all instances and readable from other classes. They stay empty until
     * the first weekly_tasks snapshot arrives, so actions taken before then are not counted. For
     * example, task "t1" with type SHARE_APP, isActive true and targetValue 3 gives {"SHARE_APP":
     * ["t1"]} and {"t1": (title, 3)}.
     */
    public static Map<String, List<String>> activeTasksByType = new HashMap<>();
    public static Map<String, TaskDetails> taskDetailsCache = new HashMap<>();

    /**
     * Does nothing without a saved user id or before databaseReference is set. Otherwise it
     * handles each active task of the given type separately.
     */
    private void incrementWeeklyCounter(String actionType) {
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId == null || databaseReference == null) return;

        // Check if there are any active tasks for this action type
        if (activeTasksByType.containsKey(actionType)) {

            for (String taskId : activeTasksByType.get(actionType)) {

                // Increment the counter in the Firebase user's profile
                DatabaseReference userCounterRef = databaseReference.child(userId).child("weekly_counters").child(taskId);
                // Reads users/<id>/weekly_counters/<taskId> once to compute the count that the
                // toast will show.
                userCounterRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Long currentCount = snapshot.getValue(Long.class);
                        // The displayed count is the value read plus one, with a missing value
                        // treated as 0. For example, a stored 2 with a target of 3 gives 3, which
                        // triggers the completion toast.
                        long newCount = (currentCount == null ? 0 : currentCount) + 1;
                        // The stored counter is raised by the server's atomic increment rather
                        // than by writing the locally computed count.
                        userCounterRef.setValue(ServerValue.increment(1));

                        // --- Local Completion Check ---
                        if (taskDetailsCache.containsKey(taskId)) {
                            TaskDetails details = taskDetailsCache.get(taskId);
                            if (newCount >= details.targetValue) {
                                // Task is complete!
                                Toast.makeText(firstActivi.this, "أتممت المهمة: " + details.title, Toast.LENGTH_LONG).show();
                            } else {
                                // Show a small progress toast
                                Toast.makeText(firstActivi.this, "تقدم المهمة (" + details.title + "): " + newCount + "/" + details.targetValue, Toast.LENGTH_SHORT).show();                            }
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) { }
                });
            }
        }
    }

}
