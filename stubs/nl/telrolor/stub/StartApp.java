/*
 * The host stand-in: starts the app as Android would, with Robolectric as Android, against the
 * portal stand-in (PortalStub), and prints the text that the screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
package nl.telrolor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import nl.telrolor.chat.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        PortalStub.shared();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("---- HIVE AI ----\n" + screenText(activity.getWindow().getDecorView()));
    }

    /** The text of every view on screen, one a line; an empty field shows its hint in brackets. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            out.append('[').append(((EditText) view).getHint()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(screenText(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
