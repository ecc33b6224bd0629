/*
 * Wraps the backend's JSON HTTP API for an Android customer app: each public method builds a path
 * and, for POSTs, a JSON body, then hands both to request, which opens an HttpURLConnection to
 * HOST, attaches the stored session cookie and parses the reply into a JSONObject. The session
 * cookie is shared state kept in private shared preferences: request reads it before every call
 * and replaces it whenever a response sets hive_session, while logout and clearSession remove it.
 * Failures surface as exceptions: 401 and 403 become UnauthorizedException, and other non-2xx
 * statuses become an Exception carrying the server's error field or the HTTP status.
 * downloadArtifact uses the same cookie and status rules but streams raw bytes into the app cache
 * instead of parsing JSON.
 */
package nl.telrolor.chat;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer client for the backend JSON API; keeps the session cookie in shared preferences.
 */
public class ApiClient {
    /**
     * Read once, when the class is loaded, from the hive.host system property, with a built-in
     * default; every request path is appended directly to it, so it must not end with a slash.
     */
    public static final String HOST = System.getProperty("hive.host", "https://customer-portal.example");
    /**
     * Both keys address the single preference entry that holds the cookie as a "name=value" pair,
     * ready to send as a Cookie header.
     */
    private static final String PREFS = "hive_customer";
    private static final String COOKIE_KEY = "session_cookie";
    /**
     * Application context, so a long-lived client does not hold on to the Activity or Service that
     * created it.
     */
    private final Context context;

    public ApiClient(Context context) { this.context = context.getApplicationContext(); }
    /**
     * Returns an empty string when no session is stored; callers test isEmpty rather than null
     * before adding the Cookie header.
     */
    public String cookie() { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(COOKIE_KEY, ""); }
    /**
     * Uses apply, so the removal is written asynchronously, but later reads through the same
     * preferences object already see no cookie.
     */
    public void clearSession() { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(COOKIE_KEY).apply(); }

    /**
     * Keeps only the leading name=value part of a Set-Cookie value and drops attributes; for
     * example "hive_session=abc; Path=/; HttpOnly" is stored as "hive_session=abc". Values for any
     * other cookie name are ignored.
     */
    private void saveCookie(String cookieHeader) {
        if (cookieHeader == null || cookieHeader.isEmpty()) return;
        String pair = cookieHeader.split(";", 2)[0].trim();
        if (pair.startsWith("hive_session=")) {
            // commit writes synchronously, so the new cookie is on disk before request returns and
            // the next call can send it.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(COOKIE_KEY, pair).commit();
        }
    }

