/*
 * Read-only value object whose fields are boxed and have no setters, so they are filled only by
 * reflection. Any of them may be null and needs a check before unboxing.
 */
package com.synerio.recargadobleacuba.model;

/** A payment method of client_prices.php; type 1 adds its fee, a fraction of the price. */
public class PaymentMethod {

    private Integer id;
    private Integer type;
    private Float fee;
    private String description;

    public Integer getId() {
        return id;
    }

    public Integer getType() {
        return type;
    }

    public Float getFee() {
        return fee;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "PaymentMethod{" + id + ", " + type + ", " + fee + ", " + description + "}";
    }
}
