/*
 * An offer has a price, either a billing sku or costPoints, and a bundle of points, reveals,
 * erasers and skips to grant. It also carries the display texts title, description, priceDisplay
 * and tag. Only id has a setter; every other field is read through getters.
 */
package com.MB.pic4.models;

// An entry of `shop_offers`: type "IAP" is bought through billing by sku, any other type with points.
public class ShopOfferModel {

    private String id;
    private String type;
    private String sku;
    /**
     * The price in points for an offer whose type is not "IAP".
     */
    private int costPoints;
    private int points;
    /**
     * The number of reveal hints the offer grants; erasers and skips work the same way.
     */
    private int reveals;
    private int erasers;
    private int skips;
    private String title;
    private String description;
    private String priceDisplay;
    private String tag;

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    public int getCostPoints() {
        return costPoints;
    }

    public int getPoints() {
        return points;
    }

    public int getReveals() {
        return reveals;
    }

    public int getErasers() {
        return erasers;
    }

    public int getSkips() {
        return skips;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPriceDisplay() {
        return priceDisplay;
    }

    public String getTag() {
        return tag;
    }
}
