/*
 * Stand-in for the customer portal and its download server, not the real one: a small HTTP server
 * on 127.0.0.1 that answers every path ApiClient and CustomerUpdateManager call, keeping all data
 * in memory for as long as it runs.
 *
 * - Sign-in is a plain stand-in: the accounts come from the setting portal.accounts
 *   (email:password:role, comma separated; default klant@hive.test:klant123:customer and
 *   beheer@hive.test:beheer123:admin).
 * - The assistant's answer is a plain stand-in computed from the message: its words and length.
 *   A message that contains "analyse" is deferred: the portal hands back a job, and the answer
 *   is ready portal.deferMs milliseconds later (default 3000), in the job and in the chat's history.
 * - Spectrum sensors, the network switchboard and the mobile commander command machines and
 *   devices; here they are plain stand-ins that keep their state (routes, sensor status, jobs that
 *   go from queued to running to done as they are read).
 * - Chats, team, workspace, tasks, files, tickets and product requests do their real work per
 *   account; the update manifest carries the real size and SHA-256 of the file it serves.
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=nl.telrolor.stub.PortalStub
 */
package nl.telrolor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalStub {
    static final String CONFIRMATION = "BEVESTIG";
    private static PortalStub shared;

    private final HttpServer server;
    private final long deferMs = Long.getLong("portal.deferMs", 3000L);
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, JSONObject> jobs = new HashMap<>();
    private final Map<Integer, JSONObject> artifacts = new HashMap<>();
    private final Map<String, JSONObject> routes = new LinkedHashMap<>();
    private final Map<String, JSONObject> sensors = new LinkedHashMap<>();
    private final Map<String, JSONObject> commanderJobs = new LinkedHashMap<>();
    private int nextId = 1;
    /** The update file that is served, and fields that replace those of the manifest. */
    public byte[] apk = "HIVE AI 1.4.0 update package".getBytes(StandardCharsets.UTF_8);
    public final JSONObject manifestOverride = new JSONObject();

    /** One account's own data. */
    private static final class Account {
        final JSONObject user = new JSONObject();
        String password;
        final Map<String, JSONObject> threads = new LinkedHashMap<>();
        final JSONObject team = new JSONObject();
        final JSONObject workspace = new JSONObject();
        final JSONArray tickets = new JSONArray();
        final JSONArray requests = new JSONArray();
    }

    private PortalStub(int port) throws Exception {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The one stand-in of this process, started on a free port; ApiClient and the updates point at it. */
    public static synchronized PortalStub shared() throws Exception {
        if (shared == null) {
            shared = new PortalStub(0);
            System.setProperty("hive.host", shared.url());
            System.setProperty("hive.update.manifest", shared.url() + "/downloads/customer-latest.json");
            System.setProperty("hive.update.history", shared.url() + "/downloads/customer-history.json");
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        PortalStub portal = new PortalStub(Integer.getInteger("portal.port", 8787));
        System.out.println("Portal stand-in at " + portal.url() + " (start the app with -Dhive.host=" + portal.url() + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Forgets all data and starts again from the accounts in the settings. */
    public synchronized void reset() throws Exception {
        accounts.clear();
        sessions.clear();
        jobs.clear();
        artifacts.clear();
        routes.clear();
        sensors.clear();
        commanderJobs.clear();
        nextId = 1;
        for (String key : toList(manifestOverride.names())) manifestOverride.remove(key);
        for (String entry : System.getProperty("portal.accounts",
                "klant@hive.test:klant123:customer,beheer@hive.test:beheer123:admin").split(",")) {
            String[] parts = entry.trim().split(":");
            Account account = new Account();
            account.password = parts[1];
            account.user.put("user_id", "u" + (accounts.size() + 1)).put("email", parts[0])
                    .put("username", parts[0].split("@")[0]).put("display_name", parts[0].split("@")[0])
                    .put("role", parts.length > 2 ? parts[2] : "customer");
            account.team.put("members", new JSONArray().put(new JSONObject().put("user_id", account.user.get("user_id"))
                    .put("email", parts[0]).put("role", "owner")))
                    .put("channels", new JSONArray()).put("projects", new JSONArray()).put("invites", new JSONArray())
                    .put("messages", new JSONArray());
            account.workspace.put("company_name", "").put("assistant_name", "HIVE").put("onboarding_step", 0)
                    .put("onboarding_completed", false).put("tasks", new JSONArray()).put("files", new JSONArray())
                    .put("notifications", new JSONArray()).put("activity", new JSONArray()).put("permissions", new JSONObject());
            accounts.put(parts[0].toLowerCase(Locale.ROOT), account);
        }
        for (String service : new String[]{"chat", "updates", "team"}) {
            routes.put(service, new JSONObject().put("service", service).put("route", "primary")
                    .put("routes", new JSONArray().put("primary").put("backup")));
        }
        sensors.put("s1", new JSONObject().put("id", "s1").put("name", "Dakantenne").put("status", "idle"));
        sensors.put("s2", new JSONObject().put("id", "s2").put("name", "Kelderscanner").put("status", "idle"));
    }

    /** Serves a path with a handler of the caller's, beside the portal's own paths. */
    public void serve(String path, com.sun.net.httpserver.HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Drops every deferred-answer job, as a portal restart would; the answers stay in the histories. */
    public synchronized void dropJobs() {
        jobs.clear();
    }

    private static List<String> toList(JSONArray names) {
        List<String> out = new ArrayList<>();
        for (int i = 0; names != null && i < names.length(); i++) out.add(names.optString(i));
        return out;
    }

    // ---- HTTP ----

    private static final class Reply extends Exception {
        final int status;

        Reply(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JSONObject in = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(read(exchange.getRequestBody())) : new JSONObject();
            synchronized (this) {
                if (path.startsWith("/customer-artifact/")) {
                    JSONObject artifact = artifacts.get(Integer.parseInt(path.substring(19)));
                    if (artifact == null || artifact.opt("owner") != account(exchange)) throw new Reply(404, "artifact_not_found");
                    body = (byte[]) artifact.get("data");
                    type = artifact.optString("mime");
                } else if (path.startsWith("/downloads/") && path.endsWith(".apk")) {
                    body = apk;
                    type = "application/vnd.android.package-archive";
                } else {
                    body = route(exchange, path, query, in).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = e instanceof Reply ? ((Reply) e).status : 400;
            body = ("{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        String text = out.toString(StandardCharsets.UTF_8);
        return text.isBlank() ? "{}" : text;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            out.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private Account account(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            if (cookie.trim().startsWith("hive_session=")) return sessions.get(cookie.trim().substring(13));
        }
        return null;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private JSONObject route(HttpExchange exchange, String path, Map<String, String> query, JSONObject in) throws Exception {
        switch (path) {
            case "/downloads/customer-latest.json": return manifest();
            case "/downloads/customer-history.json": return new JSONObject().put("items", new JSONArray()
                    .put(new JSONObject().put("versionName", "1.4.0").put("date", "2026-12-01").put("notes", "Snellere chats en uitgestelde antwoorden."))
                    .put(new JSONObject().put("versionName", "1.3.0").put("date", "2026-10-15").put("notes", "Beheerconsole en updates.")));
            case "/api/public-login": return login(exchange, in);
            default: break;
        }
        Account me = account(exchange);
        if (me == null) throw new Reply(401, "not_signed_in");
        if (path.startsWith("/api/admin-") || path.startsWith("/api/unified-admin") || path.startsWith("/api/hive-network")
                || path.startsWith("/api/mobile-commander/")) {
            if (!"admin".equals(me.user.optString("role"))) throw new Reply(403, "admin_only");
            return admin(path, query, in);
        }
        if (path.startsWith("/api/team-")) return team(me, path, query, in);
        if (path.startsWith("/api/business-")) return business(me, path, query, in);
        switch (path) {
            case "/api/public-logout":
                sessions.values().removeIf(account -> account == me);
                return ok();
            case "/api/unified-account":
                return ok().put("user", me.user).put("theme", new JSONObject().put("background", "#101418")
                        .put("surface", "#1C232B").put("text", "#F2F5F7").put("muted", "#9AA7B2")
                        .put("accent", "#F5B300").put("accent_text", "#101418").put("user_bubble", "#2A3440")
                        .put("assistant_bubble", "#1C232B"));
            case "/api/customer-assistant": {
                int count = 0;
                for (JSONObject thread : me.threads.values()) count += visible(thread).length();
                return ok().put("assistant", new JSONObject().put("name", me.workspace.optString("assistant_name"))
                        .put("threads", me.threads.size()).put("messages", count));
            }
            case "/api/customer-work":
                return ok().put("tasks", filter(me.workspace.getJSONArray("tasks"), "status", "open"))
                        .put("projects", me.team.getJSONArray("projects"));
            case "/api/customer-service":
                return ok().put("products", products()).put("requests", me.requests);
            case "/api/customer-support":
                if (!"POST".equals(exchange.getRequestMethod())) return ok().put("tickets", me.tickets);
                if (in.optString("subject").isBlank()) throw new Reply(400, "subject_required");
                JSONObject ticket = new JSONObject().put("ticket_id", "T" + nextId++).put("category", in.optString("category"))
                        .put("subject", in.optString("subject")).put("description", in.optString("description"))
                        .put("urgency", in.optString("urgency")).put("status", "open");
                me.tickets.put(ticket);
                return ok().put("ticket", ticket);
            case "/api/customer-product-request": {
                JSONObject product = find(products(), "slug", in.optString("product_slug"));
                if (product == null) throw new Reply(404, "product_not_found");
                JSONObject request = new JSONObject().put("request_id", "R" + nextId++).put("product_slug", product.get("slug"))
                        .put("seats", in.optInt("seats", 1)).put("status", "requested");
                me.requests.put(request);
                return ok().put("request", request);
            }
            default:
                return chat(me, path, query, in);
        }
    }

    private JSONObject login(HttpExchange exchange, JSONObject in) throws Exception {
        Account account = accounts.get(in.optString("log").trim().toLowerCase(Locale.ROOT));
        if (account == null || !account.password.equals(in.optString("pwd"))) {
            throw new IllegalArgumentException("Onjuist e-mailadres of wachtwoord.");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, account);
        exchange.getResponseHeaders().add("Set-Cookie", "hive_session=" + session + "; Path=/; HttpOnly");
        return ok().put("user", account.user);
    }

    private JSONObject manifest() throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format(Locale.US, "%02x", b));
        JSONObject manifest = new JSONObject().put("packageName", "nl.telrolor.customer").put("versionCode", 14)
                .put("versionName", "1.4.0").put("apkUrl", url() + "/downloads/HIVE-AI-1.4.0.apk")
                .put("bytes", apk.length).put("sha256", sha.toString())
                .put("historyUrl", url() + "/downloads/customer-history.json");
        for (String key : toList(manifestOverride.names())) manifest.put(key, manifestOverride.get(key));
        return manifest;
    }

    // ---- Chat ----

    /** The assistant's answer, computed from the message. */
    public static String answerOf(String message) {
        String text = message.trim();
        int words = text.isEmpty() ? 0 : text.split("\\s+").length;
        return "HIVE: je bericht \"" + text + "\" telt " + words + (words == 1 ? " woord" : " woorden")
                + " en " + text.length() + " tekens.";
    }

    private JSONObject thread(Account me, String id, boolean create, String title) throws Exception {
        JSONObject thread = me.threads.get(id);
        if (thread == null && create) {
            String threadId = id == null || id.isEmpty() ? "chat-" + UUID.randomUUID() : id;
            thread = new JSONObject().put("thread_id", threadId).put("title", title).put("project_name", "")
                    .put("status", "active").put("messages", new JSONArray()).put("updated_at", System.nanoTime());
            me.threads.put(threadId, thread);
        }
        return thread;
    }

    private static JSONObject message(JSONObject thread, String role, String content) throws Exception {
        JSONObject message = new JSONObject().put("role", role).put("content", content);
        thread.getJSONArray("messages").put(message);
        thread.put("updated_at", System.nanoTime());
        return message;
    }

    /** The messages that are there now: a deferred answer shows once it is ready. */
    private static JSONArray visible(JSONObject thread) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray messages = thread.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.optLong("ready_at") <= System.currentTimeMillis()) {
                out.put(new JSONObject().put("role", message.get("role")).put("content", message.get("content")));
            }
        }
        return out;
    }

    private JSONObject chat(Account me, String path, Map<String, String> query, JSONObject in) throws Exception {
        switch (path) {
            case "/api/customer-chat": {
                String text = in.optString("message");
                if (text.isBlank()) throw new Reply(400, "message_required");
                JSONObject thread = thread(me, in.optString("thread_id"), true, text.length() > 40 ? text.substring(0, 40) : text);
                message(thread, "user", text);
                JSONObject reply = message(thread, "assistant", answerOf(text));
                JSONObject out = ok().put("thread_id", thread.get("thread_id"));
                if (!text.toLowerCase(Locale.ROOT).contains("analyse")) return out.put("reply", reply.get("content"));
                String token = UUID.randomUUID().toString();
                reply.put("ready_at", System.currentTimeMillis() + deferMs);
                jobs.put(token, new JSONObject().put("thread_id", thread.get("thread_id")).put("message", reply));
                return out.put("deferred", true).put("job", new JSONObject().put("id", token).put("token", token).put("status", "running"));
            }
            case "/api/customer-chat-preview": {
                String action = in.optString("action");
                if (action.equals("status") || action.equals("finish")) {
                    JSONObject job = jobs.get(in.optString("token"));
                    if (job == null || !job.getString("thread_id").equals(in.optString("thread_id"))) throw new Reply(404, "job_not_found");
                    JSONObject reply = job.getJSONObject("message");
                    boolean done = reply.optLong("ready_at") <= System.currentTimeMillis();
                    if (action.equals("status")) return ok().put("status", done ? "done" : "running");
                    if (!done) throw new Reply(409, "not_ready");
                    jobs.remove(in.optString("token"));
                    return ok().put("status", "done").put("reply", reply.get("content"));
                }
                return ok().put("thread_id", in.optString("thread_id")).put("preview", answerOf(in.optString("draft")))
                        .put("history_length", in.optJSONArray("history") == null ? 0 : in.getJSONArray("history").length());
            }
            case "/api/customer-chat-threads": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject thread : me.threads.values()) {
                    if ("1".equals(query.get("include_archived")) || !"archived".equals(thread.optString("status"))) {
                        list.add(new JSONObject().put("thread_id", thread.get("thread_id")).put("title", thread.get("title"))
                                .put("project_name", thread.get("project_name")).put("status", thread.get("status")));
                    }
                }
                java.util.Collections.reverse(list);
                return ok().put("threads", new JSONArray(list));
            }
            case "/api/customer-chat-history": {
                JSONObject thread = thread(me, query.get("thread_id"), false, null);
                if (thread == null) throw new Reply(404, "thread_not_found");
                return ok().put("thread_id", thread.get("thread_id")).put("messages", visible(thread));
            }
            case "/api/customer-chat-thread": {
                String action = in.optString("action");
                JSONObject thread = thread(me, in.optString("thread_id"), action.equals("create"), in.optString("title", "Nieuwe chat"));
                if (thread == null) throw new Reply(404, "thread_not_found");
                if (action.equals("delete")) {
                    me.threads.remove(thread.getString("thread_id"));
                    return ok().put("deleted", thread.get("thread_id"));
                }
                if (in.has("title") && !in.optString("title").isBlank()) thread.put("title", in.optString("title"));
                if (in.has("project_name")) thread.put("project_name", in.optString("project_name"));
                if (action.equals("archive")) thread.put("status", "archived");
                return ok().put("thread", new JSONObject().put("thread_id", thread.get("thread_id"))
                        .put("title", thread.get("title")).put("project_name", thread.get("project_name")).put("status", thread.get("status")));
            }
            case "/api/customer-chat-message": {
                JSONObject thread = thread(me, in.optString("thread_id"), true, "Nieuwe chat");
                message(thread, in.optString("role", "user"), in.optString("content")).put("meta", in.optJSONObject("meta"));
                return ok().put("thread_id", thread.get("thread_id")).put("count", thread.getJSONArray("messages").length());
            }
            case "/api/customer-chat-upload": {
                JSONObject artifact = store(me, in.optString("name"), in.optString("data_url"));
                return ok().put("artifact_id", artifact.get("artifact_id")).put("name", artifact.get("name")).put("bytes", artifact.get("bytes"));
            }
            case "/api/customer-rich-chat": {
                JSONObject thread = thread(me, in.optString("thread_id"), true, "Nieuwe chat");
                String text = in.optString("message");
                JSONObject out = ok().put("thread_id", thread.get("thread_id"));
                for (String key : new String[]{"image_data_url", "file_data_url"}) {
                    if (in.has(key)) {
                        JSONObject artifact = store(me, in.optString("file_name", key.startsWith("image") ? "afbeelding" : "bestand"), in.getString(key));
                        out.put("artifact_id", artifact.get("artifact_id"));
                        text += " [bijlage " + artifact.get("name") + ", " + artifact.get("bytes") + " bytes]";
                    }
                }
                message(thread, "user", text);
                return out.put("reply", message(thread, "assistant", answerOf(text)).get("content"));
            }
            default:
                throw new Reply(404, "not_found");
        }
    }

    /** Keeps the bytes of a data URL as an artifact of this account. */
    private JSONObject store(Account me, String name, String dataUrl) throws Exception {
        int comma = dataUrl.indexOf(',');
        if (!dataUrl.startsWith("data:") || comma < 0) throw new Reply(400, "invalid_data_url");
        String meta = dataUrl.substring(5, comma);
        byte[] data = meta.endsWith(";base64") ? Base64.getDecoder().decode(dataUrl.substring(comma + 1))
                : URLDecoder.decode(dataUrl.substring(comma + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
        int id = nextId++;
        JSONObject artifact = new JSONObject().put("artifact_id", id).put("name", name).put("bytes", data.length)
                .put("mime", meta.replace(";base64", "").isEmpty() ? "application/octet-stream" : meta.replace(";base64", ""))
                .put("owner", me).put("data", data);
        artifacts.put(id, artifact);
        return artifact;
    }

    // ---- Team ----

    private Account teamOf(Account me) {
        return me.team.has("joined") ? (Account) me.team.opt("joined") : me;
    }

    private JSONObject team(Account me, String path, Map<String, String> query, JSONObject in) throws Exception {
        JSONObject team = teamOf(me).team;
        switch (path) {
            case "/api/team-snapshot":
                return ok().put("members", team.get("members")).put("channels", team.get("channels"))
                        .put("projects", team.get("projects")).put("invites", team.get("invites"));
            case "/api/team-messages": {
                if (find(team.getJSONArray("channels"), "channel_id", query.get("channel_id")) == null) throw new Reply(404, "channel_not_found");
                JSONArray out = new JSONArray();
                JSONArray messages = team.getJSONArray("messages");
                int after = Integer.parseInt(query.getOrDefault("after_id", "0"));
                if (after < 0) throw new Reply(400, "invalid_after_id");
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    if (message.getString("channel_id").equals(query.get("channel_id")) && message.getInt("id") > after) out.put(message);
                }
                return ok().put("messages", out);
            }
            case "/api/team-invite": {
                if (!in.optString("email").contains("@")) throw new Reply(400, "invalid_email");
                JSONObject invite = new JSONObject().put("invite_code", UUID.randomUUID().toString().substring(0, 8))
                        .put("email", in.optString("email")).put("role", in.optString("role")).put("status", "pending");
                team.getJSONArray("invites").put(invite);
                return ok().put("invite", invite);
            }
            case "/api/team-accept":
                for (Account owner : accounts.values()) {
                    JSONObject invite = find(owner.team.getJSONArray("invites"), "invite_code", in.optString("invite_code"));
                    if (invite == null || !"pending".equals(invite.optString("status"))) continue;
                    invite.put("status", "accepted");
                    JSONObject member = new JSONObject().put("user_id", me.user.get("user_id")).put("email", me.user.get("email"))
                            .put("role", invite.get("role"));
                    owner.team.getJSONArray("members").put(member);
                    me.team.put("joined", owner);
                    return ok().put("member", member);
                }
                throw new Reply(404, "invite_not_found");
            case "/api/team-member": {
                JSONArray members = team.getJSONArray("members");
                JSONObject member = find(members, "user_id", in.optString("target_user_id"));
                if (member == null) throw new Reply(404, "member_not_found");
                if ("remove".equals(in.optString("action"))) {
                    for (int i = 0; i < members.length(); i++) if (members.getJSONObject(i) == member) members.remove(i);
                } else if ("role".equals(in.optString("action")) && in.has("role")) {
                    member.put("role", in.getString("role"));
                } else {
                    throw new Reply(400, "unknown_action");
                }
                return ok().put("members", members);
            }
            case "/api/team-channel": {
                JSONArray channels = team.getJSONArray("channels");
                String name = in.optString("name");
                if ("direct".equals(in.optString("action"))) {
                    JSONObject member = find(team.getJSONArray("members"), "user_id", in.optString("target_user_id"));
                    if (member == null) throw new Reply(404, "member_not_found");
                    name = "direct:" + member.get("email");
                    JSONObject existing = find(channels, "name", name);
                    if (existing != null) return ok().put("channel", existing);
                } else if (name.isBlank()) {
                    throw new Reply(400, "name_required");
                }
                JSONObject channel = new JSONObject().put("channel_id", "c" + nextId++).put("name", name)
                        .put("kind", in.optString("action"));
                channels.put(channel);
                return ok().put("channel", channel);
            }
            case "/api/team-project": {
                if (in.optString("name").isBlank()) throw new Reply(400, "name_required");
                JSONObject project = new JSONObject().put("project_id", "p" + nextId++).put("name", in.optString("name"))
                        .put("description", in.optString("description"));
                team.getJSONArray("projects").put(project);
                return ok().put("project", project);
            }
            case "/api/team-message": {
                if (find(team.getJSONArray("channels"), "channel_id", in.optString("channel_id")) == null) throw new Reply(404, "channel_not_found");
                JSONObject message = new JSONObject().put("id", nextId++).put("channel_id", in.optString("channel_id"))
                        .put("author", me.user.get("email")).put("body", in.optString("body"));
                if (in.has("attachment_artifact_id")) {
                    JSONObject artifact = artifacts.get(in.getInt("attachment_artifact_id"));
                    if (artifact == null) throw new Reply(404, "artifact_not_found");
                    message.put("attachment_artifact_id", artifact.get("artifact_id")).put("attachment_name", artifact.get("name"));
                }
                team.getJSONArray("messages").put(message);
                return ok().put("message", message);
            }
            default:
                throw new Reply(404, "not_found");
        }
    }

    // ---- Business workspace ----

    private void activity(JSONObject workspace, String text) throws Exception {
        workspace.getJSONArray("activity").put(new JSONObject().put("at", System.currentTimeMillis()).put("text", text));
    }

    private JSONObject business(Account me, String path, Map<String, String> query, JSONObject in) throws Exception {
        JSONObject workspace = me.workspace;
        JSONArray tasks = workspace.getJSONArray("tasks");
        JSONArray files = workspace.getJSONArray("files");
        switch (path) {
            case "/api/business-workspace":
                return ok().put("workspace", workspace);
            case "/api/business-inbox":
                return ok().put("items", query.getOrDefault("status", "").isEmpty() ? tasks : filter(tasks, "status", query.get("status")));
            case "/api/business-search": {
                String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                JSONArray foundTasks = new JSONArray();
                JSONArray foundFiles = new JSONArray();
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject task = tasks.getJSONObject(i);
                    if ((task.optString("title") + " " + task.optString("description")).toLowerCase(Locale.ROOT).contains(q)) foundTasks.put(task);
                }
                for (int i = 0; i < files.length(); i++) {
                    if (files.getJSONObject(i).optString("display_name").toLowerCase(Locale.ROOT).contains(q)) foundFiles.put(files.get(i));
                }
                return ok().put("tasks", foundTasks).put("files", foundFiles);
            }
            case "/api/business-activity":
                return ok().put("activity", workspace.getJSONArray("activity"));
            case "/api/business-notification": {
                JSONArray notifications = workspace.getJSONArray("notifications");
                int unread = 0;
                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject notification = notifications.getJSONObject(i);
                    if ("read_all".equals(in.optString("action")) || notification.getInt("id") == in.optInt("id", -1)) notification.put("read", true);
                    if (!notification.getBoolean("read")) unread++;
                }
                return ok().put("unread", unread);
            }
            case "/api/business-task": {
                if ("update".equals(in.optString("action"))) {
                    JSONObject task = find(tasks, "task_id", in.optString("task_id"));
                    if (task == null) throw new Reply(404, "task_not_found");
                    task.put("status", in.optString("status"));
                    activity(workspace, "Taak " + task.get("title") + ": " + in.optString("status"));
                    return ok().put("task", task);
                }
                if (in.optString("title").isBlank()) throw new Reply(400, "title_required");
                JSONObject task = new JSONObject(in.toString()).put("task_id", "t" + nextId++).put("status", "open");
                task.remove("action");
                tasks.put(task);
                workspace.getJSONArray("notifications").put(new JSONObject().put("id", nextId++)
                        .put("text", "Nieuwe taak: " + task.get("title")).put("read", false));
                activity(workspace, "Taak aangemaakt: " + task.get("title"));
                return ok().put("task", task);
            }
            case "/api/business-file-upload": {
                JSONObject artifact = store(me, in.optString("name"), in.optString("data_url"));
                return ok().put("file", register(me, artifact, in.optString("name"), in));
            }
            case "/api/business-file": {
                JSONObject artifact = artifacts.get(in.optInt("artifact_id"));
                if (artifact == null || artifact.opt("owner") != me) throw new Reply(404, "artifact_not_found");
                return ok().put("file", register(me, artifact, in.optString("display_name"), in));
            }
            case "/api/business-onboarding":
                workspace.put("onboarding_step", in.optInt("step")).put("onboarding_completed", in.optBoolean("completed"))
                        .put("company_name", in.optString("company_name")).put("assistant_name", in.optString("assistant_name"));
                activity(workspace, "Onboarding stap " + in.optInt("step"));
                return ok().put("workspace", workspace);
            case "/api/business-permission": {
                JSONObject permissions = workspace.getJSONObject("permissions");
                if (!permissions.has(in.optString("role"))) permissions.put(in.optString("role"), new JSONObject());
                permissions.getJSONObject(in.optString("role")).put(in.optString("permission_key"), in.optBoolean("enabled"));
                return ok().put("permissions", permissions);
            }
            default:
                throw new Reply(404, "not_found");
        }
    }

    /** A workspace file; one that names a previous file is its next version. */
    private JSONObject register(Account me, JSONObject artifact, String name, JSONObject in) throws Exception {
        JSONArray files = me.workspace.getJSONArray("files");
        int version = 1;
        if (in.optInt("previous_file_id") > 0) {
            JSONObject previous = find(files, "file_id", String.valueOf(in.optInt("previous_file_id")));
            if (previous == null) throw new Reply(404, "previous_file_not_found");
            version = previous.getInt("version") + 1;
        }
        JSONObject file = new JSONObject().put("file_id", nextId++).put("artifact_id", artifact.get("artifact_id"))
                .put("display_name", name.isBlank() ? artifact.get("name") : name).put("project_id", in.optString("project_id"))
                .put("folder_path", in.optString("folder_path")).put("version", version).put("previous_file_id", in.optInt("previous_file_id"));
        files.put(file);
        activity(me.workspace, "Bestand " + file.get("display_name") + " versie " + version);
        return file;
    }

    // ---- Admin ----

    private JSONObject admin(String path, Map<String, String> query, JSONObject in) throws Exception {
        switch (path) {
            case "/api/unified-admin-summary": {
                int tickets = 0;
                int chats = 0;
                JSONArray rows = new JSONArray();
                for (Account account : accounts.values()) {
                    tickets += filter(account.tickets, "status", "open").length();
                    chats += account.threads.size();
                    rows.put(new JSONObject().put("label", account.user.get("email")).put("value", account.threads.size() + " chats"));
                }
                JSONArray items = new JSONArray();
                for (JSONObject route : routes.values()) {
                    String other = "primary".equals(route.getString("route")) ? "backup" : "primary";
                    items.put(new JSONObject().put("title", "Dienst " + route.get("service")).put("service", route.get("service"))
                            .put("route", route.get("route")).put("alternate_route", other).put("action", "restart-" + route.get("service")));
                }
                for (JSONObject job : commanderJobs.values()) {
                    items.put(new JSONObject().put("title", "Job " + job.get("job_id")).put("job_id", job.get("job_id"))
                            .put("action", job.get("action")).put("state", job.get("state")));
                }
                return ok().put("title", "HIVE beheer").put("summary", new JSONObject().put("accounts", accounts.size())
                        .put("chats", chats).put("open_tickets", tickets).put("jobs", commanderJobs.size())).put("items", items)
                        .put("executive", new JSONObject().put("figures", new JSONArray()
                                .put(new JSONObject().put("label", "Klanten").put("value", accounts.size()))
                                .put(new JSONObject().put("label", "Open tickets").put("value", tickets))).put("rows", rows));
            }
            case "/api/hive-network-switchboard": {
                if (!in.has("service")) return ok().put("services", new JSONArray(routes.values()));
                JSONObject route = routes.get(in.getString("service"));
                if (route == null) throw new Reply(404, "service_not_found");
                if (!toList(route.getJSONArray("routes")).contains(in.optString("route"))) throw new Reply(400, "unknown_route");
                JSONObject change = new JSONObject().put("service", route.get("service")).put("from", route.get("route")).put("to", in.get("route"));
                if (in.optBoolean("dry_run")) return ok().put("dry_run", true).put("change", change).put("confirmation", CONFIRMATION);
                if (!CONFIRMATION.equals(in.optString("confirmation"))) throw new Reply(400, "confirmation_required");
                route.put("route", in.get("route"));
                return ok().put("dry_run", false).put("change", change).put("route", route.get("route"));
            }
            case "/api/mobile-commander/cluster":
                return ok().put("nodes", new JSONArray().put(new JSONObject().put("name", "hive-node-1").put("state", "online"))
                        .put(new JSONObject().put("name", "hive-node-2").put("state", "online")));
            case "/api/mobile-commander/health":
                return ok().put("status", "ok").put("jobs", commanderJobs.size());
            case "/api/mobile-commander/jobs":
                return ok().put("jobs", new JSONArray(commanderJobs.values()));
            case "/api/mobile-commander/job": {
                JSONObject job = commanderJobs.get(query.get("id"));
                if (job == null) throw new Reply(404, "job_not_found");
                String[] states = {"queued", "running", "done"};
                int next = Math.min(states.length - 1, java.util.Arrays.asList(states).indexOf(job.getString("state")) + 1);
                JSONObject seen = new JSONObject(job.toString());
                job.put("state", states[next]);
                return ok().put("job", seen);
            }
            case "/api/mobile-commander/start": {
                if (in.optString("action").isBlank()) throw new Reply(400, "action_required");
                if (!CONFIRMATION.equals(in.optString("confirmation"))) throw new Reply(400, "confirmation_required");
                JSONObject job = new JSONObject().put("job_id", "job-" + nextId++).put("action", in.getString("action")).put("state", "queued");
                commanderJobs.put(job.getString("job_id"), job);
                return ok().put("job", job);
            }
            case "/api/admin-spectrum":
                return ok().put("sensors", new JSONArray(sensors.values()));
            case "/api/admin-spectrum-control": {
                JSONObject sensor = sensors.get(in.optString("sensor_id"));
                if (sensor == null) throw new Reply(404, "sensor_not_found");
                String action = in.optString("action");
                if (!action.equals("start") && !action.equals("stop")) throw new Reply(400, "unknown_action");
                sensor.put("status", action.equals("start") ? "active" : "idle");
                return ok().put("sensor", sensor).put("message", sensor.get("name") + (action.equals("start") ? " is actief" : " staat stil"));
            }
            default:
                throw new Reply(404, "not_found");
        }
    }

    // ---- Helpers ----

    private static JSONArray products() throws Exception {
        return new JSONArray().put(new JSONObject().put("slug", "hive-chat").put("name", "HIVE Chat"))
                .put(new JSONObject().put("slug", "hive-team").put("name", "HIVE Team"));
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optString(key).equals(value)) return item;
        }
        return null;
    }

    private static JSONArray filter(JSONArray items, String key, String value) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) out.put(items.get(i));
        }
        return out;
    }
}
