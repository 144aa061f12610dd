/*
 * Splash screen that needs a network connection before doing anything. Without one it shows an
 * error and polls every 3 seconds, recreating the activity once a connection appears. With one it
 * reads the SplashScreen node once from Firebase Realtime Database, loads two image URLs with
 * Glide and an optional caption, then counts progress to 100 and opens firstActivi. The polling
 * and counting handlers are kept in fields so onDestroy can remove their pending callbacks.
 */
package com.MB.pic4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class my_splash extends Activity {

    TextView progressText, errorMessage;
    ImageView splashImage1, splashImage2;
    ProgressBar progressBar;
    private boolean isCheckingConnection = false;
    private Handler connectionHandler, handler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        overridePendingTransition(R.anim.in_animation, R.anim.out_animation);

        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
        errorMessage = findViewById(R.id.errorMessage);
        splashImage1 = findViewById(R.id.splashImage1);
        splashImage2 = findViewById(R.id.splashImage2);

        progressBar.setMax(100);

        // Returning here skips loadSplashData; the poller's recreate runs onCreate again, which
        // then takes the loading path.
        if (!isInternetAvailable()) {
            showError("لا يوجد اتصال بالإنترنت. سيتم إعادة المحاولة تلقائيًا عند الاتصال.");
            retryOnConnection();
            return;
        }

        loadSplashData();
    }

    private boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void showError(String message) {
        // Hides the progress views so only the message remains; the error paths in loadSplashData
        // do not retry.
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
    }

    private void retryOnConnection() {
        isCheckingConnection = true;

        connectionHandler = new Handler();

        final Runnable connectionChecker = new Runnable() {
            @Override
            public void run() {
                if (isInternetAvailable()) {
                    recreate();  // إعادة تشغيل الـ Activity إذا تم الاتصال
                } else {
                    // Reposts itself every 3 seconds until a connection appears; onDestroy removes
                    // any pending check.
                    connectionHandler.postDelayed(this, 3000);
                }
            }
        };

        connectionHandler.postDelayed(connectionChecker, 3000);
    }

    private void loadSplashData() {
        if (!isInternetAvailable()) {
            showError("لا يوجد اتصال بالإنترنت. تحقق من الاتصال وحاول مرة أخرى.");
            return;
        }

        DatabaseReference splashRef = FirebaseDatabase.getInstance().getReference("SplashScreen");

        splashRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The single read may return after the activity is destroyed; returning then
                // avoids touching its views.
                if (isDestroyed()) return;
                // Both URL children must exist to continue; text is optional, and a null or empty
                // first URL shows an error without stopping the progress run below.
                if (snapshot.exists() && snapshot.hasChild("imageUrl1") && snapshot.hasChild("imageUrl2")) {
                    String imageUrl1 = snapshot.child("imageUrl1").getValue(String.class);
                    String imageUrl2 = snapshot.child("imageUrl2").getValue(String.class);
                    String text = snapshot.child("text").getValue(String.class);

                    if (imageUrl1 != null && !imageUrl1.isEmpty()) {
                        Glide.with(my_splash.this).load(imageUrl1).into(splashImage1);
                    } else {
                        showError("فشل تحميل الصورة الأولى.");
                    }

                    if (imageUrl2 != null && !imageUrl2.isEmpty()) {
                        // A custom target lets the second image load but stay hidden until
                        // startProgress swaps it in.
                        Glide.with(my_splash.this).load(imageUrl2).into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                splashImage2.setImageDrawable(resource);
                                splashImage2.setVisibility(View.GONE); // إخفاء الصورة منذ البداية
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                splashImage2.setVisibility(View.GONE); // إخفاء الصورة في حالة الإلغاء
                            }
                        });
                    } else {
                        Log.e("SplashScreen", "الصورة الثانية غير متوفرة.");
                    }

                    if (text != null && !text.isEmpty()) {
                        // This caption shows only until the first progress tick replaces it with a
                        // percentage.
                        progressText.setText(text);
                    }

                    startProgress();
                } else {
                    showError("البيانات المسترجعة غير مكتملة.");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                showError("حدث خطأ أثناء تحميل البيانات.");
            }
        });
    }

    private void startProgress() {
        // بعد 5 ثواني، إظهار الصورة الثانية وإخفاء الأولى
        new Handler().postDelayed(() -> {
            splashImage1.setVisibility(View.GONE);
            splashImage2.setVisibility(View.VISIBLE);
        }, 5000);

        // تحديث المؤشر وشريط التقدم
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            // The counter lives in the runnable so each repost continues from the last value. The
            // first tick runs after 100 ms and the rest every 110 ms, so reaching 100 takes 100 +
            // 99 × 110 = 10990 ms.
            int i = 0;

            public void run() {
                try {
                    i++;
                    progressBar.setProgress(i);
                    progressText.setText(i + "%");
                    if (i < 100) {
                        handler.postDelayed(this, 110);
                    } else {
                        // At 100 the next screen opens and finish removes the splash from the back
                        // stack.
                        Intent intent = new Intent(getApplicationContext(), firstActivi.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending callbacks stops the poller from calling recreate and the counter from
        // opening firstActivi after this activity is gone.
        if (connectionHandler != null) connectionHandler.removeCallbacksAndMessages(null);
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }
}
