/*
 * Shows the privacy policy as text with a banner ad below it, and runs interstitial ads that are
 * shown at most once for each activity instance. onCreate starts the ads SDK, and its completion
 * callback starts the load-and-show path in loadInterstitialAd. A separate load in onCreate only
 * stores an ad. Both load paths write the shared mInterstitialAd field, so whichever finishes last
 * holds it. Each onResume rechecks connectivity through isInternetConnected, opening a
 * non-cancelable dialog when offline and closing it once online.
 */
package com.MB.pic4;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private AdView mAdView;
    /**
     * Set by both interstitial load callbacks and set to null on any load failure, so it reflects
     * whichever load finished last; it is shown only from the loadInterstitialAd path.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Set right after show() is called, not when the ad actually appears, so a failed show still
     * counts and no later ad is shown by this instance.
     */
    private boolean adDisplayed = false; // إضافة متغير لتتبع ما إذا كان الإعلان قد تم عرضه
    private AlertDialog internetDialog; // إضافة متغير لمربع الحوار

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // تهيئة Google Mobile Ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete (InitializationStatus initializationStatus){
                loadInterstitialAd(); // تحميل الإعلان البيني بعد اكتمال تهيئة الإعلانات
            }
        });

        // This is a local variable, so the mAdView field is not assigned here; the same adRequest
        // is reused for the interstitial load below.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        TextView policyTextView = findViewById(R.id.privacy_policy_text);
        policyTextView.setText(getPrivacyPolicy());

        // تحميل إعلان بيني دون عرضه
        InterstitialAd.load(PrivacyPolicyActivity.this, getString(R.string.intertestial_ads), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.i("ContentValues", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d("ContentValues", loadAdError.toString());
                mInterstitialAd = null;
            }
        });
    }

    /**
     * Builds the whole policy as one string, with the app name read from resources in the title
     * and the opening sentence.
     */
    private String getPrivacyPolicy() {
        // تنسيق التاريخ
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        // Uses the device's current date at the moment of the call, so the shown update date
        // changes from day to day; with the yyyy/MM/dd pattern, month 3 and day 7 appear as 03/07
        // after a four-digit year.
        String lastUpdated = dateFormat.format(new Date());

        return "سياسة الخصوصية لـ " + getString(R.string.app_name) + "\n\n" +
                "تاريخ التحديث: " + lastUpdated + "\n\n" +

                "نحن في " + getString(R.string.app_name) + " نضع خصوصيتك في مقدمة أولوياتنا. " +
                "توضح هذه السياسة كيفية تعاملنا مع بياناتك عند استخدام تطبيقنا المتاح على متجر Google Play.\n\n" +

                "1. المعلومات التي نجمعها\n" +
                "• معلومات الحساب: عند التسجيل، نقوم بجمع اسم المستخدم الذي تختاره.\n" +
                "• معرّفات الأجهزة: لضمان أمان حسابك ومنع الغش، قد نربط حسابك بمعرّف فريد لجهازك.\n" +
                "• بيانات اللعب: نحتفظ بسجلات لتقدمك في المستويات، النقاط المكتسبة، والمهام المنجزة.\n" +
                "• معرّف الإعلانات: لتقديم إعلانات مخصصة وذات صلة بك.\n\n" +

                "2. الإعلانات وخدمات الطرف الثالث\n" +
                "يستخدم التطبيق خدمات أطراف ثالثة موثوقة لتوفير الميزات التالية:\n" +
                "• عرض الإعلانات: نستخدم شبكات إعلانية لعرض إعلانات داخل التطبيق (إعلانات البانر، الإعلانات البينية، إعلانات المكافآت، وإعلانات فتح التطبيق). " +
                "قد تجمع هذه الشبكات معرّفات الإعلانات لتقديم إعلانات مخصصة.\n" +
                "• تخزين البيانات: نستخدم خدمات سحابية آمنة لتخزين بياناتك وضمان مزامنتها عبر أجهزتك المختلفة.\n" +
                "• المشتريات داخل التطبيق: نستخدم نظام الدفع الآمن من Google Play لمعالجة المشتريات.\n" +
                "• المصادقة: نستخدم خدمات مصادقة آمنة لحماية حسابك.\n\n" +

                "3. كيف نستخدم معلوماتك\n" +
                "• لإدارة حسابك وتوفير ميزات اللعبة (مثل لوحة المتصدرين والمهام الأسبوعية).\n" +
                "• لتحسين أداء التطبيق وحل المشكلات التقنية.\n" +
                "• لإرسال إشعارات هامة حول التحديثات أو الجوائز المتاحة.\n" +
                "• لعرض إعلانات مخصصة بناءً على اهتماماتك.\n\n" +

                "4. حماية البيانات\n" +
                "نحن نستخدم تقنيات التشفير والأمان الحديثة لحماية بياناتك من الوصول غير المصرح به. " +
                "نحن لا نقوم ببيع بياناتك الشخصية لأي جهات خارجية لأغراض تسويقية.\n\n" +

                "5. الإعلانات المخصصة\n" +
                "يمكنك التحكم في الإعلانات المخصصة من خلال:\n" +
                "• إعدادات جهازك (إعدادات الخصوصية > الإعلانات)\n" +
                "• شراء خيار \"إزالة الإعلانات\" من متجر التطبيق\n\n" +

                "6. حقوق المستخدم\n" +
                "لديك الحق في:\n" +
                "• الوصول إلى بيانات ملفك الشخصي وتعديلها.\n" +
                "• طلب حذف حسابك وبياناتك عبر التواصل معنا مباشرة.\n" +
                "• إلغاء الاشتراك في الإشعارات من إعدادات التطبيق.\n\n" +

                "7. البيانات المشتركة\n" +
                "قد نشارك بياناتك مع:\n" +
                "• مقدمي الخدمات السحابية لتخزين البيانات وتشغيل التطبيق.\n" +
                "• شبكات الإعلانات لعرض إعلانات مخصصة.\n" +
                "• Google Play لمعالجة المشتريات داخل التطبيق.\n" +
                "جميع هذه الجهات ملتزمة بحماية خصوصيتك وفقاً لسياساتها الخاصة.\n\n" +

                "8. التغييرات على هذه السياسة\n" +
                "قد نقوم بتحديث سياسة الخصوصية من وقت لآخر لتعكس التغييرات في ممارساتنا أو القوانين المعمول بها. " +
                "ننصحك بمراجعة هذه الصفحة دورياً.\n\n" +

                "9. اتصل بنا\n" +
                "إذا كان لديك أي سؤال حول هذه السياسة، يمكنك التواصل معنا عبر قسم \"تواصل معنا\" المتاح في التطبيق.\n\n" +

                "باستخدامك لهذا التطبيق، فإنك توافق على شروط سياسة الخصوصية هذه.";
    }
    /**
     * Builds one dialog per call and keeps it in internetDialog so that onResume can dismiss it
     * later.
     */
    private void showInternetConnectionDialog() {
        // عدم إنشاء مربع حوار جديد فوق مربع معروض بالفعل
        if (internetDialog != null && internetDialog.isShowing()) {
            // Returning early means repeated onResume calls while offline reuse the visible dialog
            // instead of stacking new copies.
            return;
        }

        // إنشاء مربع الحوار باستخدام LayoutInflater
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_internet_connection, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        internetDialog = builder.create();

        // العثور على الأزرار في التخطيط المخصص
        Button okButton = dialogView.findViewById(R.id.button_ok);

        // التعامل مع حدث النقر
        okButton.setOnClickListener(v -> {
            // التحقق من حالة الاتصال بالإنترنت
            if (isInternetConnected()) {
                // While still offline the click does nothing, so the dialog stays open; with
                // setCancelable(false) below, a successful OK click is the only way to close it
                // from the dialog itself.
                internetDialog.dismiss();
            }
        });

        // لجعل مربع الحوار غير قابل للإلغاء إلا من خلال زر OK
        internetDialog.setCancelable(false);

        internetDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isInternetConnected()) {
            showInternetConnectionDialog();
        } else if (internetDialog != null && internetDialog.isShowing()) {
            internetDialog.dismiss();
        }
    }

    /**
     * Returns true only when the connectivity service exists and reports an active network that is
     * connected; a missing service or no active network both yield false.
     */
    private boolean isInternetConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Loads a new interstitial with a fresh request on each call. It is called after SDK
     * initialization and again from the dismissed and failed-to-show callbacks, which forms a
     * reload loop.
     */
    private void loadInterstitialAd() {
        InterstitialAd.load(PrivacyPolicyActivity.this, getString(R.string.intertestial_ads),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        // The callback is attached before show so that a dismissal or a failed
                        // show can trigger the next reload.
                        setInterstitialAdCallback();
                        // عرض الإعلان البيني بعد تحميله بنجاح، إذا لم يُعرض بعد
                        if (!adDisplayed && mInterstitialAd != null) {
                            mInterstitialAd.show(PrivacyPolicyActivity.this);
                            adDisplayed = true; // تحديث الحالة إلى "تم الإعلان"
                        } else {
                            Log.e("ContentValues", "InterstitialAd is null or already displayed. Cannot show ad.");
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("ContentValues", "onAdFailedToLoad: " + loadAdError.getMessage());
                        // No retry is scheduled from here, so after a load failure this reload
                        // loop stops.
                        mInterstitialAd = null; // إعادة تعيين الإعلان إلى null إذا فشل التحميل
                    }
                });
    }

    /**
     * Attaches the callback to whatever mInterstitialAd holds at the moment of the call, so it
     * must run after the newly loaded ad has been stored.
     */
    private void setInterstitialAdCallback() {
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("ContentValues", "Ad dismissed fullscreen content.");
                    // Reloading keeps a ready ad in mInterstitialAd, but because adDisplayed is
                    // already true that ad is only stored, not shown.
                    loadInterstitialAd(); // إعادة تحميل الإعلان بعد إغلاقه
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.e("ContentValues", "Ad failed to show fullscreen content.");
                    // Because adDisplayed was set when show() was called, this reload after a
                    // failed show still leads to no further display.
                    loadInterstitialAd(); // إعادة تحميل الإعلان في حال فشل العرض
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("ContentValues", "Ad showed fullscreen content.");
                }
            });
        } else {
            Log.e("ContentValues", "InterstitialAd is null. Cannot set full screen content callback.");
        }
    }
}
