/*
 * Keeps each user's chat threads as one JSON array string in a private SharedPreferences file,
 * next to the id of the user's active thread. Every operation reads the whole array, changes it in
 * memory and writes it all back. The active-thread methods first resolve the active id, then
 * search the array for it. newChat puts the new thread first and caps the list. mergeServerThreads
 * folds server thread metadata into local threads while keeping their local messages.
 */
package nl.telrolor.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lokale chatgeschiedenis voor Hive Chat, per gebruiker opgeslagen.
 */
final class CustomerChatStore {
    /**
     * One preferences file is shared by all users; key() keeps their entries apart.
     */
    private static final String PREFS = "hive_customer_chats";

    private CustomerChatStore() {
    }

    /**
     * A missing key or unparsable JSON gives an empty array instead of an exception, so callers
     * never see a parse error.
     */
    static JSONArray list(Context context, String username) {
        try {
            return new JSONArray(prefs(context).getString(key(username, "threads"), "[]"));
        } catch (Exception exc) {
            return new JSONArray();
        }
    }

    /**
     * Falls back to the first thread's id when no active id is stored, and returns "" when there
     * is neither. A stored id is not checked against the list here; active() handles a stale id.
     */
    static String activeId(Context context, String username) {
        String active = prefs(context).getString(key(username, "active"), "");
        JSONArray threads = list(context, username);
        if (active.isEmpty() && threads.length() > 0) {
            return threads.optJSONObject(0).optString("id", "");
        }
        return active;
    }