    /**
     * Called from request after the status is known, so a Set-Cookie on an error response such as
     * 401 is stored as well.
     */
    private void saveSessionCookieFromHeaders(HttpURLConnection con) {
        // Scan every Set-Cookie value and persist only the session cookie.
        try {
            Map<String, List<String>> headers = con.getHeaderFields();
            if (headers == null) return;
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                // HttpURLConnection reports the status line under a null key, which is skipped
                // here; header names are compared case-insensitively.
                if (key == null || !"Set-Cookie".equalsIgnoreCase(key)) continue;
                List<String> values = entry.getValue();
                if (values == null) continue;
                for (String value : values) {
                    if (value != null && value.trim().startsWith("hive_session=")) {
                        saveCookie(value);
                        // Stops after the first hive_session value, so if a response sets it more
                        // than once only the first one is kept.
                        return;
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the server reply only when it carries ok=true; a 2xx reply with ok false or missing
     * throws an Exception whose message is the server's error field, or "login_failed" when that
     * field is absent.
     */
    public JSONObject login(String email, String password) throws Exception {
        JSONObject body = new JSONObject();
        // The request asks the server to remember the session; the resulting session cookie is
        // stored by request itself, not here.
        body.put("log", email); body.put("pwd", password); body.put("remember", "1");
        JSONObject r = request("POST", "/api/public-login", body);
        if (!r.optBoolean("ok", false)) throw new Exception(r.optString("error", "login_failed"));
        return r;
    }

    public JSONObject account() throws Exception { return request("GET", "/api/unified-account", null); }

    public JSONObject spectrumStatus() throws Exception {
        return request("GET", "/api/admin-spectrum?image=1", null);
    }

    /**
     * A null action or sensorId leaves that key out of the body, since the JSON put of a null
     * value stores nothing.
     */
    public JSONObject spectrumAction(String action, String sensorId) throws Exception {
        return request("POST", "/api/admin-spectrum-control", new JSONObject()
            .put("action", action).put("sensor_id", sensorId));
    }


    public JSONObject adminSummary() throws Exception {
        return request("GET", "/api/unified-admin-summary", null);
    }

    public JSONObject networkSwitchboard() throws Exception {
        return request("GET", "/api/hive-network-switchboard", null);
    }

    /**
     * dryRun is sent as a JSON boolean, so the server receives true or false rather than a string.
     */
    public JSONObject networkSwitchboardChange(String service, String route,
                                               String confirmation, boolean dryRun) throws Exception {
        return request("POST", "/api/hive-network-switchboard", new JSONObject()
            .put("service", service)
            .put("route", route)
            .put("confirmation", confirmation)
            .put("dry_run", dryRun));
    }

    public JSONObject clusterStatus() throws Exception {
        return request("GET", "/api/mobile-commander/cluster", null);
    }

    public JSONObject mobileCommanderHealth() throws Exception {
        return request("GET", "/api/mobile-commander/health", null);
    }

    public JSONObject commanderJobs() throws Exception {
        return request("GET", "/api/mobile-commander/jobs", null);
    }

    /**
     * id must not be null because it is URL-encoded; this path also starts with the prefix that
     * request gives a 15 second read timeout.
     */
    public JSONObject commanderJob(String id) throws Exception {
        return request("GET", "/api/mobile-commander/job?id=" + URLEncoder.encode(id, "UTF-8"), null);
    }

    /**
     * Sends an empty confirmation string rather than leaving the key out.
     */
    public JSONObject commanderStart(String action) throws Exception {
        return commanderStart(action, "");
    }

    public JSONObject commanderStart(String action, String confirmation) throws Exception {
        return request("POST", "/api/mobile-commander/start", new JSONObject()
            .put("action", action)
            .put("confirmation", confirmation));
    }

    public JSONObject assistant() throws Exception { return request("GET", "/api/customer-assistant", null); }
    public JSONObject work() throws Exception { return request("GET", "/api/customer-work", null); }
    public JSONObject service() throws Exception { return request("GET", "/api/customer-service", null); }
    public JSONObject support() throws Exception { return request("GET", "/api/customer-support", null); }

    /**
     * A null history is replaced with an empty JSON array so the server always receives a list.
     */
    public JSONObject previewDraft(String draft, String threadId, JSONArray history) throws Exception {
        return request("POST", "/api/customer-chat-preview", new JSONObject()
            .put("draft", draft)
            .put("thread_id", threadId)
            .put("history", history == null ? new JSONArray() : history));
    }

    /**
     * Shares its endpoint with previewDraft and chooses the action from confirm: true sends
     * "finish", false sends "status".
     */
    public JSONObject previewStatus(String id, String token, boolean confirm) throws Exception {
        JSONObject body = new JSONObject()
            .put("action", confirm ? "finish" : "status")
            .put("thread_id", id)
            .put("token", token);
        return request("POST", "/api/customer-chat-preview", body);
    }

    /**
     * Forwards empty thread and preview ids, which the four-argument overload then leaves out of
     * the body.
     */
    public JSONObject chat(String message, JSONArray history) throws Exception {
        return chat(message, history, "", "");
    }

    /**
     * Always sends the fixed language code "nl"; thread_id and preview_token are added only when
     * they are non-empty.
     */
    public JSONObject chat(String message, JSONArray history, String threadId, String previewToken) throws Exception {
        JSONObject body = new JSONObject()
            .put("message", message)
            .put("lang", "nl")
            .put("history", history == null ? new JSONArray() : history);
        if (threadId != null && !threadId.isEmpty()) body.put("thread_id", threadId);
        if (previewToken != null && !previewToken.isEmpty()) body.put("preview_token", previewToken);
        return request("POST", "/api/customer-chat", body);
    }

    /**
     * A null or blank name becomes "upload.bin"; a null data URL is sent as an empty string.
     */
    public JSONObject uploadAttachment(String name, String dataUrl) throws Exception {
        JSONObject body = new JSONObject();
        body.put("name", name == null || name.trim().isEmpty() ? "upload.bin" : name);
        body.put("data_url", dataUrl == null ? "" : dataUrl);
        return request("POST", "/api/customer-chat-upload", body);
    }

    public JSONObject chatThreads(boolean archived) throws Exception {
        return request("GET", "/api/customer-chat-threads?include_archived=" + (archived ? "1" : "0"), null);
    }

    /**
     * threadId must not be null, since it is URL-encoded into the query.
     */
    public JSONObject chatHistory(String threadId) throws Exception {
        return request("GET", "/api/customer-chat-history?thread_id=" + URLEncoder.encode(threadId, "UTF-8"), null);
    }

    /**
     * A null action defaults to "create"; each other null argument leaves its key out of the body
     * instead of sending an empty value.
     */
    public JSONObject chatThread(String action, String threadId, String title, String project) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", action == null ? "create" : action);
        if (threadId != null) body.put("thread_id", threadId);
        if (title != null) body.put("title", title);
        if (project != null) body.put("project_name", project);
        return request("POST", "/api/customer-chat-thread", body);
    }

    public JSONObject syncChatMessage(String threadId, String role, String content, JSONObject meta) throws Exception {
        JSONObject body = new JSONObject();
        body.put("thread_id", threadId);
        body.put("role", role);
        body.put("content", content == null ? "" : content);
        body.put("meta", meta == null ? new JSONObject() : meta);
        return request("POST", "/api/customer-chat-message", body);
    }

    /**
     * Each attachment field is sent only when it is non-empty, so a text-only message carries just
     * thread_id and message.
     */
    public JSONObject richChat(String threadId, String message, String imageDataUrl, String fileDataUrl, String fileName) throws Exception {
        JSONObject body = new JSONObject();
        body.put("thread_id", threadId);
        body.put("message", message == null ? "" : message);
        if (imageDataUrl != null && !imageDataUrl.isEmpty()) body.put("image_data_url", imageDataUrl);
        if (fileDataUrl != null && !fileDataUrl.isEmpty()) body.put("file_data_url", fileDataUrl);
        if (fileName != null && !fileName.isEmpty()) body.put("file_name", fileName);
        return request("POST", "/api/customer-rich-chat", body);
    }

    public JSONObject teamSnapshot() throws Exception { return request("GET", "/api/team-snapshot", null); }

    /**
     * Negative cursors are clamped to zero, so after = -5 requests after_id=0; channelId must not
     * be null because it is URL-encoded.
     */
    public JSONObject teamMessages(String channelId, int after) throws Exception {
        return request("GET", "/api/team-messages?channel_id=" + URLEncoder.encode(channelId, "UTF-8")
            + "&after_id=" + Math.max(0, after), null);
    }

    public JSONObject teamInvite(String email, String role) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email == null ? "" : email);
        body.put("role", role == null ? "member" : role);
        return request("POST", "/api/team-invite", body);
    }

    /**
     * role is optional and omitted when null, while id and action fall back to empty strings.
     */
    public JSONObject teamMember(String userId, String action, String role) throws Exception {
        JSONObject body = new JSONObject().put("target_user_id", userId == null ? "" : userId)
            .put("action", action == null ? "" : action);
        if (role != null) body.put("role", role);
        return request("POST", "/api/team-member", body);
    }

    public JSONObject teamAccept(String code) throws Exception {
        return request("POST", "/api/team-accept", new JSONObject().put("invite_code", code == null ? "" : code));
    }

    public JSONObject teamCreateChannel(String name) throws Exception {
        return request("POST", "/api/team-channel", new JSONObject().put("action", "create")
            .put("name", name == null ? "" : name));
    }

    public JSONObject teamDirect(String userId) throws Exception {
        return request("POST", "/api/team-channel", new JSONObject().put("action", "direct")
            .put("target_user_id", userId == null ? "" : userId));
    }

    public JSONObject teamCreateProject(String name, String description) throws Exception {
        return request("POST", "/api/team-project", new JSONObject().put("action", "create")
            .put("name", name == null ? "" : name)
            .put("description", description == null ? "" : description));
    }

    /**
     * An artifact is attached only when artifactId is positive; 0 or a negative value sends a
     * plain message.
     */
    public JSONObject teamSend(String channelId, String body, int artifactId) throws Exception {
        JSONObject object = new JSONObject();
        object.put("channel_id", channelId == null ? "" : channelId);
        object.put("body", body == null ? "" : body);
        if (artifactId > 0) object.put("attachment_artifact_id", artifactId);
        return request("POST", "/api/team-message", object);
    }

    public JSONObject businessWorkspace() throws Exception {
        return request("GET", "/api/business-workspace", null);
    }

    /**
     * A null status is encoded as an empty query value, so the URL ends in "status=".
     */
    public JSONObject businessInbox(String status) throws Exception {
        return request("GET", "/api/business-inbox?status=" + URLEncoder.encode(status == null ? "" : status, "UTF-8"), null);
    }

    public JSONObject businessSearch(String query) throws Exception {
        return request("GET", "/api/business-search?q=" + URLEncoder.encode(query == null ? "" : query, "UTF-8"), null);
    }

    public JSONObject businessActivity() throws Exception {
        return request("GET", "/api/business-activity", null);
    }

    /**
     * With all set, the body is {"action":"read_all"} and id is ignored; otherwise it is
     * {"action":"read","id":id}.
     */
    public JSONObject markNotification(int id, boolean all) throws Exception {
        JSONObject body = new JSONObject().put("action", all ? "read_all" : "read");
        if (!all) body.put("id", id);
        return request("POST", "/api/business-notification", body);
    }

    /**
     * Null strings become empty strings, except priority, which falls back to "normal".
     */
    public JSONObject createTask(String title, String description, String projectId,
                                 String assignee, String priority, String due,
                                 boolean assignHive) throws Exception {
        return request("POST", "/api/business-task", new JSONObject()
            .put("action", "create")
            .put("title", title == null ? "" : title)
            .put("description", description == null ? "" : description)
            .put("project_id", projectId == null ? "" : projectId)
            .put("assignee_user_id", assignee == null ? "" : assignee)
            .put("priority", priority == null ? "normal" : priority)
            .put("due_at", due == null ? "" : due)
            .put("assigned_to_hive", assignHive));
    }

    public JSONObject updateTask(String taskId, String status) throws Exception {
        return request("POST", "/api/business-task", new JSONObject()
            .put("action", "update")
            .put("task_id", taskId == null ? "" : taskId)
            .put("status", status == null ? "" : status));
    }

    /**
     * previousId is always sent as a number, including zero; a null folder defaults to "/".
     */
    public JSONObject registerWorkspaceFile(int artifactId, String displayName, String projectId,
                                            String folder, int previousId) throws Exception {
        return request("POST", "/api/business-file", new JSONObject()
            .put("artifact_id", artifactId)
            .put("display_name", displayName == null ? "" : displayName)
            .put("project_id", projectId == null ? "" : projectId)
            .put("folder_path", folder == null ? "/" : folder)
            .put("previous_file_id", previousId));
    }

    /**
     * Unlike uploadAttachment, only a null name becomes "upload.bin"; a blank name is sent as
     * given.
     */
    public JSONObject uploadBusinessFile(String name, String dataUrl, String projectId,
                                         String folder, int previousId) throws Exception {
        return request("POST", "/api/business-file-upload", new JSONObject()
            .put("name", name == null ? "upload.bin" : name)
            .put("data_url", dataUrl == null ? "" : dataUrl)
            .put("project_id", projectId == null ? "" : projectId)
            .put("folder_path", folder == null ? "/" : folder)
            .put("previous_file_id", previousId));
    }

    /**
     * A null assistant name falls back to "HIVE", a null company name to an empty string.
     */
    public JSONObject updateOnboarding(int step, boolean completed, String companyName,
                                       String assistantName) throws Exception {
        return request("POST", "/api/business-onboarding", new JSONObject()
            .put("step", step)
            .put("completed", completed)
            .put("company_name", companyName == null ? "" : companyName)
            .put("assistant_name", assistantName == null ? "HIVE" : assistantName));
    }

    public JSONObject setPermission(String role, String key, boolean enabled) throws Exception {
        return request("POST", "/api/business-permission", new JSONObject()
            .put("role", role).put("permission_key", key).put("enabled", enabled));
    }

    /**
     * The category is always "general"; only urgency has a default, "normal".
     */
    public JSONObject createSupport(String subject, String description, String urgency) throws Exception {
        JSONObject body = new JSONObject();
        body.put("category", "general");
        body.put("subject", subject);
        body.put("description", description);
        body.put("urgency", urgency == null ? "normal" : urgency);
        return request("POST", "/api/customer-support", body);
    }

    /**
     * Always requests exactly one seat.
     */
    public JSONObject productRequest(String productSlug) throws Exception {
        return request("POST", "/api/customer-product-request",
            new JSONObject().put("product_slug", productSlug).put("seats", 1));
    }

    /**
     * clearSession runs only after request returns normally, so when the logout call throws, the
     * stored cookie is left in place.
     */
    public JSONObject logout() throws Exception {
        JSONObject result = request("POST", "/api/public-logout", new JSONObject());
        clearSession();
        return result;
    }

    /** Downloads a workspace artifact to the app cache for opening in another app. */
    public File downloadArtifact(int artifactId, String fileName) throws Exception {
        // A null or blank name becomes "hive-bestand-" plus the id, and any character outside
        // letters, digits, dot, underscore and dash becomes "_", so "my report.pdf" is saved as
        // "my_report.pdf".
        String safeName = (fileName == null || fileName.trim().isEmpty()
            ? "hive-bestand-" + artifactId : fileName).replaceAll("[^A-Za-z0-9._-]", "_");
        File folder = new File(context.getCacheDir(), "customer-files");
        // Checking exists first prevents an already present folder, for which mkdirs returns
        // false, from being reported as a failure.
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("cache_dir_failed");
        File target = new File(folder, safeName);
        URL url = new URL(HOST + "/customer-artifact/" + artifactId);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // The 120 second read timeout matches the default used by request for long transfers.
        con.setConnectTimeout(12000); con.setReadTimeout(120000); con.setUseCaches(false);
        con.setRequestProperty("Accept", "*/*");
        con.setRequestProperty("User-Agent", "HIVE-AI-Customer-Android/1.3.0");
        String cookie = cookie(); if (!cookie.isEmpty()) con.setRequestProperty("Cookie", cookie);
        int status = con.getResponseCode();
        // The status is checked before any bytes are written, so an error reply never creates or
        // truncates the target file.
        if (status == 401 || status == 403) { con.disconnect(); throw new UnauthorizedException(); }
        if (status < 200 || status >= 300) { con.disconnect(); throw new IOException("HTTP " + status); }
        // FileOutputStream truncates an existing file with the same sanitized name, so a repeated
        // download replaces the cached copy.
        try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[32 * 1024]; int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        } finally { con.disconnect(); }
        return target;
    }

