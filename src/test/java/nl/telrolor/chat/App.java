/*
 * Helpers that drive MainActivity as a person would: they find views by their visible text or hint
 * and read the screen as plain text. Every action runs the Robolectric main looper afterwards.
 * Waits poll the screen every 40 ms until the text shows or a deadline passes, and then fail with
 * the screen's contents. Tests call portal() first to reset the stub, then start() or signedIn()
 * to get an activity.
 */
package nl.telrolor.chat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.telrolor.stub.PortalStub;
import nl.telrolor.stub.StartApp;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a person would: through what the screen shows. */
final class App {
    /**
     * The accounts the tests sign in as; admin screens appear only for ADMIN.
     */
    static final String CUSTOMER = "klant@hive.test";
    static final String ADMIN = "beheer@hive.test";

    private App() {
    }

    /**
     * Resets the one shared stub so every test begins from the same state, and returns it so tests
     * can change its behaviour.
     */
    static PortalStub portal() throws Exception {
        PortalStub portal = PortalStub.shared();
        portal.reset();
        return portal;
    }

    static MainActivity start() {
        // setup() drives the activity through create, start and resume, and the idle call then
        // runs whatever those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs pending main-thread work first, so the text reflects updates that have been posted but
     * not yet run.
     */
    static String screen(View root) {
        idle();
        return StartApp.screenText(root);
    }

    static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    /** Waits, letting the main thread run, until the screen shows the text. */
    static void waitFor(View root, String text) throws InterruptedException {
        // Sleeps between checks while background calls finish, and screen() idles the looper on
        // each pass so posted UI updates land. After 20 seconds the test fails with the screen
        // text.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(40)) {
            if (screen(root).contains(text)) return;
        }
        fail("'" + text + "' did not show; the screen shows:\n" + screen(root));
    }

    static void waitFor(Activity activity, String text) throws InterruptedException {
        waitFor(activity.getWindow().getDecorView(), text);
    }

    /** The view whose text or hint is this, as the last one on screen. */
    static TextView view(View root, String text) {
        // Searches depth-first and overwrites the match each time it finds one, so when several
        // views carry the text, the last in tree order wins; it returns null when none does.
        TextView found = null;
        if (root instanceof TextView && (text.equals(((TextView) root).getText().toString())
                || text.equals(String.valueOf(((TextView) root).getHint())))) {
            found = (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView child = view(((ViewGroup) root).getChildAt(i), text);
            if (child != null) found = child;
        }
        return found;
    }

    static void type(View root, String hint, String value) {
        // Throws a NullPointerException when no view carries that hint or text.
        view(root, hint).setText(value);
    }

    static void click(View root, String text) {
        TextView view = view(root, text);
        // fail throws, so performClick is never reached with a null view.
        if (view == null) fail("no '" + text + "' on screen:\n" + screen(root));
        view.performClick();
        idle();
    }

    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    static void signIn(Activity activity, String email, String password) {
        View root = activity.getWindow().getDecorView();
        type(root, "E-mailadres", email);
        type(root, "Wachtwoord", password);
        click(root, "Inloggen");
    }

    /** Waits for a dialog and confirms it. */
    static void confirm() throws InterruptedException {
        // Polls for up to 5 seconds, because the dialog may only appear after background work, and
        // presses the positive button of the newest dialog shown.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(40)) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                return;
            }
        }
        fail("no dialog to confirm");
    }

    /** The app started and signed in, showing the chat. */
    static MainActivity signedIn(String email, String password) throws InterruptedException {
        MainActivity activity = start();
        signIn(activity, email, password);
        // The send button appears only on the chat screen, so its appearance marks a finished
        // sign-in.
        waitFor(activity, "Verstuur");
        return activity;
    }

    static void send(Activity activity, String message) {
        // Types the message into the field hinted with the chat prompt, then presses send.
        type(activity.getWindow().getDecorView(), "Stel je vraag aan HIVE", message);
        click(activity, "Verstuur");
    }
}
