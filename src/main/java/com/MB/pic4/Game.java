/*
 * Runs one word-guessing puzzle screen: each level gives an answer word, a question and a
 * category, and the category decides whether the board shows plain text, a sound, four images or
 * one image. The player taps scrambled letter buttons to fill one slot per answer character.
 * Level, coins and a resume level id are kept in a local pipe-joined record through earn_cla and
 * mirrored under the Firebase "users/<id>" node. That node is also watched live for ban status,
 * points and hint inventory. Three hint kinds are counted locally and in Firebase, bought with
 * coins in a store dialog, and coins can be topped up by a rewarded ad. onCreate wires views,
 * listeners and ads, then newLevel loads and builds a board; a full answer goes through
 * createResult to showMyDialog, which saves progress and starts the next level.
 */
package com.MB.pic4;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Game extends Activity {

    /**
     * Preferences file PREFS_NAME, holding the user id, the resume level id and the three hint
     * counts.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Level counter kept as a decimal string; several methods pass it to Integer.parseInt, so it
     * must stay numeric.
     */
    private String lvl = "0";
    /**
     * The four category panels found by tag; a level's category value minus one indexes this
     * array.
     */
    private View[] viCategories;
    int category;
    /**
     * Coin total kept as a decimal string; initCoins clamps negatives to "0", and the Firebase
     * points listener can overwrite it at any time.
     */
    private String coins = "0";

    /**
     * Counts correct answers made in this activity instance only; it starts at 0 on each creation,
     * and that running value is what gets written to Firebase "completedLevels".
     */
    private int completedLevels = 0;

    MediaPlayer soundmenu;
    MediaPlayer click;
    MediaPlayer clickLetter;
    MediaPlayer wrong;
    MediaPlayer levelCompleted;
    MediaPlayer show_letter;
    MediaPlayer trueanswer;
    MediaPlayer moneysound;
    /**
     * Read from a separate "app_preferences" file; when true, play_music returns without playing
     * anything.
     */
    private boolean isMuted = false;
    /**
     * Hint counts, first read from preferences by initInventory and then replaced by each Firebase
     * inventory snapshot.
     */
    private int revealCount = 0;
    private int eraserCount = 0;
    private int skipCount = 0;
    private TextView badgeReveal, badgeEraser, badgeSkip;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;
    String Ribbon;
    /**
     * "-1" means there is no level to resume; any other value is the id of a level to reload on
     * the next start, stored as the third record field and under KEY_LEVEL_ID.
     */
    String lastLevelId = "-1";
    /**
     * Set true by the correct-answer dialog and reset by newLevel(int); onPause uses it to decide
     * whether the current level should be resumed later.
     */
    boolean solved;
    String levelId = "0";
    /**
     * The twelve scrambled letter buttons; the loops over them are written for exactly 12 entries.
     */
    public Button[] btnRand;
    /**
     * One answer slot per character of the answer, rebuilt by createWord for every level.
     */
    private Button[] btnWord;
    private Bitmap[] fourBitmap;
    private ImageView[] fourImage;

    private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final String[] chars = {"ا", "ب", "ت", "ث", "ج", "ح", "خ", "د", "ذ", "ر", "ز", "س", "ش", "ص", "ض", "ط", "ظ", "ع", "غ", "ف", "ق", "ك", "ل", "م", "ن", "ه", "و ", "ى", "ة", "ء", "ؤ", "ئ", "إ"};

    String question;
    /**
     * Current answer, replaced by newLevelData before any board is built.
     */
    private String theWord = "999";
    private String resultWord = "";

    boolean isLast = false;
    /**
     * One-character strings of the trimmed answer; its length sets the number of slots and how
     * many letter buttons get answer letters.
     */
    private String[] word_array;
    Context mContext;
    TextView questionn;
    Button btn_ask;
    ImageButton btn_first;
    ImageButton btn_bomb;
    ImageButton btn_skip;
    Animation rotation;
    Animation rotation2;
    ImageView img;
    StringBuilder sb;
    private TextView coins_txt;
    Typeface typeface;
    private MediaPlayer mediaPlayer;

    public static final String KEY_LEVEL_ID = "Level Id";
    public static final String PREFS_NAME = "User Prefs";
    public static final String KEY_USER_ID = "User Id";

    /**
     * Root "users" reference; every per-user path in this class hangs off child(userId).
     */
    private DatabaseReference databaseReference;
    private DatabaseReference bannedRef, pointsRef, inventoryRef;
    /**
     * References and listeners are kept together so onDestroy can detach exactly the listeners
     * that were attached.
     */
    private ValueEventListener bannedListener, pointsListener, inventoryListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Relaxes StrictMode for the main thread so disk or network access done there is not
        // flagged; any exception from building the policy is ignored.
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception ignored) {
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);
        overridePendingTransition(R.anim.in_animation, R.anim.out_animation);

        databaseReference = FirebaseDatabase.getInstance().getReference("users");

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The mute flag lives in a different preferences file from the user data.
        isMuted = getSharedPreferences("app_preferences", MODE_PRIVATE).getBoolean("is_muted", false);

        // "-1" is the default and makes newLevel choose a random level instead of resuming one.
        String savedLevelId = sharedPreferences.getString(KEY_LEVEL_ID, "-1");
        mContext = this;

        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        // Without a stored user id no ban listener is attached; the points and inventory watchers
        // make the same check.
        if (userId != null) {
            bannedRef = databaseReference.child(userId).child("isBanned");
            bannedListener = bannedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Starts false, so a missing node, or a value that can't be read as a Boolean,
                    // shows no dialog; the null check below also covers getValue returning null.
                    Boolean isBanned = false;
                    try {
                        if (snapshot.exists()) {
                            isBanned = snapshot.getValue(Boolean.class);
                        }
                    } catch (Exception ignored) {
                    }

                    if (isBanned != null && isBanned) {
                        try {
                            // The dialog can't be cancelled; its only button finishes the activity
                            // and exits the process.
                            new AlertDialog.Builder(Game.this)
                                    .setTitle("تم حظر الحساب")
                                    .setMessage("تم حظر حسابك من قبل الإدارة.")
                                    .setCancelable(false)
                                    .setPositiveButton("إغلاق التطبيق", (dialog, which) -> {
                                        finish();
                                        System.exit(0);
                                    })
                                    .show();
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }

        coins_txt = findViewById(R.id.textView1);

        // Views must be bound first, because initInventory updates the badge views, the click
        // listeners need the hint buttons, and newLevel fills the board views.
        initViews();
        initCoins();
        initInventory();
        initClickListeners();
        loadRewardedAd();


        // These live listeners replace coins and hint counts whenever the server values change, so
        // local values can be overwritten in the middle of a level.
        monitorPointsFromFirebase();
        monitorInventoryFromFirebase();

        // Resumes the stored level id; a value that isn't a number falls back to a random level.
        try {
            newLevel(Integer.parseInt(savedLevelId));
        } catch (NumberFormatException e) {
            Log.e("TAG", "Failed to parse lastLevelId: " + savedLevelId + ". Using default level -1.");
            newLevel(-1);
        }

        checkAdsStatusAndInit();
    }

    /**
     * Reads "ads_disabled" once for the stored user: true hides the banner view and loads no ads,
     * while false or missing starts the ads SDK, loads the banner and loads an interstitial. With
     * no stored user id, no ads are set up at all.
     */
    private void checkAdsStatusAndInit() {
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId != null) {
            FirebaseDatabase.getInstance().getReference("users")
                    .child(userId).child("ads_disabled")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            Boolean adsDisabled = snapshot.getValue(Boolean.class);
                            if (adsDisabled != null && adsDisabled) {
                                Log.d("TAG", "Ads are disabled for this user in Game");
                                findViewById(R.id.adView).setVisibility(View.GONE);
                            } else {
                                MobileAds.initialize(Game.this, new OnInitializationCompleteListener() {
                                    @Override
                                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                                    }
                                });

                                mAdView = findViewById(R.id.adView);
                                AdRequest adRequest = new AdRequest.Builder().build();
                                mAdView.loadAd(adRequest);

                                // The interstitial shows itself as soon as it loads, the first
                                // time only (see adDisplayed).
                                loadInterstitialAd();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                        }
                    });
        }
    }

    /**
     * Ensures only the first interstitial that loads is shown automatically in this activity; the
     * ads reloaded after a dismissal are stored but not shown by the load callback.
     */
    private boolean adDisplayed = false;

    /**
     * Loads an interstitial and installs callbacks that clear the field and load a fresh ad after
     * it is dismissed or fails to show. A load failure clears the field and does not retry.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.intertestial_ads), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                mInterstitialAd = null;
                                Log.d("ContentValues", "Interstitial Ad dismissed.");
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                mInterstitialAd = null;
                                Log.d("ContentValues", "Interstitial Ad failed to show: " + adError.getMessage());
                                loadInterstitialAd();
                            }

                        });

                        if (!adDisplayed) {
                            mInterstitialAd.show(Game.this);
                            adDisplayed = true;
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("ContentValues", "onAdFailedToLoad: " + loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    private void monitorPointsFromFirebase() {
        String userId = sharedPreferences.getString(KEY_USER_ID, null);

        if (userId != null) {
            pointsRef = databaseReference.child(userId).child("points");
            pointsListener = pointsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A null value, such as a missing node, leaves the current coins unchanged.
                    Integer firebasePoints = dataSnapshot.getValue(Integer.class);
                    if (firebasePoints != null) {

                        coins = String.valueOf(firebasePoints);
                        updateCoinsData();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.w("ContentValues", "loadPost:onCancelled", error.toException());
                }
            });
        } else {
            Log.e("TAG", "User  ID is null");
        }
    }

    private void monitorInventoryFromFirebase() {
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId != null) {
            // Each snapshot replaces all three counts, and a missing child counts as 0; for
            // example {revealCount: 2} gives reveal 2, eraser 0, skip 0. The counts are also
            // written to preferences so initInventory starts from them next time. A snapshot that
            // doesn't exist changes nothing.
            inventoryRef = databaseReference.child(userId).child("inventory");
            inventoryListener = inventoryRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        Long reveal = snapshot.child("revealCount").getValue(Long.class);
                        Long eraser = snapshot.child("eraserCount").getValue(Long.class);
                        Long skip = snapshot.child("skipCount").getValue(Long.class);

                        revealCount = reveal != null ? reveal.intValue() : 0;
                        eraserCount = eraser != null ? eraser.intValue() : 0;
                        skipCount = skip != null ? skip.intValue() : 0;

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("revealCount", revealCount);
                        editor.putInt("eraserCount", eraserCount);
                        editor.putInt("skipCount", skipCount);
                        editor.apply();

                        updateBadges();
                        Log.d("TAG", "Inventory synced from Firebase: R=" + revealCount + ", E=" + eraserCount + ", S=" + skipCount);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.w("ContentValues", "monitorInventory:onCancelled", error.toException());
                }
            });
        }
    }

    /**
     * Re-reads the local record and refreshes the level and coin texts on every return to the
     * screen; shows the blocking connection dialog while offline and dismisses it once online.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initCoins();
        updateCoinsData();
        if (!isInternetConnected()) {
            showInternetConnectionDialog();
        } else if (internetDialog != null && internetDialog.isShowing()) {
            internetDialog.dismiss();
        }
    }

    /**
     * Marks the current level as shown in basedata and then starts a random level. If no user id
     * is stored, nothing happens and the board stays as it is.
     */
    private void newLevel() {

        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId != null) {
            basedata.getInstance(this).setLevelShown(levelId);
            newLevel(-1);
        } else {
            Log.e("TAG", "User ID is null");
        }
    }

    /**
     * Starts level id, or a random level when id is -1. It clears solved, re-reads coins from the
     * local record, pushes the level id to Firebase and then builds the board;
     * updateLevelInFirebase only logs when the user id is null.
     */
    private void newLevel(int id) {

        solved = false;
        initCoins();
        newLevelData(id);
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        updateLevelInFirebase(userId, levelId);
        createLevel();
    }

    private void createLevel() {
        // When basedata reports no levels left, the reset dialog is shown instead of a board.
        isLast = basedata.getInstance(this).getLeftLevelsCount() == 0;
        if (!isLast) {

            questionn.setText(question);

            // A blank answer can't form a board, so another random level is chosen; newLevel()
            // first marks this one as shown.
            if (theWord == null || theWord.trim().isEmpty()) {
                Log.e("ContentValues", "theWord is null or empty for level: " + levelId);
                newLevel();
                return;
            }

            // word_array must be set before createWord and randomChars, because both read its
            // length.
            word_array = getWord(theWord);
            int word_length = word_array.length;

            createWord(word_length);
            randomChars();

            TextView tv = findViewById(R.id.textView2);
            // textView2 shows the level and textView1 shows the coins; the spaces pad the level
            // number.
            tv.setText(" " + lvl + " ");
            tv = findViewById(R.id.textView1);
            tv.setText(coins);
            showLevelCategory();
        } else {

            // End-of-game dialog: reset_ok only closes the screen, while reset_cancel resets
            // basedata and writes the point_give string resource as the whole local record before
            // closing.
            final Dialog dialog = new Dialog(mContext);
            dialog.setContentView(R.layout.reset_dialog);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
            dialog.setTitle(getString(R.string.reset_msg_1));
            dialog.getWindow().setTitleColor(Color.rgb(140, 12, 13));
            TextView text = dialog.findViewById(R.id.text);
            text.setText(getString(R.string.reset_msg_2));
            dialog.show();
            Button resetok = dialog.findViewById(R.id.reset_ok);
            resetok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play_music(2);
                    finish();
                    dialog.dismiss();
                }
            });
            Button resetcancel = dialog.findViewById(R.id.reset_cancel);
            resetcancel.setBackgroundResource(R.drawable.rest_btn2);
            resetcancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play_music(2);

                    basedata.getInstance(Game.this).resetData();
                    // The point_give string becomes the entire record that initCoins later splits
                    // into fields.
                    writeData(getString(R.string.point_give));
                    initCoins();

                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    /**
     * Binds every view, sound and animation used during play and puts a splash bitmap in each of
     * the four image slots. It runs once, from onCreate, before any level is built.
     */
    private void initViews() {

        img = findViewById(R.id.imageView21);
        sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().toString()).append(File.separator).append(getString(R.string.app_name));

        questionn = findViewById(R.id.questionn);
        btn_first = findViewById(R.id.button5);
        btn_bomb = findViewById(R.id.button4);
        btn_skip = findViewById(R.id.button3);
        badgeReveal = findViewById(R.id.badgeReveal);
        badgeEraser = findViewById(R.id.badgeEraser);
        badgeSkip = findViewById(R.id.badgeSkip);
        click = MediaPlayer.create(this, R.raw.click);
        wrong = MediaPlayer.create(this, R.raw.answer_wrong);
        trueanswer = MediaPlayer.create(this, R.raw.win);
        moneysound = MediaPlayer.create(this, R.raw.money); // إضافة صوت
        levelCompleted = MediaPlayer.create(this, R.raw.level_completed);
        show_letter = MediaPlayer.create(this, R.raw.show_letter);
        clickLetter = MediaPlayer.create(this, R.raw.shortclick);
        typeface = Typeface.createFromAsset(getAssets(), "variablefont.ttf");
        questionn.setTypeface(typeface);

        // Index order char1..char12 is the position numbering used by randomChars and by the hint
        // handlers.
        btnRand = new Button[]{findViewById(R.id.char1), findViewById(R.id.char2),
                findViewById(R.id.char3), findViewById(R.id.char4),
                findViewById(R.id.char5), findViewById(R.id.char6), findViewById(R.id.char7),
                findViewById(R.id.char8), findViewById(R.id.char9),
                findViewById(R.id.char10), findViewById(R.id.char11),
                findViewById(R.id.char12)};

        mContext = this;
        rotation2 = AnimationUtils.loadAnimation(this, R.anim.rotatedawn);
        rotation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);

        FrameLayout layout = findViewById(R.id.frm_question);
        // The panels are found by the tags category_1..category_4 inside frm_question.
        viCategories = new View[4];
        viCategories[0] = layout.findViewWithTag("category_1");
        viCategories[1] = layout.findViewWithTag("category_2");
        viCategories[2] = layout.findViewWithTag("category_3");
        viCategories[3] = layout.findViewWithTag("category_4");

        fourImage = new ImageView[4];
        fourBitmap = new Bitmap[4];
        fourImage[0] = findViewById(R.id.woImage1);
        fourImage[1] = findViewById(R.id.woImage2);
        fourImage[2] = findViewById(R.id.woImage3);
        fourImage[3] = findViewById(R.id.woImage4);

        // Clicks on the four images are taken with no action.
        for (int i = 0; i < fourImage.length; i++) {
            fourImage[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // Each image slot holds the splash bitmap until a four-image level loads its pictures from
        // assets.
        for (int i = 0; i < 4; i++) {
            fourBitmap[i] = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
        }
    }

    /**
     * Refreshes the level text and the coin text from the fields; it does not read the saved
     * record.
     */
    private void updateCoinsData() {

        TextView tv = findViewById(R.id.textView2);
        tv.setText(" " + lvl + " ");
        coins_txt.setText(coins);
    }

    /**
     * Loads lvl, coins and lastLevelId from earn_cla.readData, reading fields in the order
     * writeData(int, int) joins them with "|". For example, fields "5","120","37" give level 5,
     * coins 120 and resume id 37. A record with fewer than two fields leaves lvl and coins as they
     * were. parseInt throws if the coins field isn't numeric.
     */
    private void initCoins() {

        String[] savedData = earn_cla.readData(this);
        if (savedData.length > 1) {
            lvl = savedData[0];
        }
        if (savedData.length > 1) {
            coins = savedData[1];
        }
        if (savedData.length > 2) {
            lastLevelId = savedData[2];
        }
        // Keeps coins at zero or above for the price checks and display.
        if (Integer.parseInt(coins) < 0) {
            coins = "0";
        }
    }

    private void initAds() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rippleanimset);
        animation.setFillAfter(false);
        animation.setRepeatCount(100000);

    }

    /**
     * Wires the three hint buttons. Each one uses a hint only when its count is above 0: it
     * decrements, saves and refreshes the badges first, then applies the hint. At 0 it opens the
     * store instead.
     */
    private void initClickListeners() {

        btn_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play_music(2);
                if (revealCount > 0) {
                    revealCount--;
                    saveInventory();
                    updateBadges();
                    play_music(8);
                    try {
                        if (word_array != null && word_array.length > 0) {
                            // Puts the first answer letter in the first slot and removes that
                            // slot's click listener, so the revealed letter can't be cleared.
                            btnWord[0].setText(word_array[0].toUpperCase());
                            btnWord[0].setOnClickListener(null);
                            // Hides only the first button showing that letter, so an answer with
                            // the letter twice keeps the other copy.
                            for (int i = 0; i < 12; i++) {
                                if (btnRand[i].getText().equals(word_array[0].toUpperCase())) {
                                    btnRand[i].setVisibility(View.INVISIBLE);
                                    break;
                                }
                            }
                            ((View) btn_first.getParent()).setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e("ContentValues", "Error in reveal: " + e.getMessage());
                    }
                } else {
                    showStoreDialog();
                }
            }
        });

        btn_bomb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play_music(2);
                if (eraserCount > 0) {
                    eraserCount--;
                    saveInventory();
                    updateBadges();
                    play_music(8);
                    // Hides three buttons whose letters are not in the answer, then hides the
                    // eraser control until the next board.
                    remove3Chars();
                    ((View) btn_bomb.getParent()).setVisibility(View.INVISIBLE);
                } else {
                    showStoreDialog();
                }
            }
        });

        btn_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play_music(2);
                if (skipCount > 0) {
                    skipCount--;
                    saveInventory();
                    updateBadges();
                    play_music(8);
                    try {
                        // Skipping saves the next level number with the current coins, for example
                        // level 7 becomes 8, and then starts a random level.
                        int newLvl = Integer.parseInt(lvl) + 1;
                        writeData(newLvl, Integer.parseInt(coins));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Clears the resume id so later saves, such as onPause, don't bring the
                    // skipped level back.
                    lastLevelId = "-1";
                    newLevel();
                } else {
                    showStoreDialog();
                }
            }
        });

    }

    /**
     * Fills the level fields from basedata: -1 asks for a random level, and any other value is
     * passed to getLevel. A null answer becomes "", which createLevel treats as blank.
     */
    private void newLevelData(int position) {

        Level level;
        if (position == -1) {
            level = basedata.getInstance(this).randomLevel();
        } else {
            level = basedata.getInstance(this).getLevel(position);
        }
        theWord = level.getAnswer() != null ? level.getAnswer() : "";
        Ribbon = level.getRibbon();
        levelId = level.getLevelId();
        question = level.getQuestion();
        category = level.getCategory();
    }

    /**
     * Shows only the panel for the current category and loads its media: 1 is text only, 2 loads a
     * sound, 3 loads four asset images and 4 loads one drawable. The category must be between 1
     * and 4, or the panel index falls outside the array.
     */
    private void showLevelCategory() {
        for (View sub : viCategories) {
            sub.setVisibility(View.INVISIBLE);
        }
        viCategories[category - 1].setVisibility(View.VISIBLE);

        Log.d("TAG", "showLevelCategory: " + theWord);
        switch (category) {

            case 1:
                break;
            case 2:
                loadCategorySound();
                break;

            case 3:
                loadCategory4Image();
                break;

            case 4:
                loadCategory1Image();
                break;
        }
    }

    /**
     * For sound levels the question is the name of a raw resource; the previous clip's player is
     * released first, and playSound plays the new one.
     */
    private void loadCategorySound() {
        int soundResourceId = mContext.getResources().getIdentifier(question, "raw", mContext.getPackageName());
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, soundResourceId);
    }

    /**
     * For four-image levels the question is a number padded to four digits, for example "7" gives
     * folder words/0007 with files 1.jpg to 4.jpg. A missing file is logged and that slot keeps
     * its previous bitmap. A question that isn't numeric makes parseInt throw.
     */
    private void loadCategory4Image() {
        if (!TextUtils.isEmpty(question)) {
            String path = "words/" + String.format(Locale.ENGLISH, "%04d", Integer.parseInt(question));

            for (int i = 0; i < fourImage.length; i++) {
                try {
                    InputStream ims = getAssets().open(path + "/" + (i + 1) + ".jpg");
                    fourBitmap[i] = BitmapFactory.decodeStream(ims);
                    ims.close();
                    fourImage[i].setImageBitmap(fourBitmap[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    private void loadCategory1Image() {
        // For single-image levels the question is the name of a drawable resource.
        int draw = mContext.getResources().getIdentifier(question, "drawable", mContext.getPackageName());

        img.setImageResource(draw);
    }

    /**
     * Replaces the old slots with word_length empty buttons that share one layout params object,
     * with ids 0..n-1 and a clear-slot listener each. It then shows the hint controls again for
     * the new level.
     */
    private void createWord(int word_length) {
        LinearLayout layout = findViewById(R.id.world_layout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, word_length);
        layout.removeAllViews();
        btnWord = new Button[word_length];
        for (int i = 0; i < word_length; i++) {
            btnWord[i] = new Button(getApplicationContext());
            btnWord[i].setText("");
            btnWord[i].setId(i);
            btnWord[i].setTextColor(Color.WHITE);
            btnWord[i].setTextSize(19);
            btnWord[i].setTypeface(typeface);
            btnWord[i].setLayoutParams(params);
            btnWord[i].setBackgroundResource(R.drawable.premium_word_box);
            layout.addView(btnWord[i]);
            btnWord[i].setOnClickListener(charOnClick(btnWord[i]));
        }

        ((View) btn_bomb.getParent()).setVisibility(View.VISIBLE);
        ((View) btn_first.getParent()).setVisibility(View.VISIBLE);
        btn_skip.setVisibility(View.VISIBLE);
    }

    /**
     * Gives every one of the twelve buttons a random filler letter, then writes the answer letters
     * onto distinct shuffled positions so each answer letter appears on its own button. For
     * example, a 4-letter answer with the shuffled order 7,2,11,0,... puts its letters on buttons
     * 7, 2, 11 and 0. An answer longer than 12 characters would empty the list and make remove(0)
     * throw.
     */
    private void randomChars() {
        for (int i = 0; i < 12; i++) {
            btnRand[i].setTypeface(typeface);
            btnRand[i].setOnClickListener(randCharClick(btnRand[i]));

            Random r = new Random();
            int iChar = r.nextInt(25);
            r.nextInt(alphabet.length());
            String letter = chars[iChar];
            btnRand[i].setText(letter);
            btnRand[i].setVisibility(View.VISIBLE);
        }
        // Positions 0..11, shuffled, so that the answer letters land in random places.
        List<Integer> list = new LinkedList<>();
        for (int i = 0; i < 12; i++) {
            list.add(i);
        }
        Collections.shuffle(list);
        for (int i = 0; i < word_array.length; i++) {
            int position = list.remove(0);
            btnRand[position].setText(word_array[i].toUpperCase());
        }
    }

    /**
     * Listener for an answer slot: every hidden letter button whose text matches the slot's text
     * by this comparison is shown again, and then the slot is emptied.
     */
    private View.OnClickListener charOnClick(final Button btn) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < 12; i++) {
                    v.startAnimation(rotation2);
                    play_music(2);
                    if (btnRand[i].getVisibility() == View.INVISIBLE && btnRand[i].getText() == btn.getText()) {
                        btnRand[i].setVisibility(View.VISIBLE);
                    }
                }
                btn.setText("");
            }
        };
    }

    /**
     * Listener for a letter button: hides it, copies its letter into the first empty slot and then
     * checks the answer.
     */
    private View.OnClickListener randCharClick(final Button btn) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.INVISIBLE);
                for (int i = 0; i < word_array.length; i++) {
                    play_music(2);
                    v.startAnimation(rotation);
                    if (btnWord[i].getText() == "") {
                        btnWord[i].setText(btn.getText());
                        // Setting i to the length ends the loop, so only one slot is filled per
                        // tap.
                        i = word_array.length;
                    }
                }
                createResult();
            }
        };
    }

    /**
     * Plays the clip loaded for a sound level; it does nothing until one has been loaded.
     */
    public void playSound(View view) {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Joins the non-empty slots and judges only once every slot is filled and a user id is stored.
     * The result is compared to theWord ignoring case; for example, slots C,A,T against "cat"
     * count as correct and open the success dialog.
     */
    private void createResult() {
        resultWord = "";
        for (int i = 0; i < word_array.length; i++) {
            if (btnWord[i].getText() != "") {
                resultWord += btnWord[i].getText();
            }
        }
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId != null && resultWord.length() == word_array.length) {
            if (resultWord.equalsIgnoreCase(theWord)) {
                play_music(7);
                showMyDialog(1, null);
                play_music(6);

                // Each correct answer adds one to the session count and writes it, and the
                // PASS_LEVELS counter is bumped after the write succeeds.
                completedLevels++;
                updateCompletedLevelsInFirebase(userId, completedLevels);
            } else {
                play_music(5);
                showMyDialog(2, null);
                play_music(6);
            }
        }
    }

    /**
     * Writes the count to "completedLevels"; only after a successful write is the PASS_LEVELS
     * weekly counter incremented.
     */
    private void updateCompletedLevelsInFirebase(String userId, int completedLevels) {
        if (databaseReference == null) {
            Log.e("TAG", "DatabaseReference is null");
            return;
        }
        databaseReference.child(userId).child("completedLevels").setValue(completedLevels)
                .addOnSuccessListener(aVoid -> {
                    Log.d("TAG", "Completed levels updated successfully: " + completedLevels);
                    incrementWeeklyCounter("PASS_LEVELS");
                })
                .addOnFailureListener(e -> Log.w("TAG", "Error updating completed levels", e));
    }


    /**
     * Adds points to both "points" and "pointsThisWeek" by reading each value once and writing the
     * sum; a missing value counts as 0. For example, 10 stored plus 3 gives 13.
     */
    private void updatePointsInFirebase(String userId, int points) {
        if (databaseReference == null) {
            Log.e("TAG", "DatabaseReference is null");
            return;
        }

        databaseReference.child(userId).child("points").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Integer currentPoints = dataSnapshot.getValue(Integer.class);
                int newPoints = (currentPoints != null ? currentPoints : 0) + points;

                databaseReference.child(userId).child("points").setValue(newPoints)
                        .addOnSuccessListener(aVoid -> {
                            Log.d("TAG", "Points updated successfully: " + newPoints);
                        })
                        .addOnFailureListener(e -> Log.w("TAG", "Error updating points", e));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w("TAG", "loadPost:onCancelled", databaseError.toException());
            }
        });

        databaseReference.child(userId).child("pointsThisWeek")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Integer current = snapshot.getValue(Integer.class);
                        int updated = (current != null ? current : 0) + points;

                        databaseReference.child(userId).child("pointsThisWeek").setValue(updated)
                                .addOnSuccessListener(aVoid ->
                                        Log.d("TAG", "Weekly points updated successfully: " + updated))
                                .addOnFailureListener(e ->
                                        Log.w("TAG", "Error updating weekly points", e));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.w("TAG", "loadPost:onCancelled", databaseError.toException());
                    }
                });
    }


    /**
     * Writes the current level id under the user; with no user id it only logs.
     */
    private void updateLevelInFirebase(String userId, String levelId) {
        if (userId != null && databaseReference != null) {
            databaseReference.child(userId).child("levelId").setValue(levelId)
                    .addOnSuccessListener(aVoid -> {
                        Log.d("TAG", "Level updated successfully: " + levelId);
                    })
                    .addOnFailureListener(e -> {
                        Log.w("TAG", "Error updating level", e);
                    });
        } else {
            Log.e("TAG", "UserId or DatabaseReference is null");
        }
    }

    /**
     * Splits the trimmed answer into one-character strings, for example " CAT " gives C, A, T. A
     * null or blank answer gives an empty array.
     */
    private String[] getWord(String theWord) {
        if (theWord == null || theWord.trim().isEmpty()) {
            return new String[0];
        }

        String temp = theWord.trim();
        char[] characters = temp.toCharArray();
        String[] letters = new String[characters.length];
        for (int i = 0; i < letters.length; i++) {
            letters[i] = String.valueOf(characters[i]);
        }
        return letters;
    }

    /**
     * Result dialog. Mode 1 (correct) adds 3 coins and a level, marks the level as shown and
     * clears the resume id. Mode 2 (wrong) takes 1 coin, floored at 0, and keeps the level as the
     * resume id. Any other mode only shows the image at url and closes on tap. For modes 1 and 2,
     * the button starts a random level after a correct answer or rebuilds the same level after a
     * wrong one.
     */
    private void showMyDialog(final int completed, String url) {
        final Dialog dialog = new Dialog(this, R.style.dialogStyle);
        dialog.setContentView(R.layout.dialog);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.dialog_bg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        SmartImageView imageView = dialog.findViewById(R.id.imageDialog);
        Button btn = dialog.findViewById(R.id.dialogBtn);
        TextView points = dialog.findViewById(R.id.points);

        if (completed == 1) {
            imageView.setImageResource(R.drawable.corect);
            btn.setBackgroundResource(R.drawable.next);
            points.setText("+3");
            // The success dialog can't be dismissed without its button, so the next level is
            // always started through it.
            dialog.setCancelable(false);
            solved = true;
            basedata.getInstance(this).setLevelShown(levelId);
            lastLevelId = "-1";
            lvl = String.valueOf(Integer.parseInt(lvl) + 1);
            // The coins field itself is not changed here; newLevel(int) re-reads it from the saved
            // record through initCoins.
            writeData(Integer.parseInt(lvl), Integer.parseInt(coins) + 3);
        } else if (completed == 2) {
            imageView.setImageResource(R.drawable.gresit);
            btn.setBackgroundResource(R.drawable.try_againn);
            points.setText("-1");

            lastLevelId = !TextUtils.isEmpty(levelId) ? levelId : "-1";

            // Coins of 1 or less are saved as 0, so 1 becomes 0 and 5 becomes 4.
            if (Integer.parseInt(coins) <= 1) {
                writeData(Integer.parseInt(lvl), 0);
            } else {
                writeData(Integer.parseInt(lvl), Integer.parseInt(coins) - 1);
            }
        } else {

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            points.setVisibility(View.GONE);
            btn.setVisibility(View.GONE);
            ImageView iconDialog = dialog.findViewById(R.id.dialogIcon);
            iconDialog.setVisibility(View.GONE);
            imageView.setImageUrl(url);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (completed == 1) {
                    newLevel();
                    initAds();
                } else {
                    // After a wrong answer the same level id is rebuilt from scratch, clearing all
                    // slots.
                    newLevel(Integer.parseInt(levelId));
                    initAds();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Saves the record as "level|coins|lastLevelId", for example "6|23|-1", stores the resume id
     * under KEY_LEVEL_ID and, with a user id, mirrors points, the weekly total and the level id to
     * Firebase.
     */
    private void writeData(int level, int coins) {
        lastLevelId = TextUtils.isEmpty(lastLevelId) ? "-1" : lastLevelId;
        writeData(String.valueOf(level) + "|" + coins + "|" + lastLevelId);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_LEVEL_ID, lastLevelId);
        editor.apply();
        String userId = sharedPreferences.getString(KEY_USER_ID, null);

        if (userId != null) {
            databaseReference.child(userId).child("points").setValue(coins);
            // The weekly total changes only by the gap between the coins argument and the coins
            // field: with the field at "20" and an argument of 23 it rises by 3. buyItem and the
            // reward handler update the field first, which gives a gap of 0.
            databaseReference.child(userId).child("pointsThisWeek").setValue(ServerValue.increment(coins - Integer.parseInt(this.coins)));
            databaseReference.child(userId).child("levelId").setValue(levelId);
        }
    }

    /**
     * Hands the whole record string to earn_cla for local storage.
     */
    private void writeData(String data) {
        earn_cla.writeData(this, data);
    }

    /**
     * Saves progress whenever the screen is left. An unsolved level keeps its id so it resumes
     * next time, while a solved one stores "-1".
     */
    @Override
    protected void onPause() {
        super.onPause();
        lastLevelId = solved || TextUtils.isEmpty(levelId) ? "-1" : levelId;
        writeData(Integer.parseInt(lvl), Integer.parseInt(coins));
    }

    /**
     * Detaches only the listeners that were attached and releases every media player this class
     * created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannedRef != null) bannedRef.removeEventListener(bannedListener);
        if (pointsRef != null) pointsRef.removeEventListener(pointsListener);
        if (inventoryRef != null) inventoryRef.removeEventListener(inventoryListener);
        if (mediaPlayer != null) mediaPlayer.release();
        for (MediaPlayer player : new MediaPlayer[]{click, clickLetter, wrong, levelCompleted, show_letter, trueanswer, moneysound}) {
            player.release();
        }
    }

    /**
     * Hides three letter buttons whose text is not part of the answer, chosen in a shuffled order.
     * If fewer than three such buttons exist, the position list runs out, remove(0) throws, and
     * the error is logged before the loop stops.
     */
    public void remove3Chars() {
        final Button[] btnRand = new Button[]{findViewById(R.id.char1), findViewById(R.id.char2), findViewById(R.id.char3),
                findViewById(R.id.char4), findViewById(R.id.char5), findViewById(R.id.char6), findViewById(R.id.char7), findViewById(R.id.char8),
                findViewById(R.id.char9), findViewById(R.id.char10), findViewById(R.id.char11), findViewById(R.id.char12)};

        List<Integer> positions = new LinkedList<>();
        for (int i = 0; i < 12; i++) {
            positions.add(i);
        }
        Collections.shuffle(positions);

        int count = 0;
        while (count != 3) {
            try {
                int i = positions.remove(0);

                // Compares in upper case, the same way the answer letters were written onto the
                // buttons.
                if (!Arrays.asList(word_array).contains(btnRand[i].getText().toString().toUpperCase())) {
                    btnRand[i].setVisibility(View.INVISIBLE);
                    count++;
                }
            } catch (Exception e) {
                Log.e("TAG_Log", "remove3Chars: ", e);
                break;
            }
        }
    }

    /**
     * Plays a preloaded clip by code: 2 click, 3 letter click, 4 level completed, 5 wrong, 6
     * money, 7 win, 8 hint. Nothing plays when the sound is muted.
     */
    public void play_music(int sound) {

        if (isMuted) {
            return;
        }

        if (sound == 1) {
            soundmenu.start();
        }

        if (sound == 2) {
            click.start();
        }

        if (sound == 3) {
            clickLetter.start();
        }

        if (sound == 4) {
            levelCompleted.start();
        }
        if (sound == 5) {
            wrong.start();
        }
        if (sound == 6) {
            moneysound.start();
        }
        if (sound == 7) {
            trueanswer.start();
        }
        if (sound == 8) {
            show_letter.start();
        }
    }

    /**
     * Kept as a field so a second show is skipped and onResume can dismiss it.
     */
    private AlertDialog internetDialog;

    /**
     * Blocking offline dialog: it can't be cancelled, and its OK button closes it only once a
     * connection is present.
     */
    private void showInternetConnectionDialog() {
        if (internetDialog != null && internetDialog.isShowing()) return;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_internet_connection, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        internetDialog = builder.create();

        Button okButton = dialogView.findViewById(R.id.button_ok);

        okButton.setOnClickListener(v -> {
            if (isInternetConnected()) {
                internetDialog.dismiss();
            }
        });

        internetDialog.setCancelable(false);
        internetDialog.show();
    }

    /**
     * Reports true only when an active network exists and is connected; a missing service counts
     * as offline.
     */
    private boolean isInternetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    /**
     * Loads the hint counts saved by earlier syncs or purchases, defaulting to 0, and shows them
     * on the badges.
     */
    private void initInventory() {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        }
        revealCount = sharedPreferences.getInt("revealCount", 0);
        eraserCount = sharedPreferences.getInt("eraserCount", 0);
        skipCount = sharedPreferences.getInt("skipCount", 0);
        updateBadges();
    }

    /**
     * Saves the counts to preferences and, with a user id, to the three inventory children. It
     * also bumps USE_HINT, so every caller does, buyItem included.
     */
    private void saveInventory() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("revealCount", revealCount);
        editor.putInt("eraserCount", eraserCount);
        editor.putInt("skipCount", skipCount);
        editor.apply();

        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId != null && databaseReference != null) {
            databaseReference.child(userId).child("inventory").child("revealCount").setValue(revealCount);
            databaseReference.child(userId).child("inventory").child("eraserCount").setValue(eraserCount);
            databaseReference.child(userId).child("inventory").child("skipCount").setValue(skipCount);
            incrementWeeklyCounter("USE_HINT");
        }
    }

    /**
     * Each badge is checked for null so this can run before the views are bound.
     */
    private void updateBadges() {
        if (badgeReveal != null) badgeReveal.setText(String.valueOf(revealCount));
        if (badgeEraser != null) badgeEraser.setText(String.valueOf(eraserCount));
        if (badgeSkip != null) badgeSkip.setText(String.valueOf(skipCount));
    }

    /**
     * Store dialog at 95% of the screen width. Each quantity is kept in a one-element array so the
     * lambdas can change it; quantities go no lower than 1 and have no upper limit. Unit prices
     * are 50 for reveal, 25 for eraser and 50 for skip, so 3 erasers show 75. Watching an ad
     * closes the store and shows the rewarded ad.
     */
    private void showStoreDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_store);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            int dialogWindowWidth = (int) (displayWidth * 0.95);

            dialog.getWindow().setLayout(
                    dialogWindowWidth,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
        dialog.setCancelable(true);

        TextView storeCoinsTxt = dialog.findViewById(R.id.storeCoinsTxt);
        storeCoinsTxt.setText(coins);

        Button btnBuyReveal = dialog.findViewById(R.id.btnBuyReveal);
        Button btnBuyEraser = dialog.findViewById(R.id.btnBuyEraser);
        Button btnBuySkip = dialog.findViewById(R.id.btnBuySkip);

        View btnWatchAdStore = dialog.findViewById(R.id.btnWatchAdStore);
        Button btnClose = dialog.findViewById(R.id.btnCloseStore);

        final int[] rQty = {1}, eQty = {1}, sQty = {1};
        TextView qtyRevealTxt = dialog.findViewById(R.id.qtyRevealTxt);
        TextView qtyEraserTxt = dialog.findViewById(R.id.qtyEraserTxt);
        TextView qtySkipTxt = dialog.findViewById(R.id.qtySkipTxt);

        // Refreshes the three quantity texts and button prices after each change, and once at the
        // start.
        Runnable updateUI = () -> {
            qtyRevealTxt.setText(String.valueOf(rQty[0]));
            qtyEraserTxt.setText(String.valueOf(eQty[0]));
            qtySkipTxt.setText(String.valueOf(sQty[0]));
            btnBuyReveal.setText("شراء (" + (rQty[0] * 50) + ")");
            btnBuyEraser.setText("شراء (" + (eQty[0] * 25) + ")");
            btnBuySkip.setText("شراء (" + (sQty[0] * 50) + ")");
        };
        updateUI.run();

        dialog.findViewById(R.id.btnMinusReveal).setOnClickListener(v -> {
            if (rQty[0] > 1) {
                rQty[0]--;
                updateUI.run();
            }
        });
        dialog.findViewById(R.id.btnPlusReveal).setOnClickListener(v -> {
            rQty[0]++;
            updateUI.run();
        });

        dialog.findViewById(R.id.btnMinusEraser).setOnClickListener(v -> {
            if (eQty[0] > 1) {
                eQty[0]--;
                updateUI.run();
            }
        });
        dialog.findViewById(R.id.btnPlusEraser).setOnClickListener(v -> {
            eQty[0]++;
            updateUI.run();
        });

        dialog.findViewById(R.id.btnMinusSkip).setOnClickListener(v -> {
            if (sQty[0] > 1) {
                sQty[0]--;
                updateUI.run();
            }
        });
        dialog.findViewById(R.id.btnPlusSkip).setOnClickListener(v -> {
            sQty[0]++;
            updateUI.run();
        });

        btnBuyReveal.setOnClickListener(v -> buyItem(1, 50, rQty[0], dialog, storeCoinsTxt));
        btnBuyEraser.setOnClickListener(v -> buyItem(2, 25, eQty[0], dialog, storeCoinsTxt));
        btnBuySkip.setOnClickListener(v -> buyItem(3, 50, sQty[0], dialog, storeCoinsTxt));


        btnWatchAdStore.setOnClickListener(v -> {
            dialog.dismiss();
            showRewardedAd();
        });

        btnClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Type 1 adds reveal hints, 2 erasers and 3 skips. The total cost is charged only when the
     * coins cover it: 120 coins buying 2 reveals pays 100 and leaves 20. When the coins are short,
     * only a toast is shown and nothing changes. The store stays open after a purchase.
     */
    private void buyItem(int type, int cost, int quantity, Dialog dialog, TextView storeCoinsTxt) {
        int totalCost = cost * quantity;
        int currentCoins = Integer.parseInt(coins);

        if (currentCoins >= totalCost) {
            currentCoins -= totalCost;
            coins = String.valueOf(currentCoins);

            storeCoinsTxt.setText(coins);
            writeData(Integer.parseInt(lvl), Integer.parseInt(coins));
            updateCoinsData();

            if (type == 1) revealCount += quantity;
            else if (type == 2) eraserCount += quantity;
            else if (type == 3) skipCount += quantity;

            saveInventory();
            updateBadges();
            Toast.makeText(Game.this, "تم الشراء بنجاح", Toast.LENGTH_SHORT).show();
            incrementWeeklyCounter("BUY_HINT");

        } else {
            Toast.makeText(Game.this, "لا يوجد لديك نقاط كافية", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps at most one rewarded ad ready; this is called in onCreate and again after each
     * dismissal, failure or attempt to show without an ad.
     */
    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getString(R.string.intertestial_videos), adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("ContentValues", loadAdError.toString());
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        Log.d("ContentValues", "Ad was loaded.");
                    }
                });
    }

    /**
     * Shows the loaded rewarded ad and adds 50 coins when the reward is earned; with no ad loaded
     * it shows a toast and starts a load.
     */
    private void showRewardedAd() {
        if (mRewardedAd != null) {
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("ContentValues", "Rewarded Ad dismissed.");
                    mRewardedAd = null;
                    loadRewardedAd(); // تحميل الإعلان التالي
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    Log.d("ContentValues", "Rewarded Ad failed to show: " + adError.getMessage());
                    mRewardedAd = null;
                    loadRewardedAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("ContentValues", "Rewarded Ad showed.");
                }
            });

            mRewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Each reward adds a fixed 50 coins, whatever amount the RewardItem carries.
                    int rewardAmount = 50;
                    int currentCoins = Integer.parseInt(coins);
                    currentCoins += rewardAmount;
                    coins = String.valueOf(currentCoins);

                    writeData(Integer.parseInt(lvl), Integer.parseInt(coins));
                    updateCoinsData();

                    Toast.makeText(Game.this, getString(R.string.reward_added, rewardAmount), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(Game.this, getString(R.string.ad_not_ready), Toast.LENGTH_SHORT).show();
            loadRewardedAd();
        }
    }

    /**
     * For each active task id of this type in firstActivi.activeTasksByType, reads the user's
     * weekly counter once, adds 1 on the server and shows a toast with the local count plus one
     * against the task target. For example, count 4 with target 5 gives 5, which shows the
     * completed message. A type with no active tasks, or no user id, does nothing.
     */
    private void incrementWeeklyCounter(String taskType) {
        String userId = sharedPreferences.getString(KEY_USER_ID, null);
        if (userId != null && databaseReference != null) {
            if (firstActivi.activeTasksByType.containsKey(taskType)) {
                for (String taskId : firstActivi.activeTasksByType.get(taskType)) {
                    databaseReference.child(userId).child("weekly_counters").child(taskId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    Long count = snapshot.getValue(Long.class);
                                    long newCount = (count != null ? count : 0) + 1;
                                    // The server-side increment keeps concurrent bumps from
                                    // overwriting each other; newCount is used only for the toast.
                                    databaseReference.child(userId).child("weekly_counters").child(taskId).setValue(ServerValue.increment(1));
                                    if (firstActivi.taskDetailsCache.containsKey(taskId)) {
                                        firstActivi.TaskDetails details = firstActivi.taskDetailsCache.get(taskId);
                                        if (newCount >= details.targetValue) {
                                            Toast.makeText(Game.this, "أتممت المهمة: " + details.title, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(Game.this, "تقدم المهمة (" + details.title + "): " + newCount + "/" + details.targetValue, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {
                                }
                            });
                }
            }
        }
    }
}