    /**
     * When no thread matches (empty list, or the stored id was deleted), this creates, saves and
     * activates a fresh default chat. So this read has side effects and never returns null.
     */
    static JSONObject active(Context context, String username) {
        String activeId = activeId(context, username);
        JSONArray threads = list(context, username);
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            if (thread != null && activeId.equals(thread.optString("id", ""))) return thread;
        }
        return newChat(context, username, "Nieuwe chat", "");
    }

    /**
     * A blank or null title becomes "Nieuwe chat" and a null project becomes "". The id gets a
     * random UUID, so repeated calls never collide.
     */
    static JSONObject newChat(Context context, String username, String title, String project) {
        JSONArray threads = list(context, username);
        JSONObject thread = new JSONObject();
        try {
            thread.put("id", "chat-" + UUID.randomUUID().toString());
            thread.put("title", title == null || title.trim().isEmpty() ? "Nieuwe chat" : title.trim());
            thread.put("project", project == null ? "" : project.trim());
            thread.put("created_at", System.currentTimeMillis());
            thread.put("updated_at", System.currentTimeMillis());
            thread.put("messages", new JSONArray());

            JSONArray next = new JSONArray();
            next.put(thread);
            // Copies at most 19 older threads after the new one, so the list holds at most 20. For
            // example, with 25 stored threads, indexes 0 to 18 survive and the 6 last ones are
            // dropped.
            for (int i = 0; i < Math.min(threads.length(), 19); i++) {
                next.put(threads.optJSONObject(i));
            }
            save(context, username, next);
            // The new thread becomes active. If a put throws, the partly built object is still
            // returned.
            prefs(context).edit().putString(key(username, "active"), thread.optString("id", "")).apply();
        } catch (Exception ignored) {
        }
        return thread;
    }

    static void setActive(Context context, String username, String id) {
        // A null id is stored as "", which makes activeId fall back to the first thread.
        prefs(context).edit().putString(key(username, "active"), id == null ? "" : id).apply();
    }

    static JSONArray messages(Context context, String username) {
        // Goes through active(), so reading messages can create and save an empty chat when none
        // exists.
        JSONObject active = active(context, username);
        JSONArray messages = active.optJSONArray("messages");
        return messages == null ? new JSONArray() : messages;
    }

    /**
     * Order is kept. Only the thread whose id equals the active id gets the new messages and a
     * fresh updated_at. If nothing matches, the array is saved unchanged.
     */
    static void saveMessages(Context context, String username, JSONArray messages) {
        JSONArray threads = list(context, username);
        String activeId = activeId(context, username);
        JSONArray next = new JSONArray();
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            if (thread == null) continue;
            if (activeId.equals(thread.optString("id", ""))) {
                try {
                    thread.put("messages", messages == null ? new JSONArray() : messages);
                    thread.put("updated_at", System.currentTimeMillis());
                } catch (Exception ignored) {
                }
            }
            next.put(thread);
        }
        save(context, username, next);
    }

    /**
     * A blank title keeps the old one. A null project keeps the old one, while "" clears it.
     */
    static void renameActive(Context context, String username, String title, String project) {
        JSONArray threads = list(context, username);
        String activeId = activeId(context, username);
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            if (thread == null || !activeId.equals(thread.optString("id", ""))) continue;
            try {
                if (title != null && !title.trim().isEmpty()) thread.put("title", title.trim());
                if (project != null) thread.put("project", project.trim());
                thread.put("updated_at", System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        }
        save(context, username, threads);
    }

    /**
     * After removal, the first remaining thread becomes active. An empty list stores "", so the
     * next active() call creates a new chat.
     */
    static void deleteActive(Context context, String username) {
        JSONArray threads = list(context, username);
        String activeId = activeId(context, username);
        JSONArray next = new JSONArray();
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            if (thread == null || activeId.equals(thread.optString("id", ""))) continue;
            next.put(thread);
        }
        save(context, username, next);
        String replacement = next.length() > 0 ? next.optJSONObject(0).optString("id", "") : "";
        prefs(context).edit().putString(key(username, "active"), replacement).apply();
    }

    /**
     * Server entries come first, in server order, matched on thread_id. A local thread with the
     * same id is reused, so its messages, created_at and updated_at survive and only title,
     * project and status are overwritten. Local-only threads follow in their old order. Example:
     * server [B, C] and local [A, B] give [B with local messages, C empty, A].
     */
    static void mergeServerThreads(Context context, String username, JSONArray serverThreads) {
        JSONArray local = list(context, username);
        JSONArray merged = new JSONArray();
        for (int i = 0; i < serverThreads.length(); i++) {
            JSONObject remote = serverThreads.optJSONObject(i);
            if (remote == null) continue;
            String id = remote.optString("thread_id", "");
            // Server entries without a thread_id are skipped entirely.
            if (id.isEmpty()) continue;
            JSONObject existing = null;
            for (int j = 0; j < local.length(); j++) {
                JSONObject candidate = local.optJSONObject(j);
                if (candidate != null && id.equals(candidate.optString("id", ""))) {
                    existing = candidate;
                    break;
                }
            }
            JSONObject item = existing == null ? new JSONObject() : existing;
            try {
                item.put("id", id);
                // JSONObject.isNull is also true for a missing key, so an absent or null title
                // falls back to the default name.
                item.put("title", remote.isNull("title") ? "Nieuwe chat" : remote.optString("title"));
                item.put("project", remote.isNull("project_name") ? "" : remote.optString("project_name"));
                item.put("status", remote.optString("status", "active"));
                // New threads from the server start with no messages until replaceMessages fills
                // them.
                if (!item.has("messages")) item.put("messages", new JSONArray());
                merged.put(item);
            } catch (Exception ignored) {
            }
        }
        // Keeps local threads the server did not list, with no limit on the total count.
        for (int i = 0; i < local.length(); i++) {
            JSONObject existing = local.optJSONObject(i);
            if (existing == null) continue;
            String id = existing.optString("id", "");
            boolean seen = false;
            for (int j = 0; j < merged.length(); j++) {
                JSONObject item = merged.optJSONObject(j);
                if (item != null && id.equals(item.optString("id", ""))) {
                    seen = true;
                    break;
                }
            }
            if (!seen) merged.put(existing);
        }
        save(context, username, merged);
    }

    /**
     * Targets a thread by id rather than the active one. threadId must not be null, because equals
     * is called on it. An unknown id saves the list unchanged.
     */
    static void replaceMessages(Context context, String username, String threadId, JSONArray messages) {
        JSONArray threads = list(context, username);
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            if (thread == null || !threadId.equals(thread.optString("id", ""))) continue;
            try {
                thread.put("messages", messages == null ? new JSONArray() : messages);
                thread.put("updated_at", System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        }
        save(context, username, threads);
    }

    /**
     * Collects distinct non-blank project names in thread order, deduplicated case-insensitively
     * and keeping the first spelling. For example, "Web", "web", "App" gives ["Web", "App"].
     */
    static JSONArray projects(Context context, String username) {
        JSONArray threads = list(context, username);
        JSONArray projects = new JSONArray();
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            String project = thread == null ? "" : thread.optString("project", "").trim();
            if (project.isEmpty()) continue;
            boolean exists = false;
            for (int j = 0; j < projects.length(); j++) {
                if (project.equalsIgnoreCase(projects.optString(j))) exists = true;
            }
            if (!exists) projects.put(project);
        }
        return projects;
    }

    private static void save(Context context, String username, JSONArray threads) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the next list() sees the new array.
        prefs(context).edit().putString(key(username, "threads"), threads.toString()).apply();
    }

    private static String key(String username, String suffix) {
        // Lowercases the name and turns every character outside a-z, 0-9, '.', '_' and '-' into
        // '_'. For example, "Jan Smit@x" becomes "jan_smit_x", and null becomes "default". Names
        // that differ only in case or in replaced characters therefore share the same keys.
        String safeUser = username == null ? "default" : username.toLowerCase().replaceAll("[^a-z0-9._-]", "_");
        return safeUser + "_" + suffix;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