    /**
     * GET ignores payload; POST sends it as a UTF-8 JSON body, with null sent as "{}". The
     * returned object is the parsed 2xx body, which may be {"ok":false,"error":"invalid_json"}
     * when the body is not JSON.
     */
    public JSONObject request(String method, String path, JSONObject payload) throws Exception {
        URL url = new URL(HOST + path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply is read as the body and then raised as an
        // "HTTP 3xx" Exception unless the body carries an error field.
        con.setInstanceFollowRedirects(false);
        con.setConnectTimeout(12000);
        // Polling a job gets 15 seconds and the admin summary 12; every other path gets 120. For
        // example "/api/mobile-commander/job?id=7" uses 15000 ms and "/api/unified-account" uses
        // 120000 ms.
        int readTimeout = path.startsWith("/api/mobile-commander/job?") ? 15000
            : (path.equals("/api/unified-admin-summary") ? 12000 : 120000);
        con.setReadTimeout(readTimeout);
        con.setRequestMethod(method);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("User-Agent", "HIVE-AI-Customer-Android/1.3.0");
        String cookie = cookie();
        if (!cookie.isEmpty()) con.setRequestProperty("Cookie", cookie);
        // Only the exact string "POST" triggers a body; any other method, including lowercase
        // "post", is sent without one.
        if ("POST".equals(method)) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] body = (payload == null ? "{}" : payload.toString()).getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length equal to the encoded byte count, not the
            // character count, which differs for non-ASCII text.
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = con.getOutputStream()) { os.write(body); }
        }
        int status = con.getResponseCode();
        // The cookie is saved before any status check, so a session set by a failing response is
        // still stored.
        saveSessionCookieFromHeaders(con);
        // From 400 upward the body comes from the error stream so the server's error JSON can
        // still be parsed; a missing stream reads as empty.
        String text = readAll(status >= 400 ? con.getErrorStream() : con.getInputStream());
        con.disconnect();
        JSONObject json;
        // An empty or whitespace-only body parses as an empty object, and unparseable text becomes
        // an ok=false object instead of an exception.
        try { json = new JSONObject(text == null || text.trim().isEmpty() ? "{}" : text); }
        catch (Exception ex) { json = new JSONObject().put("ok", false).put("error", "invalid_json"); }
        // Authorization failures are thrown as UnauthorizedException whatever the body says, so
        // callers can tell them apart from other errors.
        if (status == 401 || status == 403) throw new UnauthorizedException();
        // The message is the body's error field; for example a 500 with no error field throws
        // "HTTP 500".
        if (status < 200 || status >= 300) throw new Exception(json.optString("error", "HTTP " + status));
        return json;
    }

    /**
     * readLine strips line endings and each line is re-joined with '\n', so the result ends with a
     * newline, which the JSON parser ignores.
     */
    private String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line; while ((line = br.readLine()) != null) out.append(line).append('\n');
        }
        return out.toString();
    }

    /**
     * Thrown by request and downloadArtifact for HTTP 401 and 403 only; it carries no message.
     */
    public static class UnauthorizedException extends Exception {}
}
