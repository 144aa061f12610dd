/*
 * Runs a seven-day login reward screen, keeping its state in the "DailyLoginPrefs" preferences:
 * the current cycle day, the last login as a day count, and a claimed flag and claim time for each
 * day. onCreate must first fill the views and preferences, then move the cycle forward once per
 * new day and enable only the current day's unclaimed image. A tap adds that day's points to the
 * record read and written through earn_cla, to the user's Firebase "points" node and to the weekly
 * task counters. It then starts a once-per-second countdown to 24 hours after the claim. Alongside
 * this it shows banner and interstitial ads and blocks the screen with a dialog while there is no
 * network.
 */
package com.MB.pic4;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

public class DailyLoginActivity extends Activity {
    /**
     * Index i holds the image for day i + 1; the array must be filled before checkDailyLogin runs,
     * because updateImagesState dereferences every slot.
     */
    private ImageView[] dayImages = new ImageView[7];
    private SharedPreferences sharedPreferences;
    private static final String PREFS_NAME = "DailyLoginPrefs";
    private static final String CURRENT_DAY_KEY = "currentDay";
    private static final String LAST_LOGIN_DATE_KEY = "lastLoginDate";
    private static final String CLAIMED_KEY_PREFIX = "claimed_";
    private static final String CLAIM_TIME_KEY_PREFIX = "claimTime_";
    /**
     * Points per day by the same index, so day 3 (index 2) pays 50; its length must match
     * dayImages, because setupImages indexes both with the same i.
     */
    private int[] dailyRewards = {10, 25, 50, 75, 100, 150,200};
    /**
     * Bound to the looper of the thread that constructs the activity; it drives the countdown
     * runnable and is cleared in onDestroy.
     */
    private Handler handler = new Handler();
    private Context context;
    private TextView countdownTextView, totalPointsTextView; // TextViews for countdown and total points
    private AlertDialog internetDialog;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    /**
     * Ensures the interstitial loaded after MobileAds initialisation is shown at most once per
     * activity instance; later reloads only store the ad.
     */
    private boolean adDisplayed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_login);
        // The ad loaded once initialisation completes is the one shown automatically, through
        // loadInterstitialAd.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

                loadInterstitialAd();
            }
        });
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        overridePendingTransition(R.anim.in_animation, R.anim.out_animation);

        dayImages[0] = findViewById(R.id.day1Image);
        dayImages[1] = findViewById(R.id.day2Image);
        dayImages[2] = findViewById(R.id.day3Image);
        dayImages[3] = findViewById(R.id.day4Image);
        dayImages[4] = findViewById(R.id.day5Image);
        dayImages[5] = findViewById(R.id.day6Image);
        dayImages[6] = findViewById(R.id.day7Image);

        countdownTextView = findViewById(R.id.countdownTextView);
        totalPointsTextView = findViewById(R.id.totalPointsTextView);
        // context and sharedPreferences must be set before checkDailyLogin, which reads the
        // preferences and updates the day images.
        context = this;
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        checkDailyLogin();
        TextView rewardStatusTextView = findViewById(R.id.rewardStatusTextView);
        // Read after checkDailyLogin so the status text reflects the day just advanced to, not the
        // stored day from the previous visit.
        int currentDay = sharedPreferences.getInt(CURRENT_DAY_KEY, 1);

        if (sharedPreferences.getBoolean(CLAIMED_KEY_PREFIX + currentDay, false)) {
            rewardStatusTextView.setText("تم استلام الجائزة اليوم!");
            rewardStatusTextView.setTextColor(Color.GREEN);
        } else {
            rewardStatusTextView.setText("لم يتم استلام الجائزة بعد");
            rewardStatusTextView.setTextColor(Color.RED);
        }

        setupImages();
        startCountdown();
        updateTotalPoints();
        // A second, independent load that only stores the ad in mInterstitialAd; whichever of the
        // two loads finishes last leaves its ad in the field.
        InterstitialAd.load(this,getString(R.string.intertestial_ads), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        DailyLoginActivity.this.mInterstitialAd= interstitialAd;
                        Log.i(TAG, "onAdLoaded");

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.toString());
                        mInterstitialAd = null;
                    }
                });

    }

    /**
     * Moves the cycle by exactly one step when the stored day count is behind today's, whatever
     * the gap and whether the previous day was claimed. It then refreshes which images are
     * clickable.
     */
    private void checkDailyLogin() {
        long lastLoginDate = sharedPreferences.getLong(LAST_LOGIN_DATE_KEY, 0);
        long currentDate = getCurrentDateInMillis();

        // Only a strictly later day advances the cycle, so reopening on the same day, or after the
        // clock moves backwards, keeps the current day unchanged.
        if (lastLoginDate < currentDate) {
            // Advance to the next day of the cycle and update the last login date if a new day has started
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(LAST_LOGIN_DATE_KEY, currentDate);
            // A stored value of 0 means no earlier login, so the cycle starts at day 1; otherwise
            // it wraps, e.g. day 7 becomes (7 % 7) + 1 = 1 and day 3 becomes 4.
            int nextDay = lastLoginDate == 0 ? 1 : (sharedPreferences.getInt(CURRENT_DAY_KEY, 1) % 7) + 1;
            editor.putInt(CURRENT_DAY_KEY, nextDay);
            // Starting a new cycle clears all seven claimed flags so each day can be claimed
            // again; the claimTime entries are left in place.
            if (nextDay == 1) {
                for (int day = 1; day <= 7; day++) editor.remove(CLAIMED_KEY_PREFIX + day);
            }
            editor.apply();
        }

        // Update the state of images based on whether rewards have been claimed
        updateImagesState();
    }

    /**
     * A claimed day is always disabled and dimmed to half opacity; an unclaimed day is enabled
     * only when it is the current day. For example, on day 3 with days 1 and 2 claimed, only the
     * third image accepts taps.
     */
    private void updateImagesState() {
        int currentDay = sharedPreferences.getInt(CURRENT_DAY_KEY, 1);

        for (int i = 0; i < dayImages.length; i++) {
            if (sharedPreferences.getBoolean(CLAIMED_KEY_PREFIX + (i + 1), false)) {
                dayImages[i].setEnabled(false);
                dayImages[i].setAlpha(0.5f);
            } else {
                dayImages[i].setEnabled(i + 1 == currentDay);
                dayImages[i].setAlpha(1.0f);
            }
        }
    }

    private void setupImages() {
        for (int i = 0; i < dayImages.length; i++) {
            // Content descriptions use the same day-to-points mapping as the rewards, e.g. day 5
            // reads with 100 points.
            dayImages[i].setContentDescription("اليوم " + (i + 1) + ": " + dailyRewards[i] + " نقطة");
            final int dayIndex = i;
            dayImages[i].setOnClickListener(v -> claimReward(dayIndex));
        }
    }

    /**
     * Checks only the claimed flag, not whether dayIndex is the current day; it relies on
     * updateImagesState having disabled every other day's image so its click listener cannot fire.
     */
    private void claimReward(int dayIndex) {
        if (sharedPreferences.getBoolean(CLAIMED_KEY_PREFIX + (dayIndex + 1), false)) {
            Toast.makeText(context, "لقد حصلت على الجائزة لهذا اليوم مسبقًا.", Toast.LENGTH_SHORT).show();
        } else {
            int points = dailyRewards[dayIndex];
            updateCoins(context, points);
            // One claim adds one to every active weekly task of both the SPIN_WHEEL and
            // EARN_POINTS types.
            incrementWeeklyCounter("SPIN_WHEEL");
            incrementWeeklyCounter("EARN_POINTS");
            dayImages[dayIndex].setAlpha(0.5f);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(CLAIMED_KEY_PREFIX + (dayIndex + 1), true);
            // Wall-clock milliseconds of the claim; getNextRewardTime counts 24 hours from this
            // value.
            editor.putLong(CLAIM_TIME_KEY_PREFIX + (dayIndex + 1), System.currentTimeMillis());
            editor.apply();

            // Show dialog with reward information
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage("مبروك! لقد حصلت على: " + points + " نقطة.")
                    .setCancelable(false)
                    .setPositiveButton("موافق", (dialog, id) -> {
                        dialog.dismiss();
                    });

            android.app.AlertDialog alert = builder.create();
            alert.show();  // This will display the dialog

            // Disables the just-claimed image, and restarting the countdown replaces the earlier
            // runnable so it now counts from the new claim time.
            updateImagesState();
            startCountdown();

            TextView rewardStatusTextView = findViewById(R.id.rewardStatusTextView);
            rewardStatusTextView.setText(" تم استلام الجائزة!");
            rewardStatusTextView.setTextColor(Color.GREEN);

            // Update total points display
            updateTotalPoints();
        }
    }


    /**
     * The record is read as level, coins and last level id at indexes 0, 1 and 2, with defaults
     * when the array is short. For example, ["3","40","12"] plus 25 points is written back as
     * "3|65|12". Integer.parseInt throws if the coins field is not an integer.
     */
    private void updateCoins(Context context, int pointsToAdd) {
        String[] earnedData = earn_cla.readData(context);
        // Level also falls back to "1" when the array has a single element, so that element is
        // then dropped on write.
        String level = earnedData.length > 1 ? earnedData[0] : "1";
        String coins = earnedData.length > 1 ? earnedData[1] : "0";
        String lastLevelId = earnedData.length > 2 ? earnedData[2] : "-1";

        coins = String.valueOf(Integer.parseInt(coins) + pointsToAdd);
        String data = level + "|" + coins + "|" + lastLevelId;
        earn_cla.writeData(context, data);

        SharedPreferences sharedPreferences = context.getSharedPreferences("User Prefs", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("User Id", null);

        // The Firebase total is updated only when a "User Id" is stored in "User Prefs"; the local
        // coins record is updated either way.
        if (userId != null) {
            updatePointsInFirebase(userId, pointsToAdd);
        }

        Toast.makeText(context, "تمت إضافة " + pointsToAdd + " نقطة إلى الرصيد!", Toast.LENGTH_SHORT).show();
    }

    /**
     * The value read is used only to compute newPoints for the log message; the write itself is
     * ServerValue.increment, so the server adds pointsToAdd atomically. For example, stored 100
     * plus 25 gives 125 even if another write lands between the read and the write.
     */
    private void updatePointsInFirebase(String userId, int pointsToAdd) {
        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference("users");
        usersRef.child(userId).child("points").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Integer currentPoints = dataSnapshot.getValue(Integer.class);
                if (currentPoints == null) {
                    currentPoints = 0;
                }

                int newPoints = currentPoints + pointsToAdd;

                usersRef.child(userId).child("points").setValue(ServerValue.increment(pointsToAdd))
                        .addOnSuccessListener(aVoid -> Log.d("TAG", "Points updated successfully: " + newPoints))
                        .addOnFailureListener(e -> Log.w("TAG", "Error updating points", e));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w("TAG", "loadPost:onCancelled", databaseError.toException());
            }
        });
    }

    /**
     * Shows only the coins field; if the record has fewer than two elements, the text is left
     * unchanged.
     */
    private void updateTotalPoints() {
        String[] earnedData = earn_cla.readData(context);
        if (earnedData.length > 1) {
            String coins = earnedData[1];
            totalPointsTextView.setText(" " + coins);
        }
    }

    /**
     * Returns whole days since the Unix epoch, not milliseconds: the millisecond clock is
     * integer-divided by 86,400,000, so day changes follow UTC midnight.
     */
    private long getCurrentDateInMillis() {
        return System.currentTimeMillis() / (1000 * 60 * 60 * 24);
    }

    private void startCountdown() {
        // Update the countdown every second
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long timeLeft = getNextRewardTime();
                if (timeLeft > 0) {
                    // Example: 75,600,000 ms left gives 21 hours, 0 minutes and 0 seconds, shown
                    // as 21:00:00.
                    int hours = (int) (timeLeft / (1000 * 60 * 60));
                    int minutes = (int) ((timeLeft % (1000 * 60 * 60)) / (1000 * 60));
                    int seconds = (int) ((timeLeft % (1000 * 60)) / 1000);

                    countdownTextView.setText(String.format(" الجائزة التالية: %02d:%02d:%02d", hours, minutes, seconds));

                    // Continue the countdown
                    handler.postDelayed(this, 1000);
                } else {
                    // Reached when the current day is unclaimed or 24 hours have passed since its
                    // claim; the chain stops posting until startCountdown is called again.
                    countdownTextView.setText("الوقت المتبقي للجائزة التالية: 00:00");
                }
            }
        }, 1000);
    }

    /**
     * Returns 0 when the current day has no stored claim time; otherwise returns the milliseconds
     * until 24 hours after the claim, clamped at 0. This is independent of the UTC-day boundary
     * that checkDailyLogin uses.
     */
    private long getNextRewardTime() {
        int currentDay = sharedPreferences.getInt(CURRENT_DAY_KEY, 1);
        long claimTime = sharedPreferences.getLong(CLAIM_TIME_KEY_PREFIX + currentDay, 0);
        if (claimTime == 0) {
            return 0;
        }
        long nextClaimTime = claimTime + 24 * 60 * 60 * 1000;
        return Math.max(0, nextClaimTime - System.currentTimeMillis());
    }
    private void showInternetConnectionDialog() {
        // Prevents stacking a second dialog when onResume runs while one is already showing.
        if (internetDialog != null && internetDialog.isShowing()) return;
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_internet_connection, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        internetDialog = builder.create();

        Button buttonOk = dialogView.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(v -> {
            // The button closes the dialog only once a connection exists; with
            // setCancelable(false), back presses cannot close it either.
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
        // Checked on every resume, so losing the network while the activity is in the background
        // shows the dialog on return. Regaining it closes the dialog automatically.
        if (!isInternetConnected()) {
            showInternetConnectionDialog();
        } else if (internetDialog != null && internetDialog.isShowing()) {
            internetDialog.dismiss();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
    private boolean isInternetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Relies on the active network's NetworkInfo; with no active network the result is
            // false.
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.intertestial_ads), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        setInterstitialAdCallback();

                        // Only the first successful load shows the ad; loads triggered after
                        // dismissal or a show failure set mInterstitialAd but take the else branch
                        // and log instead.
                        if (!adDisplayed && mInterstitialAd != null) {
                            mInterstitialAd.show(DailyLoginActivity.this);
                            adDisplayed = true;
                        } else {
                            Log.e(TAG, "InterstitialAd is null or already displayed. Cannot show ad.");
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e(TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Registers the callback on whichever ad is currently in mInterstitialAd; dismissal and show
     * failure both start a fresh load.
     */
    private void setInterstitialAdCallback() {
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(TAG, "Ad dismissed fullscreen content.");
                    loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError e) {
                    Log.e(TAG, "Ad failed to show fullscreen content.");
                    loadInterstitialAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(TAG, "Ad showed fullscreen content.");
                }
            });
        }
    }

    /**
     * Does nothing without a stored user id or without active tasks of this type in the static
     * firstActivi.activeTasksByType map. Otherwise it performs one read and one atomic increment
     * per task id.
     */
    private void incrementWeeklyCounter(String taskKey) {
        SharedPreferences prefs = context.getSharedPreferences("User Prefs", Context.MODE_PRIVATE);
        String userId = prefs.getString("User Id", null);
        if (userId == null || firstActivi.activeTasksByType == null || !firstActivi.activeTasksByType.containsKey(taskKey)) {
            return;
        }
        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference("users");
        // Iterate through the task IDs associated with this type (taskKey)
        for(String taskId : firstActivi.activeTasksByType.get(taskKey)) {
            // Read the current counter value for this specific task ID
            usersRef.child(userId).child("weekly_counters").child(taskId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Long curr = snapshot.getValue(Long.class);
                    // newVal is computed locally from the read only for the message. For example,
                    // a stored 4 against a target of 5 gives 5, so the completion toast appears,
                    // while the server applies its own increment of 1.
                    long newVal = (curr != null ? curr : 0) + 1;
                    // Increment the counter by 1
                    usersRef.child(userId).child("weekly_counters").child(taskId).setValue(ServerValue.increment(1));

                    // Check if the task is now complete and show a toast
                    if (firstActivi.taskDetailsCache.containsKey(taskId)) {
                        firstActivi.TaskDetails taskDetails = firstActivi.taskDetailsCache.get(taskId);
                        if (newVal >= taskDetails.targetValue) {
                            Toast.makeText(DailyLoginActivity.this, "أتممت المهمة: " + taskDetails.title, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(DailyLoginActivity.this, "تقدم المهمة (" + taskDetails.title + "): " + newVal + "/" + taskDetails.targetValue, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // A cancelled read skips both the increment and the toast for that task.
                @Override public void onCancelled(@NonNull DatabaseError error) {}
            });
        }
    }

}
