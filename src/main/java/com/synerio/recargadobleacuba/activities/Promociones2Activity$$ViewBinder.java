/*
 * Binds Promociones2Activity's views. It looks up the required back button in the source and sends
 * its debounced clicks to target.onButtonBackPressed. unbind does nothing because no view fields
 * are kept on the target.
 */
package com.synerio.recargadobleacuba.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargadobleacuba.R;

public class Promociones2Activity$$ViewBinder<T extends Promociones2Activity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.button_back, "method 'onButtonBackPressed'");
        ((View) view).setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clicked) {
                target.onButtonBackPressed(clicked);
            }
        });
    }

    @Override public void unbind(T target) {
    }
}
