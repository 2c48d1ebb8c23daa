/*
 * Static, non-instantiable holder in which everything is final, and the two server paths are fixed
 * when the class loads.
 */
package com.synerio.recargadobleacuba.utils;

/**
 * Names shared by the screens: reply keys of client_init.php, preferences, headers and the server
 * addresses. The server comes from the system property rdc.server (a run or test points it at the
 * backend stub); without it the app talks to its own server.
 */
public final class Constants {

    public static final String LOG_TAG = "RecargaDobleACuba";

    // client_init.php reply keys
    public static final String kNAME = "name";
    public static final String kMOBILE = "mobile";
    public static final String kLIKE_REQUIRED = "like_required";
    public static final String kSALDO = "sms";
    public static final String kBALANCE = "balance_country";
    /**
     * Same text as kTOKEN_KEY, but this is the reply key and that one is the preference key.
     */
    public static final String kTOKEN = "token";

    // Preferences file and the key the token is kept under
    public static final String kPREFERENCES = "RecargaDobleACubaPrefs";
    public static final String kTOKEN_KEY = "token";

    // Request headers and the session cookie
    public static final String kHEADER_TIMESTAMP = "X-Rdc-Timestamp";
    public static final String kHEADER_TOKEN = "X-Rdc-Token";
    public static final String kRDC_CK = "rdc_session";

    // Server root and its app/ folder
    public static final String kRDC_S2 = withSlash(System.getProperty("rdc.server", "https://www.topup-shop.example/"));
    public static final String kRDC_S = kRDC_S2 + "app/";

    private Constants() {
    }

    private static String withSlash(String url) {
        // A value that already ends in a slash is kept as it is, so no double slash appears.
        return url.endsWith("/") ? url : url + "/";
    }
}
