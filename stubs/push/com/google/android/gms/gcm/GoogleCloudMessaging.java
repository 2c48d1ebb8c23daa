// Stand-in for the push service's client (no push service is reachable here): register() hands out
// a registration id made on this device, and no message ever arrives through it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object on every call in this stub, where the real client hands out one shared
        // instance.
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        return "stub-" + senderIds[0] + "-" + UUID.randomUUID();
    }
}
