/*
 * Robolectric tests of the launch screen against the shared stub: first registration and the
 * welcome dialog, a failed registration with the retry button, opening the app from a promotion
 * notification, and the re-engagement alarm that is scheduled on every launch. Because the stub is
 * shared across tests, any state a test puts into it, such as a blocked device, is removed again
 * in a finally block.
 */
package com.synerio.recargadobleacuba.activities;

import static com.synerio.recargadobleacuba.Backend.await;
import static com.synerio.recargadobleacuba.Backend.click;
import static com.synerio.recargadobleacuba.Backend.dialogAfter;
import static com.synerio.recargadobleacuba.Backend.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.synerio.recargadobleacuba.Backend;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.utils.ClientUtils;
import com.synerio.recargadobleacuba.utils.Constants;

import backendstub.BackendStub;

import java.io.Closeable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitializerActivityTest {

    private BackendStub mBackend;

    @Before
    public void setUp() {
        // Called before any activity starts so the app reads rdc.server pointing at this stub.
        mBackend = Backend.stub();
    }

    @Test
    public void registersSavesTokenAndOpensPromotionsAfterServerMessage() {
        InitializerActivity activity = Robolectric.setupActivity(InitializerActivity.class);
        AlertDialog welcome = dialogAfter(null);
        assertEquals("¡Bienvenido a Recarga DOBLE a Cuba!", message(welcome));
        BackendStub.Client client = Backend.client();
        assertNotNull(client);
        // The client exists as soon as the token is saved, but its regId arrives separately, so it
        // is awaited on its own.
        await(() -> client.regId != null);

        click(welcome.getButton(AlertDialog.BUTTON_NEUTRAL));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Promociones2Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedRegistrationShowsErrorAndRetrySendsAgain() throws Exception {
        // The device id read here is the one the stub is later told to block, so the retry is
        // refused.
        ClientUtils.init(RuntimeEnvironment.getApplication());
        String device = ClientUtils.clientInfo().get("device_id");
        InitializerActivity activity;
        AlertDialog dialog;
        // The backend is down only for the first launch, which therefore shows an "Error: "
        // dialog; it is running again before the retry.
        try (Closeable down = Backend.down()) {
            activity = Robolectric.setupActivity(InitializerActivity.class);
            dialog = dialogAfter(null);
            assertTrue(message(dialog).startsWith("Error: "));
        }
        View retry = activity.findViewById(R.id.initializer_try_again_button);
        assertEquals(View.VISIBLE, retry.getVisibility());

        mBackend.blockedDevices.add(device);
        try {
            // While this thread holds the stub's monitor the reply cannot arrive, so the button is
            // seen hidden before the refusal makes it visible again.
            synchronized (mBackend) { // the backend answers once the retry has been checked
                click(retry);
                assertEquals(View.INVISIBLE, retry.getVisibility());
            }
            // The reply is processed only after the lock is released, and its dialog must be newer
            // than the error dialog.
            dialog = dialogAfter(dialog);
            assertEquals("Este dispositivo no puede usar el servicio", message(dialog));
            assertEquals(View.VISIBLE, retry.getVisibility());
        } finally {
            // The shared stub must not keep the block, or later registrations of this device would
            // fail.
            mBackend.blockedDevices.remove(device);
        }
        // A refused registration saves no token.
        assertNull(activity.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE).getString(Constants.kTOKEN_KEY, null));

        // The third attempt is no longer blocked, so it succeeds and shows the welcome dialog,
        // whose button leads on.
        click(retry);
        click(dialogAfter(dialog).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(Promociones2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds what a notification tap delivers; only the message extra varies, so a second open can
     * be told apart by its toast.
     */
    private static Intent notificationOpen(String message) {
        return new Intent(RuntimeEnvironment.getApplication(), InitializerActivity.class)
                .putExtra("notification", "1").putExtra("title", "Promo").putExtra("msg", "Hoy doble")
                .putExtra("promo_id", "2").putExtra("message", message);
    }

    private static String toastMessage() {
        // The toast uses a custom view, so its text is read from the R.id.message TextView inside
        // it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void notificationOpenIsReportedKeepsPromoAndShowsToast() {
        // Registers first so the notification open can be reported for a known client.
        Backend.registered();
        BackendStub.Client client = Backend.client();
        ActivityController<InitializerActivity> controller = Robolectric.buildActivity(InitializerActivity.class, notificationOpen("¡Recarga doble hoy!")).setup();
        await(() -> !client.notificationOpens.isEmpty());
        assertEquals("2", client.notificationOpens.get(0).get("promo_id"));
        assertEquals("Promo", client.notificationOpens.get(0).get("title"));
        // The promotion id is stored in preferences whose file name is the clientInfo "app" value,
        // not in the kPREFERENCES file.
        assertEquals("2", controller.get().getSharedPreferences(ClientUtils.clientInfo().get("app"), Context.MODE_PRIVATE).getString("promo_id", null));
        assertEquals("¡Recarga doble hoy!", toastMessage());

        // Delivered to the running activity, so the toast changing shows new intents are handled
        // too, not only the first.
        controller.newIntent(notificationOpen("Otra promo"));
        assertEquals("Otra promo", toastMessage());
    }

    @Test
    public void launchSchedulesReengagementNotificationThatOpensLaunchScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Taken before launch, so the expected trigger time is 21 days later, 1 814 400 000 ms,
        // with one minute allowed each way.
        long now = System.currentTimeMillis();
        Robolectric.setupActivity(InitializerActivity.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(now + 21L * 24 * 3600 * 1000, alarm.getTriggerAtMs(), 60000);

        // Fires the alarm's PendingIntent directly; the idle call then runs what it delivers,
        // which posts the notification.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Recarga DOBLE a Cuba", notification.extras.getString(Notification.EXTRA_TITLE));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InitializerActivity.class.getName(), tap.getComponent().getClassName());
        // Any non-empty notification extra is enough for the launch screen to treat the tap as
        // coming from a notification.
        assertTrue(tap.getStringExtra("notification").length() > 0);
        Robolectric.buildActivity(InitializerActivity.class, tap).setup();
        // Opening from this tap shows a greeting toast.
        assertTrue(toastMessage().startsWith("Asere, ¡qué bolá!"));
    }
}
