/*
 * Serializable order whose setters gather the name, mobile, cupon and amount, and whose postData
 * turns them into string form fields.
 */
package com.synerio.recargadobleacuba.model;

import android.app.Application;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The top-up being ordered. Its session id is made when the order is created and goes with the
 * order's requests as the timestamp header and the session cookie.
 */
public class Order implements Serializable {

    private String name;
    private String mobile;
    private String cupon;
    private Integer top_up_value;
    /**
     * Set once when the object is built and final, so every request of one order sends the same
     * value. A copy restored through serialization keeps the stored value.
     */
    private final String session = Long.toString(System.currentTimeMillis());

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCupon(String cupon) {
        this.cupon = cupon;
    }

    public void setTop_up_value(Integer top_up_value) {
        this.top_up_value = top_up_value;
    }

    public String getSession() {
        return session;
    }

    /** The form fields of client_recharge_new.php. */
    public Map<String, String> postData(Application application) {
        Map<String, String> data = new HashMap<>();
        data.put("name", name);
        data.put("mobile", mobile);
        data.put("cupon", cupon);
        // Written as text, so a null amount becomes the four letters null, while a null name,
        // mobile or cupon is stored as a null map value.
        data.put("top_up_value", "" + top_up_value);
        return data;
    }

    @Override
    public String toString() {
        return "Order{" + name + ", " + mobile + ", " + cupon + ", " + top_up_value + ", " + session + "}";
    }
}
