/*
 * Runs the in-game shop screen, which shows the user's live balances and two lists of offers read
 * from the Firebase Realtime Database. Offers are sold either for real money through Google Play
 * Billing or for points deducted from the user's record. Offers under shop_offers are split by
 * type into an IAP list and a points list, and each list has its own ShopAdapter whose click
 * callback routes to the matching purchase handler. Billing results arrive in the client's
 * purchases listener and go through acknowledge or consume. They are then matched back to an offer
 * by SKU before grantRewards adds the rewards under the user node.
 */
package com.MB.pic4;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.MB.pic4.models.ShopOfferModel;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ShopActivity extends AppCompatActivity {

    private BillingClient billingClient;
    private TextView txtPoints, txtReveals, txtErasers, txtSkips;
    private RecyclerView rvIap, rvPoints;
    private ShopAdapter iapAdapter, pointsAdapter;
    private String userId;

    /**
     * Both lists are owned here and handed to the adapters by reference, so loadOffers clears and
     * refills them in place rather than replacing them; a new list object would leave the adapters
     * showing the old one.
     */
    private List<ShopOfferModel> iapOffers = new ArrayList<>();
    private List<ShopOfferModel> pointsOffers = new ArrayList<>();
    private DatabaseReference userRef;
    /**
     * Kept so onDestroy can detach the same listener objects that were registered.
     */
    private ValueEventListener offersListener, statsListener;

    private static final String TAG = "ShopActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        // The user id comes from the same preferences file and key that WeeklyTasksActivity reads;
        // userRef must be set before listenToUserStats, handlePointsPurchase and grantRewards,
        // which all read or write under it.
        SharedPreferences sp = getSharedPreferences("User Prefs", MODE_PRIVATE);
        userId = sp.getString("User Id", null);
        userRef = FirebaseDatabase.getInstance().getReference("users").child(userId);

        // Order matters: initUi creates the adapters that the offers listener notifies and the
        // TextViews the stats listener writes to, so it must run before loadOffers and
        // listenToUserStats.
        initUi();
        initBilling();
        loadOffers();
        listenToUserStats();
    }

    private void initUi() {
        txtPoints = findViewById(R.id.shop_points_count);
        txtReveals = findViewById(R.id.shop_reveals_count);
        txtErasers = findViewById(R.id.shop_erasers_count);
        txtSkips = findViewById(R.id.shop_skips_count);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        rvIap = findViewById(R.id.rv_iap_offers);
        rvPoints = findViewById(R.id.rv_hint_shop);

        rvIap.setLayoutManager(new LinearLayoutManager(this));
        rvPoints.setLayoutManager(new LinearLayoutManager(this));

        // Each adapter gets a different click callback, so which purchase path runs depends only
        // on the list loadOffers placed the offer in.
        iapAdapter = new ShopAdapter(iapOffers, this::handleIapPurchase);
        pointsAdapter = new ShopAdapter(pointsOffers, this::handlePointsPurchase);

        rvIap.setAdapter(iapAdapter);
        rvPoints.setAdapter(pointsAdapter);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void initBilling() {
        // Purchases finished in the billing flow come back through this listener; a result with
        // any code other than OK, or with a null list, is dropped without handling.
        billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                })
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .build();

        // The setup and disconnect outcomes are only written to the log.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing Setup success");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing Service disconnected");
            }
        });
    }

    private void loadOffers() {

        // The listener fires once with the current data and again on every change under
        // shop_offers, each time rebuilding both lists from scratch.
        offersListener = FirebaseDatabase.getInstance().getReference("shop_offers")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot s) {
                        iapOffers.clear();
                        pointsOffers.clear();

                        // count includes only children that deserialize to a non-null
                        // ShopOfferModel, so it can be lower than the number of children under
                        // shop_offers.
                        int count = 0;
                        for (DataSnapshot offerSnapshot : s.getChildren()) {
                            ShopOfferModel offer = offerSnapshot.getValue(ShopOfferModel.class);
                            if (offer != null) {
                                count++;
                                offer.setId(offerSnapshot.getKey()); // تعيين الـ ID من Key

                                // Any type other than exactly "IAP", including null, puts the
                                // offer in the points list; for example a type of "iap" in lower
                                // case would be sold for points.
                                if ("IAP".equals(offer.getType())) {
                                    iapOffers.add(offer);
                                } else {
                                    pointsOffers.add(offer);
                                }
                            }
                        }

                        Log.d(TAG, "Total offers loaded: " + count);
                        Log.d(TAG, "IAP offers: " + iapOffers.size());
                        Log.d(TAG, "Points offers: " + pointsOffers.size());

                        // Full refresh of both adapters, because the lists were cleared and
                        // rebuilt rather than edited item by item.
                        iapAdapter.notifyDataSetChanged();
                        pointsAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e("ShopActivity", "Failed to load offers: " + error.getMessage());
                    }
                });
    }
    private void listenToUserStats() {
        statsListener = userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot s) {
                // Missing values show as 0; for example a user node with points 40 and no
                // inventory child shows 40, 0, 0 and 0.
                Long pts = s.child("points").getValue(Long.class);
                txtPoints.setText(String.valueOf(pts != null ? pts : 0));

                DataSnapshot inv = s.child("inventory");
                Long r = inv.child("revealCount").getValue(Long.class);
                Long e = inv.child("eraserCount").getValue(Long.class);
                Long sk = inv.child("skipCount").getValue(Long.class);

                txtReveals.setText(String.valueOf(r != null ? r : 0));
                txtErasers.setText(String.valueOf(e != null ? e : 0));
                txtSkips.setText(String.valueOf(sk != null ? sk : 0));
            }
            // Read errors are ignored, leaving the last shown counts in place.
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are detached so the database stops calling into this activity's views
        // after it is destroyed.
        FirebaseDatabase.getInstance().getReference("shop_offers").removeEventListener(offersListener);
        userRef.removeEventListener(statsListener);
    }

    // ==================== منطق الشراء ====================

    private void handleIapPurchase(ShopOfferModel offer) {
        // An offer without a SKU cannot be looked up in Play Billing, so a tap on it does nothing.
        if (offer.getSku() == null) return;

        // The SKU is queried as a one-time INAPP product, and only the first returned details
        // object is used to launch the flow.
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(List.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(offer.getSku())
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();

        billingClient.queryProductDetailsAsync(queryParams, (result, productDetailsList) -> {
            List<ProductDetails> list = productDetailsList.getProductDetailsList();
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(list.get(0)).build()))
                        .build();
                // The flow's outcome is not returned here; it arrives later in the purchases
                // listener set in initBilling.
                billingClient.launchBillingFlow(this, flowParams);
            }
        });
    }

    private void handlePointsPurchase(ShopOfferModel offer) {
        // فحص الرصيد والخصم ثم المنح
        userRef.get().addOnSuccessListener(s -> {
            Long pts = s.child("points").getValue(Long.class);
            // A user with no points value is treated as unable to pay, and gets the same toast as
            // one with too few points.
            if (pts != null && pts >= offer.getCostPoints()) {
                userRef.child("points").setValue(pts - offer.getCostPoints()).addOnSuccessListener(aVoid -> {
                    grantRewards(offer, false);
                });
            } else {
                Toast.makeText(this, "ليس لديك نقاط كافية!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases are handled; a pending or other state falls through with
        // nothing done.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Ad-removal products are acknowledged, everything else is consumed
            for (String sku : purchase.getProducts()) {
                // The match is a case-insensitive substring test on the product id, so an id such
                // as "Premium_No_Ads" counts as ad removal.
                if (sku.toLowerCase().contains("remove_ads") || sku.toLowerCase().contains("no_ads")) {
                    // An ad-removal purchase that is already acknowledged still reaches the return
                    // below without a grant, so its rewards are given only on the acknowledgement
                    // made here.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(params, res -> {
                            if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The grant, which ends in a Toast, is posted to the UI thread so
                                // it runs there whatever thread the billing callback uses.
                                runOnUiThread(() -> grantRewardForPurchase(purchase));
                            }
                        });
                    }
                    // Returning here skips the consume step for the whole purchase, even if it
                    // also lists other products.
                    return;
                }
            }
            // Consuming lets the same product be bought again; the reward is granted only once
            // consumption reports OK.
            ConsumeParams cParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(cParams, (res, s) -> {
                if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    runOnUiThread(() -> grantRewardForPurchase(purchase));
                }
            });
        }
    }

    private void grantRewardForPurchase(Purchase purchase) {
        // Re-reads shop_offers once instead of using the in-memory lists, and grants the first
        // offer whose SKU is among the purchase's products; later matches are skipped by the
        // break.
        FirebaseDatabase.getInstance().getReference("shop_offers").get().addOnSuccessListener(snapshot -> {
            for (DataSnapshot os : snapshot.getChildren()) {
                ShopOfferModel offer = os.getValue(ShopOfferModel.class);
                if (offer != null && purchase.getProducts().contains(offer.getSku())) {
                    // removeAds is true for every matched in-app purchase, consumed or
                    // acknowledged, so any such purchase also sets ads_disabled.
                    grantRewards(offer, true);
                    break;
                }
            }
        });
    }

    private void grantRewards(ShopOfferModel offer, boolean removeAds) {
        // Reads the user node once and writes each changed counter with its own setValue, adding
        // to the value just read, with a missing value counted as 0. For example, points 50 and an
        // offer worth 100 writes 150.
        userRef.get().addOnSuccessListener(s -> {
            Long pts = s.child("points").getValue(Long.class);
            if (pts == null) pts = 0L;
            // A reward of 0 or less leaves that field untouched instead of writing the same value
            // back.
            if (offer.getPoints() > 0) userRef.child("points").setValue(pts + offer.getPoints());

            DataSnapshot inv = s.child("inventory");
            Long r = inv.child("revealCount").getValue(Long.class);
            Long e = inv.child("eraserCount").getValue(Long.class);
            Long sk = inv.child("skipCount").getValue(Long.class);

            if (offer.getReveals() > 0) userRef.child("inventory").child("revealCount").setValue((r == null ? 0 : r) + offer.getReveals());
            if (offer.getErasers() > 0) userRef.child("inventory").child("eraserCount").setValue((e == null ? 0 : e) + offer.getErasers());
            if (offer.getSkips() > 0) userRef.child("inventory").child("skipCount").setValue((sk == null ? 0 : sk) + offer.getSkips());

            if (removeAds) {
                userRef.child("ads_disabled").setValue(true);
                Toast.makeText(this, "تم تفعيل العرض وإزالة الإعلانات!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "تم الشراء بنجاح!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
