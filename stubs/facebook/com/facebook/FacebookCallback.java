// Stand-in for the Facebook SDK's FacebookCallback (sign-in and sharing service not had here).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
