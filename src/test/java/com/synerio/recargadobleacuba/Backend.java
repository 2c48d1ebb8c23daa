/*
 * Keeps one backend stub per JVM for all tests and publishes its URL in the rdc.server system
 * property, which the app reads. Every helper goes through stub(), which starts the stub lazily,
 * so whichever helper runs first also sets the property. down() and its returned Closeable bracket
 * a stretch of time with the backend unreachable. await() is the heart of the other helpers: it
 * alternates advancing the Robolectric main looper with real sleeps, so replies from network
 * threads and time-based UI work can both land before a check passes.
 */
package com.synerio.recargadobleacuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import backendstub.BackendStub;
import com.synerio.recargadobleacuba.activities.InitializerActivity;
import com.synerio.recargadobleacuba.utils.Constants;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The backend stub the tests share (started before Constants reads rdc.server), and waiting. */
public final class Backend {

    /**
     * The single shared stub, null until the first stub() call and never reset, so clients and
     * orders recorded by earlier tests stay in it.
     */
    private static BackendStub sStub;

    private Backend() {
    }

    /**
     * Synchronized so that two first calls cannot start two stubs or set the property twice.
     */
    public static synchronized BackendStub stub() {
        if (sStub == null) {
            try {
                // Port 0 lets the system pick any free port; url() then reports the one chosen.
                sStub = new BackendStub().start(0);
            } catch (IOException e) {
                // Rethrown unchecked so callers such as @Before methods need not declare
                // IOException.
                throw new IllegalStateException(e);
            }
            // Set only on the first start; later restarts through down() reuse the same port, so
            // this URL stays valid.
            System.setProperty("rdc.server", sStub.url());
        }
        return sStub;
    }

    /** Stops the shared backend; closing what this returns starts it again on the same port. */
    public static Closeable down() throws IOException {
        BackendStub stub = stub();
        // The port is kept so the restart binds the same address that rdc.server already names.
        int port = new URL(stub.url()).getPort();
        stub.stop();
        // Meant for try-with-resources: the backend is unreachable only inside the block and is
        // running again when the block exits, even on failure.
        return () -> stub.start(port);
    }

    /** Launches the app as a user does, so that the client is registered; returns the stub. */
    public static BackendStub registered() {
        BackendStub stub = stub(); // first, so that Constants reads rdc.server pointing at it
        Robolectric.setupActivity(InitializerActivity.class);
        // Registration finishes on a network thread, so this waits until the token the app saved
        // matches a client the stub knows.
        await(() -> client() != null);
        return stub;
    }

    /** The stub's client whose token the app saved, or null. */
    public static BackendStub.Client client() {
        // A missing token and a token the stub never issued both give null here.
        return stub().clients.get(RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE).getString(Constants.kTOKEN_KEY, ""));
    }

    /**
     * Runs the main looper, its clock moving on as the real one does, until the condition holds (as
     * replies arrive from the network threads and animations end).
     */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, 10 s, because progress depends on real threads and not
        // only on the looper clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round moves the looper clock 10 ms and runs what becomes due, so delayed posts
            // and animations advance as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Checked only after idling, so even a condition that already holds costs one 10 ms
            // slice.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which is what ends the loop on timeout.
                fail("Timed out");
            }
            try {
                // The real sleep gives network threads time to deliver replies that the next idle
                // round can then process.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for a dialog shown after the given one and returns it. */
    public static AlertDialog dialogAfter(AlertDialog previous) {
        // Identity comparison: with previous null any dialog is accepted, otherwise only a dialog
        // created after it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks as a user would and lets the main looper run what the click posted. */
    public static void click(View view) {
        view.performClick();
        // idle() runs only what is due now; work the click posts with a delay is left for await().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back asks "¿Deseas salir de la aplicación?" and "Sí" finishes the screen. */
    public static void assertBackAsksBeforeLeaving(Activity activity) {
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Deseas salir de la aplicación?", message(exit));
        // Showing the dialog alone must not finish the screen; only the positive button does.
        assertFalse(activity.isFinishing());
        click(exit.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    /**
     * The shadow keeps the message as a CharSequence; converting it to a String lets assertEquals
     * compare it with string literals.
     */
    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
