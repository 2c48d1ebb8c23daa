/*
 * Gson deserializer that turns the server's date strings into Date values and fails with
 * JsonParseException when the text does not match.
 */
package com.synerio.recargadobleacuba.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads the server's dates: "yyyy-MM-dd HH:mm:ss" in the server's zone, Europe/Madrid. */
public class GsonServerDateAdapter implements JsonDeserializer<Date> {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String ZONE = "Europe/Madrid";

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // parsing independent of the device language.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(ZONE));
        try {
            // parse(String) stops at the end of the pattern, so trailing text is ignored.
            return format.parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
