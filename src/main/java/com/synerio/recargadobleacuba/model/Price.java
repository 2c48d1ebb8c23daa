/*
 * Read-only value object for one top-up amount; every field is boxed or a String, so an absent
 * value stays null.
 */
package com.synerio.recargadobleacuba.model;

/** One amount of client_prices.php, as the server names its fields. */
public class Price {

    private String id;
    /**
     * A Number, so the price may arrive as a whole or a decimal value; read it with intValue or
     * floatValue as needed.
     */
    private Number retail_price;
    private Integer top_up_value;
    private String top_up_currency;
    private Integer promotion;
    private Integer promotion_extra;
    private Integer promotion_extra_other;
    private String promo_extra_other;

    public String getId() {
        return id;
    }

    public Number getRetail_price() {
        return retail_price;
    }

    public Integer getTop_up_value() {
        return top_up_value;
    }

    public String getTop_up_currency() {
        return top_up_currency;
    }

    public Integer getPromotion() {
        return promotion;
    }

    public Integer getPromotion_extra() {
        return promotion_extra;
    }

    public Integer getPromotion_extra_other() {
        return promotion_extra_other;
    }

    public String getPromo_extra_other() {
        return promo_extra_other;
    }

    @Override
    public String toString() {
        // Value and currency are joined with no space, so 20 and X print as 20X, and the promotion
        // fields are left out.
        return "Price{" + id + ", " + retail_price + ", " + top_up_value + top_up_currency + "}";
    }
}
