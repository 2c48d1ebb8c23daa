// Stand-in for the Facebook SDK's Sharer (sign-in and sharing service not had here).
package com.facebook.share;

public interface Sharer {

    /**
     * Carries no post id, unlike the SDK's Sharer.Result, which offers getPostId().
     */
    class Result {
    }
}
