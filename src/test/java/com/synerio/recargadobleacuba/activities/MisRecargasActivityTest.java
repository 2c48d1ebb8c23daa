/*
 * Robolectric tests of the top-up history screen. Orders are written straight into the shared
 * stub's order map for the client registered in setUp, then the screen is opened and its rows are
 * read through the list adapter. The tests cover row content, the all/successful/not-successful
 * filter, pull-to-refresh, the swipe menu that starts a new top-up filled from a row, leaving with
 * back, and the empty, server-error and network-error cases.
 */
package com.synerio.recargadobleacuba.activities;

import static com.synerio.recargadobleacuba.Backend.await;
import static com.synerio.recargadobleacuba.Backend.click;
import static com.synerio.recargadobleacuba.Backend.dialogAfter;
import static com.synerio.recargadobleacuba.Backend.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.synerio.recargadobleacuba.Backend;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.utils.Constants;

import backendstub.BackendStub;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MisRecargasActivityTest {

    private BackendStub mBackend;
    private BackendStub.Client mClient;
    private MisRecargasActivity mActivity;
    private SwipeMenuListView mList;

    @Before
    public void setUp() {
        // Robolectric gives each test fresh preferences, so this launch registers a new client,
        // and orders added below belong to a client no earlier test used.
        mBackend = Backend.registered();
        mClient = Backend.client();
    }

    /**
     * Adds an order for price list entry price. Its id is the map size plus one, e.g. "3" when two
     * orders exist, and the mobile ends in the price index, e.g. 2 gives +5351234562. result 1
     * counts as successful, while 0 and null do not. The price map is copied so that setting
     * promotion fields leaves the stub's shared price list unchanged.
     */
    private BackendStub.Order add(int price, Integer result, String cupon, int promotion, int extra) {
        BackendStub.Order order = new BackendStub.Order();
        order.id = "" + (mBackend.orders.size() + 1);
        order.client = mClient;
        order.name = "Ana";
        order.mobile = "+535123456" + price;
        order.cupon = cupon;
        order.result = result;
        order.price = new LinkedHashMap<>(mBackend.prices.get(price));
        order.price.put("promotion", promotion);
        order.price.put("promotion_extra", extra);
        mBackend.orders.put(order.id, order);
        return order;
    }

    private void open() {
        mActivity = Robolectric.setupActivity(MisRecargasActivity.class);
        mList = mActivity.findViewById(R.id.table_view);
        // The status view hides once the history has loaded, successfully or not.
        await(() -> mActivity.getStatusView().getVisibility() != View.VISIBLE);
    }

    private String cell(int position, int id) {
        // A null convertView makes the adapter build a fresh row for each position.
        View row = mList.getAdapter().getView(position, null, mList);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int count() {
        return mList.getAdapter().getCount();
    }

    @Test
    public void historyRowsShowEachTopUp() {
        BackendStub.Order a = add(0, 1, "DOBLE5", 1, 0);
        add(2, 0, null, 0, 5);
        add(1, null, null, 0, 0);
        open();
        // Rows come newest first, so row 0 is the last order added and row 2 the first.
        assertEquals(3, count());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.table_view_empty).getVisibility());

        // Price index 1 is 20€ and gives 20 CUC; its null result is shown with the blue circle.
        assertEquals("20€", cell(0, R.id.recarga_price));
        assertEquals("20", cell(0, R.id.recarga_value));
        assertEquals("CUC", cell(0, R.id.recarga_currency));
        View row = mList.getAdapter().getView(0, null, mList);
        assertEquals(View.GONE, row.findViewById(R.id.recarga_promocion).getVisibility());
        assertEquals(R.drawable.circle_blue, shadowOf(row.findViewById(R.id.recarga_result_bg).getBackground()).getCreatedFromResId());

        // Price index 2 is 30,5€ with a comma decimal; promotion_extra 5 adds to its 30, giving 35
        // and "+5 CUC extra".
        assertEquals("30,5€", cell(1, R.id.recarga_price));
        assertEquals("+5", cell(1, R.id.recarga_promocion));
        assertEquals("35", cell(1, R.id.recarga_value));
        assertEquals("+5 CUC extra", cell(1, R.id.recarga_cupon));

        row = mList.getAdapter().getView(2, null, mList);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(a.created), cell(2, R.id.recarga_date));
        assertEquals("+5351234560", cell(2, R.id.recarga_number));
        assertEquals("Ana", cell(2, R.id.recarga_name));
        assertEquals("Cupón DOBLE5", cell(2, R.id.recarga_cupon));
        // With promotion set, the 10€ entry shows "2x1" and a doubled value of 20; result 1 is
        // shown in green.
        assertEquals("2x1", cell(2, R.id.recarga_promocion));
        assertEquals("20", cell(2, R.id.recarga_value));
        assertEquals(R.drawable.circle_green, shadowOf(row.findViewById(R.id.recarga_result_bg).getBackground()).getCreatedFromResId());
        // The last row hides its first separator and shows the second.
        assertEquals(View.GONE, row.findViewById(R.id.separator).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.separator2).getVisibility());
    }

    @Test
    public void filterShowsAllSuccessfulOrNotSuccessful() {
        add(0, 1, null, 0, 0);
        add(1, 0, null, 0, 0);
        add(2, null, null, 0, 0);
        open();
        // tipo_1 keeps only the result-1 order (10€), tipo_2 the result-0 and null ones, and
        // tipo_0 all three.
        click(mActivity.findViewById(R.id.tipo_1));
        assertEquals(1, count());
        assertEquals("10€", cell(0, R.id.recarga_price));
        click(mActivity.findViewById(R.id.tipo_2));
        assertEquals(2, count());
        click(mActivity.findViewById(R.id.tipo_0));
        assertEquals(3, count());
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        open();
        // The list loaded empty; the order added next may appear only after a refresh.
        assertEquals(0, count());
        add(0, 1, null, 0, 0);
        View pull = mActivity.findViewById(R.id.pull2refresh);
        long down = SystemClock.uptimeMillis();
        // A drag from y 50 to 1200 in 60 px steps over 1.3 s of event time, long enough to trigger
        // the refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 1200; y += 60) {
            pull.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(down, down + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        // Robolectric draws no frames, so the spinner's view is told that its animation ended.
        java.lang.reflect.Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        ended.invoke(((ViewGroup) pull).getChildAt(1));
        await(() -> count() == 1);
    }

    @Test
    public void swipeOffersRechargeAgainFilledFromTheRow() {
        add(2, 1, "DOBLE5", 0, 0);
        open();
        // A leftward swipe from x 300 to 100 at the middle of the first row opens its menu.
        View row = mList.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, y, 0));
        mList.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
        mList.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 100, y, 0));
        // The menu is the row's second child and its only button the menu's first child.
        TextView action = (TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, ((View) action.getParent()).getVisibility());
        assertEquals("Volver a recargar", action.getText().toString());
        click(action);

        // The menu action closes the history and starts a new top-up carrying the row's data.
        assertTrue(mActivity.isFinishing());
        Intent again = shadowOf(mActivity).getNextStartedActivity();
        NuevaRecargaActivity nueva = Robolectric.buildActivity(NuevaRecargaActivity.class, again).setup().get();
        await(() -> nueva.getStatusView().getVisibility() != View.VISIBLE);
        assertEquals("+5351234562", ((TextView) nueva.findViewById(R.id.nueva_recarga_celular)).getText().toString());
        assertEquals("DOBLE5", ((TextView) nueva.findViewById(R.id.nueva_recarga_cupon)).getText().toString());
        // Spinner position 2 matches the order's price index 2.
        assertEquals(2, ((Spinner) nueva.findViewById(R.id.nueva_recarga_cantidad)).getSelectedItemPosition());
    }

    @Test
    public void backAsksBeforeLeaving() {
        open();
        Backend.assertBackAsksBeforeLeaving(mActivity);
    }

    @Test
    public void emptyHistoryServerErrorAndNetworkError() throws Exception {
        open();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.table_view_empty).getVisibility());

        // A token the stub never issued makes the reload fail with the server's own message.
        mActivity.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE).edit().putString(Constants.kTOKEN_KEY, "unknown").commit();
        open();
        assertEquals("Cliente no registrado", message(ShadowAlertDialog.getLatestAlertDialog()));

        // With the backend unreachable the network error shows a generic dialog, which must be
        // newer than the previous one.
        try (Closeable down = Backend.down()) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            open();
            assertEquals("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.", message(dialogAfter(before)));
        }
    }
}
