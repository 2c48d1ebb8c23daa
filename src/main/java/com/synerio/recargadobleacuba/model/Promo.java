/*
 * Serializable so a promotion can travel in PromoDetailFragment's arguments. It has no toString of
 * its own, so list cells replace the default text with getTitle.
 */
package com.synerio.recargadobleacuba.model;

import java.io.Serializable;

/** A promotion of client_promos.php. */
public class Promo implements Serializable {

    private String id;
    private String title;
    private String text;
    private String image;
    private String link;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
