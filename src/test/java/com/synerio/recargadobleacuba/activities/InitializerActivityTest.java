package com.synerio.recargadobleacuba.activities;

import static com.synerio.recargadobleacuba.Backend.await;
import static com.synerio.recargadobleacuba.Backend.click;
import static com.synerio.recargadobleacuba.Backend.dialogAfter;
import static com.synerio.recargadobleacuba.Backend.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.synerio.recargadobleacuba.Backend;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.utils.Constants;

import backendstub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class InitializerActivityTest {

    private BackendStub mBackend;

    @Before
    public void setUp() {
        mBackend = Backend.stub();
    }

    @Test
    public void registersSavesTokenAndOpensPromotionsAfterServerMessage() {
        InitializerActivity activity = Robolectric.setupActivity(InitializerActivity.class);
        AlertDialog welcome = dialogAfter(null);
        assertEquals("¡Bienvenido a Recarga DOBLE a Cuba!", message(welcome));
        String token = activity.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE).getString(Constants.kTOKEN_KEY, null);
        assertTrue(mBackend.clients.containsKey(token));
        await(() -> mBackend.clients.get(token).regId != null);

        click(welcome.getButton(AlertDialog.BUTTON_NEUTRAL));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Promociones2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
