// Stand-in for the Facebook SDK's FacebookException (sign-in and sharing service not had here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
