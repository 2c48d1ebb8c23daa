/*
 * Walks the app's screens under Robolectric from one test method: launch() finds the launcher
 * activity, start() builds each activity through its lifecycle, and a polling loop reacts to new
 * dialogs and started intents until three seconds pass with neither. The loop keeps two pieces of
 * state, the dialog last tapped and the time of the last event; print() then walks the final
 * window's views.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as a user would: the launcher activity that the manifest names,
 * against the backend of -Drdc.server. Each dialog is printed and accepted, each started screen
 * followed; at the end the screen reached and its visible texts are printed. Not a test: the README
 * runs it with -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity gives null when no activity matches, so an app without a launcher entry
        // for its own package fails here.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = start(name, intent);
        // getLatestAlertDialog keeps returning the same dialog after it is handled, so this
        // reference stops it from being tapped twice.
        AlertDialog seen = null;
        long quietSince = System.currentTimeMillis();
        // Each handled dialog or screen resets the timer; for example a dialog handled at second 1
        // keeps the loop running until about second 4.
        while (System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only intents started by the current activity are looked at; each call takes the next
            // one off that activity's queue.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (dialog != null && dialog != seen && dialog.isShowing()) {
                seen = dialog;
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                View accept = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                // The neutral button is preferred when it is visible, otherwise the positive one
                // is tapped.
                accept = accept != null && accept.getVisibility() == View.VISIBLE ? accept : dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                System.out.println("Tapped: " + ((TextView) accept).getText());
                accept.performClick();
                quietSince = System.currentTimeMillis();
            } else if (next != null) {
                activity = start(next.getComponent().getClassName(), next);
                quietSince = System.currentTimeMillis();
            }
            // Lets other threads, such as those talking to the backend, post their results before
            // the looper is idled again.
            Thread.sleep(20);
        }
        System.out.println("Reached: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static Activity start(String className, Intent intent) throws ClassNotFoundException {
        System.out.println("Screen: " + className);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its first screen is laid out before the loop starts.
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
    }

    private static void print(View view) {
        // Both INVISIBLE and GONE views end the walk, so nothing under a hidden parent is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents print alongside
        // plain text, in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
