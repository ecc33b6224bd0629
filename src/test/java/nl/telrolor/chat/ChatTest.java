/*
 * Exercises the customer chat through the screen against the portal stub. It covers sign-in with a
 * wrong and then a right password, and chat answers that survive a new activity. It also covers a
 * session the portal no longer knows, deferred answers that are polled, shown and notified, and a
 * lost job recovered from history. Finally it checks the chat list with new, rename, switch and
 * delete. Answers are compared with PortalStub.answerOf, and locally kept messages are read
 * through CustomerChatStore under the key klant.
 */
package nl.telrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import nl.telrolor.stub.PortalStub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Test
    public void signInChatAndKeepAfterRestart() throws Exception {
        App.portal();
        MainActivity app = App.start();
        App.waitFor(app, "Inloggen");
        App.signIn(app, App.CUSTOMER, "fout");
        // A wrong password keeps the sign-in form on screen and shows the error text.
        App.waitFor(app, "Onjuist e-mailadres of wachtwoord.");

        App.signIn(app, App.CUSTOMER, "klant123");
        App.waitFor(app, "Verstuur");
        // A customer gets no admin button.
        assertFalse(App.screen(app).contains("Beheer"));
        App.send(app, "Hallo HIVE");
        App.waitFor(app, PortalStub.answerOf("Hallo HIVE"));
        App.send(app, "Wat kost het pakket");
        App.waitFor(app, PortalStub.answerOf("Wat kost het pakket"));

        // A fresh activity must show both earlier exchanges from what was stored, so the chat
        // outlives the first instance.
        MainActivity again = App.start();
        App.waitFor(again, PortalStub.answerOf("Wat kost het pakket"));
        String screen = App.screen(again);
        assertTrue(screen.contains("Hallo HIVE") && screen.contains(PortalStub.answerOf("Hallo HIVE")));
        // The store holds four messages, two questions and two answers, with the last one from the
        // assistant.
        JSONArray kept = CustomerChatStore.messages(again, "klant");
        assertEquals(4, kept.length());
        assertEquals("assistant", kept.getJSONObject(3).getString("role"));

        App.click(again, "Uitloggen");
        App.waitFor(again, "Inloggen");
        // Signing out clears the stored session cookie.
        assertTrue(new ApiClient(again).cookie().isEmpty());
    }

    @Test
    public void refusedSessionReturnsToSignIn() throws Exception {
        PortalStub portal = App.portal();
        MainActivity app = App.signedIn(App.CUSTOMER, "klant123");
        // Resetting the stub after sign-in makes it forget the session. The next send is then
        // refused, and the app returns to sign-in with the expiry text.
        portal.reset();
        App.send(app, "Hallo");
        App.waitFor(app, "Je sessie is verlopen. Log opnieuw in.");
        assertTrue(new ApiClient(app).cookie().isEmpty());
    }

    @Test
    public void deferredAnswerIsPolledShownAndNotified() throws Exception {
        App.portal();
        MainActivity app = App.signedIn(App.CUSTOMER, "klant123");
        // This question gets a deferred answer, so the app shows a placeholder while it polls.
        App.send(app, "Maak een analyse van mijn omzet");
        App.waitFor(app, "HIVE werkt aan je antwoord…");
        // A second question is answered right away while the first is still pending, so the
        // placeholder stays on screen.
        App.send(app, "Snelle vraag");
        App.waitFor(app, PortalStub.answerOf("Snelle vraag"));
        assertTrue(App.screen(app).contains("HIVE werkt aan je antwoord…"));

        String answer = PortalStub.answerOf("Maak een analyse van mijn omzet");
        App.waitFor(app, answer);
        // Once the polled answer arrives, it is posted as a notification on the app's channel and
        // saved as the last stored message.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(answer, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.CHANNEL, notification.getChannelId());
        JSONArray kept = CustomerChatStore.messages(app, "klant");
        assertEquals(answer, kept.getJSONObject(kept.length() - 1).getString("content"));
    }

    @Test
    public void lostJobIsRecoveredFromHistory() throws Exception {
        PortalStub portal = App.portal();
        MainActivity app = App.signedIn(App.CUSTOMER, "klant123");
        App.send(app, "Graag een analyse");
        App.waitFor(app, "HIVE werkt aan je antwoord…");
        // With the stub's jobs dropped, polling cannot finish the job. The answer must be found in
        // the chat history instead and stored at index 1, in place of the placeholder.
        portal.dropJobs();
        App.waitFor(app, PortalStub.answerOf("Graag een analyse"));
        JSONArray kept = CustomerChatStore.messages(app, "klant");
        assertEquals(PortalStub.answerOf("Graag een analyse"), kept.getJSONObject(1).getString("content"));
    }

    @Test
    public void chatsAreMadeListedOpenedRenamedAndDeleted() throws Exception {
        App.portal();
        MainActivity app = App.signedIn(App.CUSTOMER, "klant123");
        App.send(app, "Eerste vraag");
        App.waitFor(app, PortalStub.answerOf("Eerste vraag"));

        App.click(app, "Nieuw");
        // Nieuw opens a form dialog, and its title and project fields become the list label, title
        // · project.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        App.type(form.getWindow().getDecorView(), "Titel", "Offerte");
        App.type(form.getWindow().getDecorView(), "Project", "Verkoop");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor(app, "Offerte · Verkoop");
        App.send(app, "Tweede vraag");
        App.waitFor(app, PortalStub.answerOf("Tweede vraag"));
        // The new chat starts empty, so the first chat's question is gone from the screen.
        assertFalse(App.screen(app).contains("Eerste vraag"));

        // A message synced to a thread the app has not seen yet appears in the list as Nieuwe chat
        // and opens showing that message.
        new ApiClient(app).syncChatMessage("web-1", "user", "Vraag via de website", null);
        labels(app, "Eerste vraag");
        App.waitFor(app, PortalStub.answerOf("Eerste vraag"));
        assertFalse(App.screen(app).contains("Tweede vraag"));
        labels(app, "Nieuwe chat");
        App.waitFor(app, "Vraag via de website");

        // Renaming edits only the title; the project stays in the label.
        labels(app, "Offerte · Verkoop");
        App.click(app, "Wijzig");
        form = ShadowAlertDialog.getLatestAlertDialog();
        App.type(form.getWindow().getDecorView(), "Titel", "Offerte 2027");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor(app, "Offerte 2027 · Verkoop");
        assertTrue(labels(app, null).contains("Offerte 2027 · Verkoop"));
        // The new-chat form offers known projects, and clicking one fills the project field.
        App.click(app, "Nieuw");
        View projects = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        App.click(projects, "Verkoop");
        assertEquals("Verkoop", App.view(projects, "Project").getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Deleting asks for confirmation, after which the chat leaves the screen at once. The list
        // may take a moment to drop it, so the loop below polls for up to 5 seconds.
        App.click(app, "Verwijder");
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertFalse(App.screen(app).contains("Offerte 2027"));
        for (long end = System.currentTimeMillis() + 5000; labels(app, null).contains("Offerte 2027 · Verkoop") && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertFalse(labels(app, null).contains("Offerte 2027 · Verkoop"));
    }

    /** The chat list as the dialog shows it; clicking one opens it. */
    private static List<String> labels(MainActivity app, String open) throws Exception {
        App.click(app, "Chats");
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(40)) {
            App.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && shadowOf(dialog).getItems() != null) {
                List<String> items = new ArrayList<>();
                for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
                if (open != null) shadowOf(dialog).clickOnItem(items.indexOf(open));
                dialog.dismiss();
                App.idle();
                return items;
            }
        }
        throw new AssertionError("no chat list");
    }
}
