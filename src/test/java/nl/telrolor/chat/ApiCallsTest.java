/*
 * Calls ApiClient directly against the shared portal stub, and checks each group of calls by
 * reading back what earlier calls stored. The groups are team invites, channels and messages;
 * workspace tasks, files, notifications and settings; support, product and assistant pages; chat
 * extras and threads; and artifact downloads into the cache. App.portal() resets the stub before
 * every test, so the counts asserted here rest on what the test itself added.
 */
package nl.telrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import nl.telrolor.stub.PortalStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApiClient's calls as its callers make them, each group reading back what it stored. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {
    /**
     * Upload content in data-URL form, shared by every test; the download test reads these bytes
     * back, and the rich chat reply reports their size.
     */
    private static final String TEXT = "data:text/plain;base64,SElWRSBwbGFu";
    private ApiClient api;

    /**
     * Each test starts signed in as the customer, and the client keeps that session. A later login
     * as admin inside a test switches the account for every call that follows.
     */
    @Before
    public void signIn() throws Exception {
        App.portal();
        api = new ApiClient(RuntimeEnvironment.getApplication());
        api.login(App.CUSTOMER, "klant123");
    }

    @Test
    public void team() throws Exception {
        String code = api.teamInvite("beheer@hive.test", "member").getJSONObject("invite").getString("invite_code");
        String channel = api.teamCreateChannel("algemeen").getJSONObject("channel").getString("channel_id");
        api.teamCreateProject("Website", "Nieuwe site");
        // The first message passes 0 where the second passes an uploaded artifact id, and its id
        // becomes the cursor for teamMessages below.
        int first = api.teamSend(channel, "Welkom", 0).getJSONObject("message").getInt("id");
        api.teamSend(channel, "Het plan", api.uploadAttachment("plan.txt", TEXT).getInt("artifact_id"));
        // Reading after the first id returns only the later message, the one with plan.txt
        // attached, while a cursor of -3 returns both messages.
        JSONArray later = api.teamMessages(channel, first).getJSONArray("messages");
        assertEquals(1, later.length());
        assertEquals("plan.txt", later.getJSONObject(0).getString("attachment_name"));
        assertEquals(2, api.teamMessages(channel, -3).getJSONArray("messages").length());

        // The invite was made for the admin account, so the admin accepts it; the returned
        // member's role is then changed.
        api.login(App.ADMIN, "beheer123");
        String member = api.teamAccept(code).getJSONObject("member").getString("user_id");
        api.teamMember(member, "role", "admin");
        String direct = api.teamDirect("u1").getJSONObject("channel").getString("channel_id");
        // A second direct-channel request for the same user returns the same channel id rather
        // than a new one.
        assertEquals(direct, api.teamDirect("u1").getJSONObject("channel").getString("channel_id"));
        JSONObject snapshot = api.teamSnapshot();
        // The member changed above is expected at index 1 with role admin, and the invite as
        // accepted.
        assertEquals("admin", snapshot.getJSONArray("members").getJSONObject(1).getString("role"));
        assertEquals("accepted", snapshot.getJSONArray("invites").getJSONObject(0).getString("status"));
        // Two channels: the one the customer created and the direct one.
        assertEquals(2, snapshot.getJSONArray("channels").length());
        assertEquals("Website", snapshot.getJSONArray("projects").getJSONObject(0).getString("name"));
    }

    @Test
    public void workspace() throws Exception {
        String task = api.createTask("Offerte sturen", "naar de klant", "p1", "u1", null, "2027-01-10", true)
                .getJSONObject("task").getString("task_id");
        // The second task passes empty or null for most fields, which the portal must accept.
        api.createTask("Factuur", "", null, null, "hoog", null, false);
        api.updateTask(task, "done");
        // Filtering the inbox by done returns only the updated task, while null returns both
        // tasks.
        assertEquals("Offerte sturen", api.businessInbox("done").getJSONArray("items").getJSONObject(0).getString("title"));
        assertEquals(2, api.businessInbox(null).getJSONArray("items").length());

        // An upload passing 0 as the last argument starts a new file. Passing that file's id makes
        // the next upload of the same name its version 2.
        int file = api.uploadBusinessFile("rapport.txt", TEXT, "p1", null, 0).getJSONObject("file").getInt("file_id");
        JSONObject second = api.uploadBusinessFile("rapport.txt", TEXT, "p1", "/docs", file).getJSONObject("file");
        assertEquals(2, second.getInt("version"));
        JSONObject registered = api.registerWorkspaceFile(api.uploadAttachment("bijlage.txt", TEXT).getInt("artifact_id"),
                "bijlage.txt", "p1", null, 0).getJSONObject("file");
        // Registering an uploaded artifact with a null folder puts it in the root folder.
        assertEquals("/", registered.getString("folder_path"));
        // Upper-case RAPPORT still matches the two rapport.txt uploads, and klant matches the task
        // whose description contains it.
        assertEquals(2, api.businessSearch("RAPPORT").getJSONArray("files").length());
        assertEquals(1, api.businessSearch("klant").getJSONArray("tasks").length());

        JSONArray notifications = api.businessWorkspace().getJSONObject("workspace").getJSONArray("notifications");
        // Marking one notification read leaves one unread, and the call with 0 and true leaves
        // none unread.
        assertEquals(1, api.markNotification(notifications.getJSONObject(0).getInt("id"), false).getInt("unread"));
        assertEquals(0, api.markNotification(0, true).getInt("unread"));
        api.updateOnboarding(2, true, "Bakkerij Jansen", null);
        api.setPermission("member", "files.upload", true);
        JSONObject workspace = api.businessWorkspace().getJSONObject("workspace");
        assertEquals("HIVE", workspace.getString("assistant_name"));
        assertEquals("Bakkerij Jansen", workspace.getString("company_name"));
        assertTrue(workspace.getJSONObject("permissions").getJSONObject("member").getBoolean("files.upload"));
        // Creating a task is recorded in the activity feed together with its title.
        assertTrue(api.businessActivity().toString().contains("Taak aangemaakt: Offerte sturen"));
    }

    @Test
    public void pagesAndSupport() throws Exception {
        api.createTask("Open taak", "", null, null, null, null, false);
        api.chat("Hallo", null);
        // A support ticket made with no urgency comes back with urgency normal.
        assertEquals("normal", api.createSupport("Inloggen lukt niet", "Sinds gisteren", null).getJSONObject("ticket").getString("urgency"));
        api.productRequest("hive-team");
        // An unknown product slug makes the call throw, with the portal's error code as the
        // exception message.
        try {
            api.productRequest("onbekend");
            fail();
        } catch (Exception e) {
            assertEquals("product_not_found", e.getMessage());
        }
        assertEquals("Inloggen lukt niet", api.support().getJSONArray("tickets").getJSONObject(0).getString("subject"));
        assertEquals("hive-team", api.service().getJSONArray("requests").getJSONObject(0).getString("product_slug"));
        assertEquals(1, api.work().getJSONArray("tasks").length());
        // The assistant page counts two messages after the single chat call above.
        assertEquals(2, api.assistant().getJSONObject("assistant").getInt("messages"));
    }

    @Test
    public void chatExtras() throws Exception {
        // previewDraft must return the same text the stub answers for that question.
        assertEquals(PortalStub.answerOf("Wat is HIVE"), api.previewDraft("Wat is HIVE", "t1", null).getString("preview"));
        // A blank file name is replaced by upload.bin.
        assertEquals("upload.bin", api.uploadAttachment("  ", TEXT).getString("name"));
        // The rich chat reply mentions the attachment's name and its size in bytes.
        assertTrue(api.richChat("t1", "Kijk", null, TEXT, "notitie.txt").getString("reply").contains("notitie.txt, 9 bytes"));
        api.syncChatMessage("t1", "assistant", "Opgeslagen antwoord", null);
        api.chatThread("rename", "t1", "Bijlagen", "Project X");
        JSONObject listed = api.chatThreads(false).getJSONArray("threads").getJSONObject(0);
        assertEquals("Bijlagen", listed.getString("title"));
        assertEquals("Project X", listed.getString("project_name"));
        JSONArray history = api.chatHistory("t1").getJSONArray("messages");
        assertEquals(3, history.length());
        // The synced message is the last of the three kept for t1.
        assertEquals("Opgeslagen antwoord", history.getJSONObject(2).getString("content"));
        api.chatThread("archive", "t1", null, null);
        // An archived thread is left out of the normal list and appears only when archived threads
        // are asked for.
        assertEquals(0, api.chatThreads(false).getJSONArray("threads").length());
        assertEquals(1, api.chatThreads(true).getJSONArray("threads").length());
    }

    @Test
    public void downloadKeepsASafeNameInTheCache() throws Exception {
        // A name containing a space and a slash is stored in customer-files as my_report_v2.txt. A
        // blank name falls back to hive-bestand- followed by the artifact id.
        int id = api.uploadAttachment("my report/v2.txt", TEXT).getInt("artifact_id");
        File file = api.downloadArtifact(id, "my report/v2.txt");
        assertEquals("my_report_v2.txt", file.getName());
        assertEquals("customer-files", file.getParentFile().getName());
        assertEquals("HIVE plan", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("hive-bestand-" + id, api.downloadArtifact(id, " ").getName());
        // Once signed in as the admin, the customer's artifact is answered with status 404, which
        // surfaces as the message HTTP 404.
        api.login(App.ADMIN, "beheer123");
        try {
            api.downloadArtifact(id, "x");
            fail("another account's file");
        } catch (Exception e) {
            assertEquals("HTTP 404", e.getMessage());
        }
    }
}
