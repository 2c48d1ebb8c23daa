/*
 * Base activity of the tab screens. A subclass sets its layout and then calls setupActivity, so
 * each tab switches screens by starting the chosen one and finishing the current one. Each screen
 * owns one request queue, made on first use, and on stop it cancels the requests tagged with its
 * own class name. A screen shows the status overlay through prepareToSend before a request and
 * hides it through receivedOk in that request's callbacks.
 */
package com.synerio.recargadobleacuba.activities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.model.Order;
import com.synerio.recargadobleacuba.utils.Constants;

import java.util.Map;

/**
 * Base of the three tab screens: the tab bar, the screen's request queue and the loading overlay
 * that shows while a request runs.
 */
public class TabbarActivity extends FragmentActivity {

    /**
     * Made on first use by getRequestQueue and stays null if the screen never sends anything,
     * which is why onStop checks it.
     */
    private RequestQueue mRequestQueue;

    /** Wires the included tab bar: the current screen's tab is selected, the others open theirs. */
    protected void setupActivity() {
        // findViewById only finds the tabs once the content view is set, and the layout must hold
        // all three tab ids, or setupTab fails on a null view.
        setupTab(R.id.tab_promociones, Promociones2Activity.class);
        setupTab(R.id.tab_nueva_recarga, NuevaRecargaActivity.class);
        setupTab(R.id.tab_mis_recargas, MisRecargasActivity.class);
    }

    private void setupTab(int tabId, final Class<? extends TabbarActivity> screen) {
        // Worked out once per screen. On MisRecargasActivity only the third tab is selected, and
        // tapping it does nothing, so a screen never restarts itself.
        final boolean current = screen == getClass();
        View tab = findViewById(tabId);
        tab.setSelected(current);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!current) {
                    openTab(screen);
                }
            }
        });
    }

    private void openTab(Class<? extends TabbarActivity> screen) {
        startActivity(new Intent(this, screen));
        finish();
        // Must follow startActivity and finish to replace the platform transition; R.anim.no_anim
        // is used for both the entering and the leaving screen.
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mRequestQueue != null) {
            // Only requests tagged with this class's name are dropped, and Volley delivers no
            // callback for a cancelled request. PromosFragment tags its request with
            // Promociones2Activity's name, so stopping that screen also drops the promotions load.
            mRequestQueue.cancelAll(getClass().getName());
        }
    }

    /** Shows the loading overlay with the message. */
    public void prepareToSend(String message) {
        ((TextView) findViewById(R.id.status_label)).setText(message);
        getStatusView().setVisibility(View.VISIBLE);
    }

    /** Hides the loading overlay. */
    public void receivedOk() {
        getStatusView().setVisibility(View.GONE);
    }

    protected View getStatusView() {
        return findViewById(R.id.status_view);
    }

    /** The screens decide on back themselves; the base never finishes them. */
    @Override
    public void onBackPressed() {
        Log.d(Constants.LOG_TAG, getClass().getSimpleName() + ".onBackPressed");
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    protected void scrollTop(ScrollView scrollView) {
        scrollView.scrollTo(0, 0);
    }

    /** A fresh new top-up, as its tab opens it. */
    protected void nuevaRecarga() {
        // Goes through openTab with no current-screen check, so even on NuevaRecargaActivity it
        // finishes this instance and starts a new one.
        openTab(NuevaRecargaActivity.class);
    }

    /** No analytics service is named: the event is logged with its data. */
    protected void analytics_event(String name, Map<String, Object> properties, Map<String, String> orderData, Order order) {
        Log.i(Constants.LOG_TAG, "Event " + name + " " + properties + " " + orderData + " " + order);
    }

    /** No analytics service is named: the charge is logged with its data. */
    protected void analytics_charge(Integer id, Integer topUpValue, Float amount, String currency, String mobile, Map<String, String> orderData) {
        Log.i(Constants.LOG_TAG, "Charge " + id + " " + topUpValue + " " + amount + " " + currency + " " + mobile + " " + orderData);
    }
}
