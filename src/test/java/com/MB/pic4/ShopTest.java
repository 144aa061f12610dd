/*
 * Tests the shop screen with two in-app offers and one points offer seeded under shop_offers, for
 * a user who starts with 150 points. IAP offers and POINTS offers are shown in separate lists, and
 * the stats fields follow store changes live. A points offer deducts its cost and adds its rewards
 * only while the balance covers the cost. An in-app offer grants nothing on a click, only when a
 * purchase is delivered through the billing client's test hook.
 */
package com.MB.pic4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.Map;

public class ShopTest extends AppTest {

    private ShopActivity shop;

    /**
     * Seeds two IAP offers and one POINTS offer, then starts the shop for a user with 150 points.
     */
    private void open() {
        signIn("sara", 150);
        put("shop_offers", Map.of(
                "gold", Map.of("type", "IAP", "sku", "remove_ads", "title", "بلا إعلانات", "priceDisplay", "$1", "points", 500),
                "coins", Map.of("type", "IAP", "sku", "coins_1000", "title", "عملات", "priceDisplay", "$2", "points", 1000),
                "pack", Map.of("type", "POINTS", "title", "حزمة", "costPoints", 100, "points", 20,
                        "reveals", 2, "erasers", 1, "skips", 3)));
        shop = start(ShopActivity.class);
    }

    /**
     * This needs the view holder to be laid out, since findViewHolderForAdapterPosition returns
     * null for a position with no bound holder.
     */
    private TextView row(int list, int position, int id) {
        return ((RecyclerView) shop.findViewById(list)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) shop.findViewById(id)).getText().toString();
    }

    /**
     * Builds a purchase whose JSON names the sku with purchaseState 1 and acknowledged false,
     * hands it to the test hook, and drains the looper so the grant is applied.
     */
    private static void deliver(String sku) throws Exception {
        BillingClient.deliverPurchaseForTest(new Purchase("{\"productIds\":[\"" + sku
                + "\"],\"purchaseToken\":\"t1\",\"purchaseState\":1,\"acknowledged\":false}", "sig"));
        idle();
    }

    @Test
    public void splitsOffersAndShowsTheUsersStatsLive() {
        open();
        // The two IAP offers go into one list and the single POINTS offer into the other.
        assertEquals(2, ((RecyclerView) shop.findViewById(R.id.rv_iap_offers)).getAdapter().getItemCount());
        // The coins offer comes first, so position 1 is the remove_ads offer.
        assertEquals("عملات", row(R.id.rv_iap_offers, 0, R.id.offerTitle).getText().toString());
        assertEquals("$2", row(R.id.rv_iap_offers, 0, R.id.btnBuyOffer).getText().toString());
        assertEquals(1, ((RecyclerView) shop.findViewById(R.id.rv_hint_shop)).getAdapter().getItemCount());
        assertEquals("100 نقطة", row(R.id.rv_hint_shop, 0, R.id.btnBuyOffer).getText().toString());
        assertEquals("150", text(R.id.shop_points_count));

        // Changing points and inventory in the store updates all four counters without restarting
        // the screen.
        put("users/u1/points", 70);
        put("users/u1/inventory", Map.of("revealCount", 4, "eraserCount", 5, "skipCount", 6));
        assertEquals("70|4|5|6", String.join("|", text(R.id.shop_points_count), text(R.id.shop_reveals_count),
                text(R.id.shop_erasers_count), text(R.id.shop_skips_count)));
    }

    @Test
    public void aPointsOfferTakesItsCostAndGrantsItsRewardsWhileThePointsLast() {
        open();
        put("users/u1/inventory/revealCount", 1);
        row(R.id.rv_hint_shop, 0, R.id.btnBuyOffer).performClick();
        idle();
        // The points go 150 − 100 + 20 = 70. Reveals go 1 + 2 = 3, erasers 0 + 1 = 1, and skips 0
        // + 3 = 3.
        assertEquals(70L, read("users/u1/points"));
        assertEquals(Map.of("revealCount", 3L, "eraserCount", 1L, "skipCount", 3L), read("users/u1/inventory"));
        assertEquals("تم الشراء بنجاح!", getTextOfLatestToast());
        assertEquals("3", text(R.id.shop_reveals_count));

        // With 70 points the 100-point offer is refused, and points and inventory stay the same.
        row(R.id.rv_hint_shop, 0, R.id.btnBuyOffer).performClick();
        idle();
        assertEquals("ليس لديك نقاط كافية!", getTextOfLatestToast());
        assertEquals(70L, read("users/u1/points"));
        assertEquals(Map.of("revealCount", 3L, "eraserCount", 1L, "skipCount", 3L), read("users/u1/inventory"));
    }

    @Test
    public void iapGrantsOnlyADeliveredPurchase() throws Exception {
        open();
        // Clicking the remove_ads offer alone changes neither the points nor the ads flag.
        row(R.id.rv_iap_offers, 1, R.id.btnBuyOffer).performClick();
        idle();
        assertEquals(150L, read("users/u1/points"));
        assertNull(read("users/u1/ads_disabled"));

        deliver("remove_ads");
        // Delivery adds 500 (150 → 650) and sets ads_disabled.
        assertEquals(650L, read("users/u1/points"));
        assertEquals(true, read("users/u1/ads_disabled"));
        deliver("coins_1000");
        // The coins purchase adds 1000, so 650 becomes 1650.
        assertEquals(1650L, read("users/u1/points"));
    }
}
