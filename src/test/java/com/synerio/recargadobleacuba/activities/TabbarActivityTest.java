/*
 * Robolectric test of the tab bar shared by the TabbarActivity screens. Each tap must finish the
 * current screen and start the tapped one with its tab selected. While a screen's loading overlay
 * is up, back must do nothing. The test keeps the overlay up by holding the stub backend's
 * monitor, which its synchronized request handler also needs.
 */
package com.synerio.recargadobleacuba.activities;

import static com.synerio.recargadobleacuba.Backend.await;
import static com.synerio.recargadobleacuba.Backend.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.synerio.recargadobleacuba.Backend;
import com.synerio.recargadobleacuba.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TabbarActivityTest {

    /**
     * Robolectric records started activities instead of launching them. So the next screen is
     * built by hand from the recorded intent, checked for its selected tab, and returned so the
     * next tap starts from it.
     */
    private static TabbarActivity tapTab(TabbarActivity from, int tab, Class<? extends TabbarActivity> expected) {
        click(from.findViewById(tab));
        assertTrue(from.isFinishing());
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        TabbarActivity to = (TabbarActivity) Robolectric.buildActivity(expected, next).setup().get();
        assertTrue(to.findViewById(tab).isSelected());
        return to;
    }

    @Test
    public void tabsMoveBetweenScreensAndOverlayBlocksBack() {
        backendstub.BackendStub backend = Backend.registered();
        TabbarActivity promociones = Robolectric.setupActivity(Promociones2Activity.class);
        assertTrue(promociones.findViewById(R.id.tab_promociones).isSelected());
        TabbarActivity nueva = tapTab(promociones, R.id.tab_nueva_recarga, NuevaRecargaActivity.class);
        TabbarActivity mis;
        // BackendStub.handle is synchronized on the stub, so while this block holds the same
        // monitor the request cannot be answered and "Cargando..." stays on screen.
        synchronized (backend) { // the backend answers once the overlay has been checked
            mis = tapTab(nueva, R.id.tab_mis_recargas, MisRecargasActivity.class);
            assertEquals(View.VISIBLE, mis.getStatusView().getVisibility());
            assertEquals("Cargando...", ((TextView) mis.findViewById(R.id.status_label)).getText().toString());
            // Clears earlier dialogs so the null check sees only one the back press could have
            // opened.
            ShadowAlertDialog.reset();
            mis.onBackPressed();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(mis.isFinishing());
        }
        final TabbarActivity misRecargas = mis;
        // Leaving the block lets the request finish, and the overlay must hide before the next tab
        // is tapped.
        await(() -> misRecargas.getStatusView().getVisibility() != View.VISIBLE);

        tapTab(mis, R.id.tab_promociones, Promociones2Activity.class);
    }
}
