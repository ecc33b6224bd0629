/*
 * Walks an admin session through the admin console by clicking labelled buttons and checking that
 * the screen then shows what the portal stub returned. It covers service routing, a restart job
 * and its status, the job list, the switchboard, cluster and health views, the management
 * dashboard and the spectrum start control, and ends back in the chat.
 */
package nl.telrolor.chat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    @Test
    public void adminConsoleReachesEveryAdminCall() throws Exception {
        App.portal();
        MainActivity app = App.signedIn(App.ADMIN, "beheer123");
        App.click(app, "Beheer");
        App.waitFor(app, "Dienst chat");
        assertTrue(App.screen(app).contains("accounts: 2"));

        App.click(app, "Dienst chat");
        App.click(app, "Route naar backup");
        // The route change asks for confirmation in a dialog, and the expected route text only
        // appears once that dialog is accepted.
        App.confirm();
        App.waitFor(app, "route: backup");
        App.click(app, "Start restart-chat");
        App.confirm();
        App.waitFor(app, "job_id: job-1");
        App.click(app, "Vernieuwen");
        App.waitFor(app, "Job job-1");
        App.click(app, "Job job-1");
        // The job status is asked for twice: the first answer only has to show a job block, and
        // the second must report the job as running.
        App.click(app, "Status van job");
        App.waitFor(app, "job:");
        App.click(app, "Status van job");
        App.waitFor(app, "state: running");
        App.click(app, "Jobs");
        App.waitFor(app, "action: restart-chat");
        App.click(app, "Switchboard");
        App.waitFor(app, "services:");
        assertTrue(App.screen(app).contains("service: chat\n    route: backup"));
        App.click(app, "Cluster");
        App.waitFor(app, "hive-node-1");
        App.click(app, "Health");
        App.waitFor(app, "status: ok");

        App.click(app, "Directiedashboard");
        App.waitFor(app, "Klanten: 2");
        App.waitFor(app, "Open tickets: 0");
        App.waitFor(app, "beheer@hive.test: 0 chats");
        App.click(app, "Terug naar beheer");
        App.waitFor(app, "Dienst chat");
        App.click(app, "Spectrum");
        App.waitFor(app, "Start Dakantenne");
        App.click(app, "Start Dakantenne");
        App.waitFor(app, "Dakantenne: Dakantenne is actief");
        assertTrue(App.screen(app).contains("Stop Dakantenne"));
        App.click(app, "Terug naar beheer");
        App.click(app, "Terug naar chat");
        App.waitFor(app, "Verstuur");
    }
}
