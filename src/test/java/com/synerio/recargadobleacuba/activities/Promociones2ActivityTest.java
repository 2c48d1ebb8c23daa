/*
 * Robolectric tests of the promotions screen. open() starts the activity and waits for the status
 * view to hide. Tapping a row, or a stored promo_id, replaces the fragment tagged "content" with a
 * detail view, and the back button or system back puts the list back. The helpers look up the
 * fragment, list and title again on every call because navigation replaces those views.
 */
package com.synerio.recargadobleacuba.activities;

import static com.synerio.recargadobleacuba.Backend.await;
import static com.synerio.recargadobleacuba.Backend.click;
import static com.synerio.recargadobleacuba.Backend.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synerio.recargadobleacuba.Backend;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.fragments.PromoDetailFragment;
import com.synerio.recargadobleacuba.fragments.PromosFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Promociones2ActivityTest {

    /**
     * Set by open(), which every test calls before touching the activity.
     */
    private Promociones2Activity mActivity;

    @Before
    public void setUp() {
        Backend.registered();
    }

    private void open() {
        mActivity = Robolectric.setupActivity(Promociones2Activity.class);
        // Rows are counted only after the status view stops being visible, so every test starts
        // from a finished load.
        await(() -> mActivity.getStatusView().getVisibility() != View.VISIBLE);
    }

    private Fragment content() {
        return mActivity.getSupportFragmentManager().findFragmentByTag("content");
    }

    private ListView list() {
        // Can be null right after navigating back, which is why the wait after going back checks
        // it before reading the adapter.
        return mActivity.findViewById(R.id.promos_list);
    }

    private String detailTitle() {
        // The detail fragment and its view may not exist yet right after a click or launch, so
        // this waits for both before reading promo_detail_title.
        await(() -> content() instanceof PromoDetailFragment && content().getView() != null);
        return ((TextView) mActivity.findViewById(R.id.promo_detail_title)).getText().toString();
    }

    @Test
    public void listLoadsAndTapOpensDetail() {
        open();
        // Two rows, matching the two promotions the BackendStub constructor adds; the back button
        // is hidden while the list shows.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.button_back).getVisibility());
        // Position 1 is the second promotion, titled "Bono Nauta".
        list().performItemClick(null, 1, 1);
        assertEquals("Bono Nauta", detailTitle());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.button_back).getVisibility());
    }

    @Test
    public void keptPromoIdOpensThatPromotionOnce() {
        // commit() writes synchronously, so the id is stored before the activity starts and reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.synerio.recargadobleacuba", Context.MODE_PRIVATE).edit().putString("promo_id", "2").commit();
        open();
        assertEquals("Bono Nauta", detailTitle());
        // The key is removed once used, so a later launch shows the list instead of reopening this
        // promotion.
        assertFalse(mActivity.getSharedPreferences("com.synerio.recargadobleacuba", Context.MODE_PRIVATE).contains("promo_id"));
    }

    @Test
    public void detailSharesAndGoesBackToTheList() {
        open();
        list().performItemClick(null, 0, 0);
        assertEquals("Recarga DOBLE", detailTitle());
        click(mActivity.findViewById(R.id.promo_detail_share));
        // The recorded intent is a chooser, and the intent actually sent sits inside it under
        // EXTRA_INTENT, carrying the link of promotion 1.
        Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.topup-shop.example/promo/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // Returning RESULT_OK to the chooser request is what makes the activity show the thank-you
        // dialog.
        shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("Muchas gracias por compartir la promoción.", message(ShadowAlertDialog.getLatestAlertDialog()));

        click(mActivity.findViewById(R.id.button_back));
        // Going back rebuilds the list, so this waits for the fragment swap, the list view and its
        // two rows before tapping again.
        await(() -> content() instanceof PromosFragment && list() != null && list().getAdapter().getCount() == 2);
        list().performItemClick(null, 0, 0);
        detailTitle();
        // System back from the detail must also return to the list, not leave the activity.
        mActivity.onBackPressed();
        await(() -> content() instanceof PromosFragment);
    }

    @Test
    public void backOnTheListAsksBeforeLeaving() {
        open();
        Backend.assertBackAsksBeforeLeaving(mActivity);
    }
}
