/*
 * Read-only record of one past top-up; its boxed fields stay null when a value is absent.
 */
package com.synerio.recargadobleacuba.model;

import java.util.Date;

/** A past top-up of client_misrecargas.php; result is 1 paid, 0 refused, null while pending. */
public class Recarga {

    /**
     * A Date, so the server's date text must be read in the format GsonServerDateAdapter handles.
     */
    private Date creation_date;
    private Number retail_price;
    private String number;
    private String name;
    private String cupon;
    /**
     * Compare with equals, or unbox only after a null check, since a pending top-up has no result.
     */
    private Integer result;
    private Integer promotion;
    private Number promotion_extra;
    private String promotion_extra_other;
    private Number value;
    private String currency;

    public Date getCreation_date() {
        return creation_date;
    }

    public Number getRetail_price() {
        return retail_price;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCupon() {
        return cupon;
    }

    public Integer getResult() {
        return result;
    }

    public Integer getPromotion() {
        return promotion;
    }

    public Number getPromotion_extra() {
        return promotion_extra;
    }

    public String getPromotion_extra_other() {
        return promotion_extra_other;
    }

    public Number getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        // Leaves out the value and currency amounts and the promotion fields.
        return "Recarga{" + creation_date + ", " + number + ", " + name + ", " + retail_price + ", " + result + "}";
    }
}
