/*
 * Static view helpers for fading views in and out.
 */
package com.synerio.recargadobleacuba.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** Shows the view at once and fades it in over the given milliseconds. */
    public static void fadeIn(View view, long millis) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(millis);
        // Made visible before the animation starts, so the view is drawn from the first frame of
        // the fade.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /** Fades the view out over the given milliseconds and leaves it INVISIBLE. */
    public static void fadeOut(View view, long millis) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(millis);
        view.startAnimation(animation);
        // Set right after the animation starts; the running animation keeps the view drawn until
        // the fade ends. INVISIBLE, unlike GONE, keeps the view's layout space.
        view.setVisibility(View.INVISIBLE);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
