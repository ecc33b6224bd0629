/*
 * Checks the rules the other tests rely on. These are how ApiClient keeps the session cookie and
 * turns statuses and bodies into results or exceptions, and how ThemeConfig falls back to
 * defaults. They also cover how CustomerChatStore caps, merges and deletes chats and maps user
 * names to keys, and that admin calls refuse customers and need confirmation. A /rules handler on
 * the shared stub replies with whatever status, body and Set-Cookie headers the test last placed
 * in static fields, so each request shows how the client handles one chosen response.
 */
package nl.telrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;

import nl.telrolor.stub.PortalStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: ApiClient's session and errors, the theme, the chat store. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The handler is registered only on the first setUp, so it reads these static fields, which
     * each request sets beforehand.
     */
    private static boolean served;
    private static int status;
    private static String body;
    private static String[] cookies;
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        PortalStub portal = App.portal();
        if (!served) {
            portal.serve("/rules", exchange -> {
                for (String cookie : cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // An empty body is sent with length -1, which the JDK HTTP server treats as no
                // body at all.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            served = true;
        }
        api = new ApiClient(context);
    }

    /**
     * Sets the response the handler will give, then makes one GET request through the client.
     */
    private JSONObject answer(int code, String text, String... setCookies) throws Exception {
        status = code;
        body = text;
        cookies = setCookies;
        return api.request("GET", "/rules", null);
    }

    @Test
    public void sessionCookieKeepsOnlyHiveSessionWithoutAttributes() throws Exception {
        // Of several cookies only hive_session is kept, and only its name=value part, without
        // Path, HttpOnly or Expires.
        answer(200, "{}", "theme=dark; Path=/", "hive_session=abc; Path=/; HttpOnly");
        assertEquals("hive_session=abc", api.cookie());
        answer(200, "{}", "hive_session=def; Expires=Wed, 21 Oct 2026 07:28:00 GMT");
        assertEquals("hive_session=def", api.cookie());
        // A response without hive_session leaves the stored cookie in place.
        answer(200, "{}", "other=1");
        assertEquals("hive_session=def", api.cookie());
        // The portal rejects this session, and the client still keeps the cookie after the failed
        // logout.
        try {
            api.logout();
            fail("the portal does not know this session");
        } catch (ApiClient.UnauthorizedException expected) {
            assertEquals("hive_session=def", api.cookie());
        }
    }

    @Test
    public void errorsGiveUnauthorizedThePortalsErrorOrTheStatus() throws Exception {
        // Both 401 and 403 throw UnauthorizedException.
        for (int code : new int[]{401, 403}) {
            try {
                answer(code, "{\"error\":\"nee\"}");
                fail();
            } catch (ApiClient.UnauthorizedException expected) {
            }
        }
        // Other errors carry the body's error field as the message, or HTTP plus the status when
        // the body is empty.
        try {
            answer(500, "{\"error\":\"kapot\"}");
            fail();
        } catch (Exception e) {
            assertEquals("kapot", e.getMessage());
        }
        try {
            answer(502, "");
            fail();
        } catch (Exception e) {
            assertEquals("HTTP 502", e.getMessage());
        }
        // A 200 with a non-JSON body does not throw; it returns an object with ok false and error
        // invalid_json.
        JSONObject notJson = answer(200, "<html>storing</html>");
        assertEquals("invalid_json", notJson.getString("error"));
        assertEquals(false, notJson.getBoolean("ok"));
    }

    @Test
    public void themeFallsBackKeyByKey() throws Exception {
        // With no config every color is the default. A config sets each key on its own, and a
        // value that is not a color, like rood, falls back to that key's default.
        ThemeConfig defaults = ThemeConfig.from(null);
        assertEquals(Color.parseColor("#4D6BFE"), defaults.accent);
        ThemeConfig theme = ThemeConfig.from(new JSONObject().put("theme",
                new JSONObject().put("accent", "#112233").put("text", "rood")));
        assertEquals(Color.parseColor("#112233"), theme.accent);
        assertEquals(defaults.text, theme.text);
        assertEquals(defaults.background, theme.background);
    }

    @Test
    public void chatStoreCapsMergesDeletesAndSharesKeys() throws Exception {
        // Twenty-two new chats leave twenty, newest first, so Chat 21 heads the list.
        for (int i = 0; i < 22; i++) CustomerChatStore.newChat(context, "jan", "Chat " + i, "");
        JSONArray threads = CustomerChatStore.list(context, "jan");
        assertEquals(20, threads.length());
        assertEquals("Chat 21", threads.getJSONObject(0).getString("title"));

        JSONObject local = CustomerChatStore.newChat(context, "piet", "Lokaal", "");
        CustomerChatStore.saveMessages(context, "piet", new JSONArray().put(new JSONObject().put("role", "user").put("content", "hoi")));
        // Merging adds server thread s1 and skips the entry with no thread_id. It updates the
        // local chat whose id matches in place and keeps its messages, and a null project_name
        // becomes an empty project.
        CustomerChatStore.mergeServerThreads(context, "piet", new JSONArray()
                .put(new JSONObject().put("thread_id", "s1").put("title", "Server").put("project_name", "Web"))
                .put(new JSONObject().put("title", "zonder id"))
                .put(new JSONObject().put("thread_id", local.getString("id")).put("title", "Hernoemd").put("project_name", JSONObject.NULL)));
        threads = CustomerChatStore.list(context, "piet");
        assertEquals(2, threads.length());
        assertEquals("s1", threads.getJSONObject(0).getString("id"));
        assertEquals("Hernoemd", threads.getJSONObject(1).getString("title"));
        assertEquals("", threads.getJSONObject(1).getString("project"));
        assertEquals("hoi", threads.getJSONObject(1).getJSONArray("messages").getJSONObject(0).getString("content"));

        // Deleting the active chat makes the remaining one active, and deleting that one leaves an
        // empty active id.
        CustomerChatStore.setActive(context, "piet", local.getString("id"));
        CustomerChatStore.deleteActive(context, "piet");
        assertEquals("s1", CustomerChatStore.activeId(context, "piet"));
        CustomerChatStore.deleteActive(context, "piet");
        assertEquals("", CustomerChatStore.activeId(context, "piet"));

        // User names are turned into keys, so Jan Smit and jan_smit share one store while jan
        // stays separate.
        CustomerChatStore.newChat(context, "Jan Smit", "Gedeeld", "");
        assertEquals("Gedeeld", CustomerChatStore.active(context, "jan_smit").getString("title"));
        assertNotEquals("Gedeeld", CustomerChatStore.active(context, "jan").getString("title"));
    }

    @Test
    public void adminPathsRefuseCustomersAndChangesNeedConfirmation() throws Exception {
        // Admin paths refuse a customer session as unauthorized.
        api.login(App.CUSTOMER, "klant123");
        try {
            api.adminSummary();
            fail("a customer reads no admin summary");
        } catch (ApiClient.UnauthorizedException expected) {
        }
        api.login(App.ADMIN, "beheer123");
        try {
            // With false as the last argument the change is refused with confirmation_required,
            // and so is a job start. The switchboard still shows route primary afterwards.
            api.networkSwitchboardChange("chat", "backup", "", false);
            fail("a change without confirmation");
        } catch (Exception e) {
            assertEquals("confirmation_required", e.getMessage());
        }
        try {
            api.commanderStart("restart-chat");
            fail("a start without confirmation");
        } catch (Exception e) {
            assertEquals("confirmation_required", e.getMessage());
        }
        assertTrue(api.networkSwitchboard().toString().contains("\"route\":\"primary\""));
    }
}
