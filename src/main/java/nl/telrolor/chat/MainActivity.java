/*
 * Builds each screen by hand and swaps it in with setContentView, so every screen change rebuilds
 * its views from local state. Portal requests run on new threads, either through async or through
 * worker runnables, and results come back to the main thread through runOnUiThread. Sign-in fills
 * the shared fields username, admin and theme. Those values key and style everything that follows,
 * and chats are read from and written to CustomerChatStore under the current username. A deferred
 * chat answer is polled up to POLL_ATTEMPTS times and is then recovered from the portal's history.
 * The updates screen alone keeps updateStatusView set, so outside callers can refresh it.
 */
package nl.telrolor.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * De klant-app: inloggen, chatten met de HIVE-assistent, chats beheren, updates en voor
 * beheerders de beheerconsole. Alle schermen worden in code opgebouwd.
 */
public class MainActivity extends Activity {
    /**
     * Notification channel id. It is created in onCreate and used again by showDeferredAnswer, so
     * both must keep the same value.
     */
    static final String CHANNEL = "hive_answers";
    /** Een uitgesteld antwoord wordt zo vaak opgevraagd, met deze pauze ertussen. */
    private static final int POLL_ATTEMPTS = 40;
    /**
     * The first poll does not sleep, because only attempts above 0 are retries. Polling therefore
     * waits at most 39 × 1.5 s = 58.5 s plus request time before it switches to recovery.
     */
    private static final long POLL_DELAY_MS = 1500L;
    /** Wat het portaal als bevestiging vraagt voor een wijziging of een opdracht. */
    private static final String CONFIRMATION = "BEVESTIG";

    /**
     * Created in onCreate; every portal request and the session cookie go through it.
     */
    private ApiClient api;
    /**
     * Starts with defaults for the sign-in screen and is replaced from the account in
     * showChat(JSONObject) before the chat screen is built.
     */
    private ThemeConfig theme = new ThemeConfig();
    /**
     * Null while signed out. It is passed as the key to every CustomerChatStore call, so stored
     * chats are kept apart per user.
     */
    private String username;
    /**
     * True only when the account's role is exactly "admin"; it decides whether the chat bar gets
     * the Beheer button.
     */
    private boolean admin;
    /**
     * Non-null only while the updates screen is shown, because show() and showChat() clear it;
     * onUpdateStatusChanged does nothing while it is null.
     */
    private TextView updateStatusView;
    /**
     * Set together with updateStatusView in showUpdates and read only after that field's null
     * check.
     */
    private TextView updateHistoryView;

    /**
     * One blocking portal request; async runs it on a background thread.
     */
    interface Call {
        JSONObject run() throws Exception;
    }

    /**
     * Receives the request's result on the main thread, so it may touch views.
     */
    interface Done {
        void on(JSONObject result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before showLogin or async below, because fail and the login button use api.
        api = new ApiClient(this);
        NotificationApi.prepare();
        // Notification channels exist only from Android 8, and showDeferredAnswer also posts
        // nothing below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(NotificationApi.newChannel(
                    CHANNEL, "HIVE-antwoorden", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // From Android 13 posting notifications needs this runtime permission; request code 1 is
        // passed with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        // With no stored cookie the login form shows at once. Otherwise the login screen shows
        // "Account laden…" while the account loads, and its error view receives any failure; an
        // unauthorized reply clears the session there.
        if (api.cookie().isEmpty()) showLogin("");
        else async(api::account, this::showChat, showLogin("Account laden…"));
        // Runs whether or not a session exists, so update checks do not wait for sign-in.
        CustomerUpdateManager.checkIfDue(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CustomerUpdateManager.onResume(this);
    }

    /** Runs the call off the main thread and hands its result, or its error, back to the main thread. */
    private void async(Call call, Done done, TextView errors) {
        // Each call gets its own thread, and calls are not queued or cancelled, so two requests
        // can finish in either order.
        new Thread(() -> {
            try {
                JSONObject result = call.run();
                runOnUiThread(() -> done.on(result));
            } catch (Exception e) {
                // The error is handed over on the main thread, because fail may rebuild the screen
                // or set view text.
                runOnUiThread(() -> fail(e, errors));
            }
        }).start();
    }

    /** A 401 or 403 ends the session and returns to sign-in; other errors show the portal's message. */
    private void fail(Exception e, TextView errors) {
        if (e instanceof ApiClient.UnauthorizedException) {
            api.clearSession();
            showLogin("Je sessie is verlopen. Log opnieuw in.");
        } else if (errors != null) {
            errors.setText("Fout: " + e.getMessage());
        } else {
            Toast.makeText(this, "Fout: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ---- Inloggen ----

    private TextView showLogin(String message) {
        // Cleared so no chat store call made from this screen is keyed to the previous user;
        // showChat(JSONObject) sets it again.
        username = null;
        LinearLayout root = column();
        text(root, "HIVE AI", theme.text, 26);
        text(root, "Log in op het klantportaal", theme.muted, 15);
        EditText email = field(root, "E-mailadres", "");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field(root, "Wachtwoord", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Starts with the caller's message, which may be empty, and also shows progress and errors
        // during sign-in.
        TextView error = text(root, message, theme.danger, 14);
        button(root, "Inloggen", v -> {
            String mail = email.getText().toString().trim();
            // The e-mail address is trimmed but the password is passed exactly as typed, spaces
            // included.
            String secret = password.getText().toString();
            error.setText("Bezig met inloggen…");
            // Login and account load run in one background call, so showChat gets the account JSON
            // only after the login call returned without throwing.
            async(() -> {
                api.login(mail, secret);
                return api.account();
            }, this::showChat, error);
        });
        show(root);
        // Returned so onCreate can send the account load's errors to this screen.
        return error;
    }

    // ---- Chat ----

    private void showChat(JSONObject account) {
        JSONObject user = account.optJSONObject("user");
        // A reply without a user object leaves username null, and the chat store is then used with
        // a null key.
        username = user == null ? null : user.optString("username", null);
        admin = user != null && "admin".equals(user.optString("role"));
        // Set before the screen is built, because every helper reads colors from theme when it
        // creates a view.
        theme = ThemeConfig.from(account);
        showChat();
    }

    private void showChat() {
        // Each redraw reads the active thread from the store, so a change made elsewhere shows
        // after calling showChat() again.
        JSONObject thread = CustomerChatStore.active(this, username);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        // The bar sits in a horizontal scroller so that the full set of buttons fits on narrow
        // screens.
        HorizontalScrollView barScroll = new HorizontalScrollView(this);
        barScroll.addView(bar);
        root.addView(barScroll);
        button(bar, "Chats", v -> showChats());
        button(bar, "Nieuw", v -> newChatDialog());
        button(bar, "Wijzig", v -> renameDialog());
        // The thread object is captured when the screen is built. Deletion removes it locally
        // first and redraws, then tells the portal in the background; the portal's reply is
        // ignored and errors appear as a toast.
        button(bar, "Verwijder", v -> confirm("Chat verwijderen", label(thread), () -> {
            CustomerChatStore.deleteActive(this, username);
            showChat();
            async(() -> api.chatThread("delete", thread.optString("id"), null, null), r -> { }, null);
        }));
        button(bar, "Updates", v -> showUpdates());
        if (admin) button(bar, "Beheer", v -> showAdmin());
        // The portal logout must finish before the login screen shows; if it fails, a toast
        // appears and the chat stays open.
        button(bar, "Uitloggen", v -> async(api::logout, r -> showLogin(""), null));
        text(root, label(thread), theme.text, 18).setPadding(24, 8, 24, 8);

        LinearLayout messages = column();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(messages);
        // Height 0 with weight 1 gives the message list all space left over, which keeps the input
        // row at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        JSONArray stored = thread.optJSONArray("messages");
        // A thread without messages shows an empty list; entries that are not objects are skipped.
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject message = stored.optJSONObject(i);
            if (message != null) bubble(messages, message.optString("role"), message.optString("content"));
        }
        LinearLayout inputRow = new LinearLayout(this);
        EditText input = field(inputRow, "Stel je vraag aan HIVE", "");
        input.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Created without a listener and given one next, because the lambda passes send itself,
        // and that is only possible once the variable holds the button.
        Button send = button(inputRow, "Verstuur", null);
        send.setOnClickListener(v -> sendChat(input, messages, scroll, send));
        root.addView(inputRow);
        root.setBackgroundColor(theme.background);
        // The chat screen does not go through show(), so it clears the updates view reference
        // itself.
        updateStatusView = null;
        setContentView(root);
        // Posted so the scroll happens after layout has measured the stored bubbles.
        scrollDown(scroll);
    }

    private void sendChat(EditText input, LinearLayout container, ScrollView scroll, Button send) {
        String message = input.getText().toString().trim();
        // Input that is blank after trimming sends nothing and leaves the field as it was.
        if (message.isEmpty()) return;
        input.setText("");
        // Read from the store at send time instead of from the screen, so the question goes to
        // whichever chat is active now.
        JSONObject thread = CustomerChatStore.active(this, username);
        String threadId = thread.optString("id");
        // Read before addMessage stores the question; this array is what api.chat gets as history.
        JSONArray history = thread.optJSONArray("messages");
        JSONObject question = addMessage(username, threadId, "user", message);
        bubble(container, "user", message);
        scrollDown(scroll);
        // The button stays disabled until the worker runs send.setEnabled(true), as
        // requestChatReply does once the request has ended.
        send.setEnabled(false);
        new Thread(new SendChatRunnable(this, false, threadId, message, "", "", "nl", question,
                history, "", container, scroll, false, false, send)).start();
    }

    /** The worker: asks the portal and hands the answer, or the job of a deferred answer, to the main thread. */
    void requestChatReply(boolean flag, String threadId, String message, String model, String persona, String language, JSONObject question, JSONArray history, String previewToken, LinearLayout container, ScrollView scroll, boolean streaming, boolean retry, Button send) {
        try {
            // Only the message, history, thread id and preview token reach the portal.
            JSONObject response = api.chat(message, history, threadId, previewToken);
            // A "job" object in the reply means the answer will come later; without one the reply
            // is final and is shown at once.
            JSONObject job = response.optJSONObject("job");
            runOnUiThread(job == null
                    ? new SendChatLaterRunnable(this, threadId, message, response, container, scroll)
                    : new SendChatFollowUpRunnable(this, threadId, message, response, job, container, scroll));
        } catch (Exception e) {
            // The error goes into a new empty assistant bubble, so it appears in the conversation;
            // an unauthorized reply still returns to sign-in.
            runOnUiThread(() -> fail(e, bubble(container, "assistant", "")));
        }
        // Posted after the result runnable, so it runs after it on the main thread, and it runs
        // after a failure as well.
        runOnUiThread(() -> send.setEnabled(true));
    }

    void showChatReply(String threadId, String message, JSONObject response, LinearLayout container, ScrollView scroll) {
        // A reply without "reply" is stored and shown as an empty bubble.
        String reply = response.optString("reply", "");
        // Stored under the thread it was asked in, even if the user has opened another chat
        // meanwhile.
        addMessage(username, threadId, "assistant", reply);
        bubble(container, "assistant", reply);
        scrollDown(scroll);
    }

    /** The portal works the answer out later: a waiting bubble shows until polling brings it. */
    void awaitDeferredReply(String threadId, String message, JSONObject response, JSONObject job, LinearLayout container, ScrollView scroll) {
        // The job token is the bubble's tag, so waiting() can find this bubble again when the
        // answer arrives.
        bubble(container, "assistant", "HIVE werkt aan je antwoord…").setTag(job.optString("token"));
        scrollDown(scroll);
        // Starting at attempt 0 makes the first poll run without delay.
        pollChatReason(threadId, job, response, username, message, container, scroll, 0);
    }

    private void pollChatReason(String threadId, JSONObject job, JSONObject response, String name, String message, LinearLayout container, ScrollView scroll, int attempt) {
        // Attempt n is a retry when n > 0 and is final when n + 1 ≥ 40, so attempts 0 to 39 run.
        // The title "HIVE AI" later becomes the notification title.
        new Thread(new PollChatReasonRunnable(this, threadId, job, response, new JSONArray(), job.optString("token"),
                attempt > 0, attempt + 1 >= POLL_ATTEMPTS, name, new JSONObject(), "HIVE AI", message,
                container, scroll, attempt)).start();
    }

    void pollChatReasonStep(String threadId, JSONObject job, JSONObject response, JSONArray items, String token, boolean isRetry, boolean isFinal, String name, JSONObject extra, String title, String message, LinearLayout container, ScrollView scroll, int attempt) {
        try {
            if (isRetry) Thread.sleep(POLL_DELAY_MS);
            // Two requests: this one with false only reads the status, and the answer is fetched
            // with true once the status is exactly "done".
            if (!"done".equals(api.previewStatus(threadId, token, false).optString("status"))) {
                // On the last attempt a status other than done throws, and the general catch below
                // turns this into recovery from history.
                if (isFinal) throw new Exception("poll_timeout");
                // The next attempt runs on a new thread and this one ends, so no thread stays
                // waiting across attempts.
                pollChatReason(threadId, job, response, name, message, container, scroll, attempt + 1);
                return;
            }
            String reply = api.previewStatus(threadId, token, true).optString("reply", "");
            runOnUiThread(() -> {
                addMessage(name, threadId, "assistant", reply);
                showDeferredAnswer(token, title, reply, container, scroll);
            });
        } catch (ApiClient.UnauthorizedException e) {
            runOnUiThread(() -> fail(e, null));
        } catch (Exception e) {
            // Any other failure, including the timeout and a network error, starts recovery at the
            // same attempt number. Failing at attempt 3 leaves attempts 3 to 39, which is 37
            // history reads, while a timeout at 39 leaves just one.
            recoverReasonJob(threadId, job, response, token, name, title, message, container, scroll, attempt);
        }
    }

    private void recoverReasonJob(String threadId, JSONObject job, JSONObject response, String token, String name, String title, String message, LinearLayout container, ScrollView scroll, int attempt) {
        // Uses the same retry and final rules as polling, so the attempt count runs on from where
        // polling stopped.
        new Thread(new RecoverReasonRunnable(this, threadId, job, response, token, attempt > 0,
                attempt + 1 >= POLL_ATTEMPTS, name, title, message, container, scroll, attempt)).start();
    }

    /**
     * Polling failed: the chat's history at the portal is taken over, and read again until the
     * answer is in it or the attempts run out.
     */
    void recoverReasonJobStep(String threadId, JSONObject job, JSONObject response, String token, boolean isRetry, boolean isFinal, String name, String title, String message, LinearLayout container, ScrollView scroll, int attempt) {
        try {
            if (isRetry) Thread.sleep(POLL_DELAY_MS);
            JSONArray history = api.chatHistory(threadId).optJSONArray("messages");
            // A reply without messages counts as an empty history, and the local chat is still
            // replaced with it below.
            JSONArray messages = history == null ? new JSONArray() : history;
            String answer = null;
            // Scans neighbouring pairs, and the last user message equal to the question followed
            // by an assistant message wins. With user "hoi", assistant "a", user "hoi", assistant
            // "b", the answer is "b"; a history of fewer than two messages finds nothing.
            for (int i = 0; i + 1 < messages.length(); i++) {
                JSONObject question = messages.optJSONObject(i);
                JSONObject next = messages.optJSONObject(i + 1);
                if (question != null && next != null && message.equals(question.optString("content"))
                        && "user".equals(question.optString("role")) && "assistant".equals(next.optString("role"))) {
                    answer = next.optString("content");
                }
            }
            // Reads again while no answer is found and attempts remain; on the final attempt it
            // falls through with a null answer.
            if (answer == null && !isFinal) {
                recoverReasonJob(threadId, job, response, token, name, title, message, container, scroll, attempt + 1);
                return;
            }
            String reply = answer;
            runOnUiThread(() -> {
                // The portal's history replaces the stored thread whether or not an answer was
                // found, so the local chat matches the portal afterwards.
                CustomerChatStore.replaceMessages(this, name, threadId, messages);
                if (reply != null) showDeferredAnswer(token, title, reply, container, scroll);
                else waiting(container, token).setText("Er is nog geen antwoord. Open de chat later opnieuw.");
            });
        } catch (Exception e) {
            // The error goes into the waiting bubble, or into a new bubble if that one is gone;
            // fail still sends an unauthorized reply to sign-in.
            runOnUiThread(() -> fail(e, waiting(container, token)));
        }
    }

    private TextView waiting(LinearLayout container, String token) {
        // Finds the bubble tagged in awaitDeferredReply by matching the token; if there is none, a
        // new empty assistant bubble is appended.
        View view = container.findViewWithTag(token);
        return view instanceof TextView ? (TextView) view : bubble(container, "assistant", "");
    }

    private void showDeferredAnswer(String token, String title, String reply, LinearLayout container, ScrollView scroll) {
        // Replaces the waiting text in place, so the answer keeps its spot in the conversation.
        waiting(container, token).setText(reply);
        scrollDown(scroll);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Notification notification = NotificationApi.newBuilder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(reply)
                .setAutoCancel(true)
                .build();
        // The id comes from the token, so the same token always gets the same id and its
        // notification replaces an earlier one.
        getSystemService(NotificationManager.class).notify(token.hashCode(), notification);
    }

    /** Adds a message to the thread it was sent in, whichever chat is open now. */
    private JSONObject addMessage(String name, String threadId, String role, String content) {
        // Created up front and returned even when no stored thread has this id; it then stays
        // empty and nothing is saved.
        JSONObject message = new JSONObject();
        JSONArray threads = CustomerChatStore.list(this, name);
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.optJSONObject(i);
            // Chats are matched by id rather than by the active chat, so an answer lands in the
            // thread it was asked in.
            if (thread == null || !threadId.equals(thread.optString("id"))) continue;
            JSONArray messages = thread.optJSONArray("messages");
            try {
                message.put("role", role).put("content", content);
                CustomerChatStore.replaceMessages(this, name, threadId,
                        (messages == null ? new JSONArray() : messages).put(message));
            } catch (Exception ignored) {
            }
        }
        return message;
    }

    // ---- Chats ----

    private void showChats() {
        async(() -> api.chatThreads(false), result -> {
            JSONArray server = result.optJSONArray("threads");
            // The portal's list is merged into the local store first, and the dialog then lists
            // the merged local threads, so local-only chats also appear.
            if (server != null) CustomerChatStore.mergeServerThreads(this, username, server);
            JSONArray threads = CustomerChatStore.list(this, username);
            String[] labels = new String[threads.length()];
            for (int i = 0; i < labels.length; i++) labels[i] = label(threads.optJSONObject(i));
            new AlertDialog.Builder(this, R.style.HiveLightDialog)
                    .setTitle("Chats")
                    .setItems(labels, (d, which) -> openChat(threads.optJSONObject(which).optString("id")))
                    .setNegativeButton("Sluiten", null)
                    .show();
        }, null);
    }

    private void openChat(String id) {
        CustomerChatStore.setActive(this, username, id);
        // The stored copy shows at once, before the portal's history arrives.
        showChat();
        async(() -> api.chatHistory(id), result -> {
            JSONArray messages = result.optJSONArray("messages");
            if (messages != null) CustomerChatStore.replaceMessages(this, username, id, messages);
            // Redraws only if this chat is still active, so a slow reply does not pull the user
            // away from a chat opened since.
            if (id.equals(CustomerChatStore.activeId(this, username))) showChat();
        }, null);
    }

    private void newChatDialog() {
        LinearLayout form = column();
        form.setBackgroundColor(theme.surface);
        EditText title = field(form, "Titel", "");
        EditText project = field(form, "Project", "");
        JSONArray projects = CustomerChatStore.projects(this, username);
        for (int i = 0; i < projects.length(); i++) {
            String name = projects.optString(i);
            // Each existing project gets a button that fills in the project field.
            button(form, name, v -> project.setText(name));
        }
        new AlertDialog.Builder(this, R.style.HiveLightDialog)
                .setTitle("Nieuwe chat")
                .setView(form)
                .setPositiveButton("Maken", (d, w) -> {
                    JSONObject thread = CustomerChatStore.newChat(this, username,
                            title.getText().toString(), project.getText().toString());
                    showChat();
                    // The portal is told the id, title and project of the stored thread, so both
                    // sides use the same id; its reply is ignored.
                    async(() -> api.chatThread("create", thread.optString("id"), thread.optString("title"),
                            thread.optString("project")), r -> { }, null);
                })
                .setNegativeButton("Annuleren", null)
                .show();
    }

    private void renameDialog() {
        JSONObject thread = CustomerChatStore.active(this, username);
        LinearLayout form = column();
        form.setBackgroundColor(theme.surface);
        EditText title = field(form, "Titel", thread.optString("title"));
        EditText project = field(form, "Project", thread.optString("project"));
        new AlertDialog.Builder(this, R.style.HiveLightDialog)
                .setTitle("Chat wijzigen")
                .setView(form)
                .setPositiveButton("Opslaan", (d, w) -> {
                    CustomerChatStore.renameActive(this, username, title.getText().toString(), project.getText().toString());
                    // Read back from the store after renaming, so the portal gets what was stored.
                    JSONObject renamed = CustomerChatStore.active(this, username);
                    showChat();
                    async(() -> api.chatThread("rename", renamed.optString("id"), renamed.optString("title"),
                            renamed.optString("project")), r -> { }, null);
                })
                .setNegativeButton("Annuleren", null)
                .show();
    }

    private static String label(JSONObject thread) {
        if (thread == null) return "";
        String project = thread.optString("project");
        // Title "Plan" with project "Zuid" gives "Plan · Zuid"; an empty project gives just
        // "Plan".
        return thread.optString("title") + (project.isEmpty() ? "" : " · " + project);
    }

    // ---- Beheer ----

    private void showAdmin() {
        LinearLayout root = column();
        // Shown before its children are added; views added to root later still appear.
        ScrollView scroll = show(root);
        TextView title = text(root, "Beheer", theme.text, 22);
        TextView status = text(root, "Overzicht laden…", theme.muted, 14);
        // The first two act on the selected item; they stay off until one is chosen.
        Button primary = button(root, "Actie", null);
        Button secondary = button(root, "Herstart", null);
        Button switchboard = button(root, "Switchboard", null);
        Button cluster = button(root, "Cluster", null);
        Button health = button(root, "Health", null);
        Button jobs = button(root, "Jobs", null);
        Button dashboard = button(root, "Directiedashboard", v -> showExecutiveAdminDashboard());
        Button spectrum = button(root, "Spectrum", v -> showSpectrumFusion());
        // Each of these four buttons loads one portal overview and writes it through describe into
        // status, where errors also go.
        switchboard.setOnClickListener(v -> async(api::networkSwitchboard, r -> status.setText(describe(r)), status));
        cluster.setOnClickListener(v -> async(api::clusterStatus, r -> status.setText(describe(r)), status));
        health.setOnClickListener(v -> async(api::mobileCommanderHealth, r -> status.setText(describe(r)), status));
        jobs.setOnClickListener(v -> async(api::commanderJobs, r -> status.setText(describe(r)), status));
        LinearLayout items = column();
        root.addView(items);
        TextView footer = text(root, "", theme.muted, 12);
        // At most 12 item buttons. The array outlives each refresh so the next load can remove the
        // buttons of the previous one.
        Button[] itemButtons = new Button[12];
        // Built once; each run starts a new thread, for the first load as well as for every
        // Vernieuwen.
        Runnable refresh = () -> new Thread(new AdminRefreshRunnable(this, scroll, title, primary, secondary,
                itemButtons, switchboard, cluster, health, status, jobs, dashboard, spectrum, footer, items)).start();
        button(root, "Vernieuwen", v -> refresh.run());
        button(root, "Terug naar chat", v -> showChat());
        refresh.run();
    }

    void loadAdminSummary(ScrollView scroll, TextView title, Button primary, Button secondary, Button[] itemButtons, Button switchboard, Button cluster, Button health, TextView status, Button jobs, Button dashboard, Button spectrum, TextView footer, LinearLayout container) {
        try {
            JSONObject summary = api.adminSummary();
            JSONArray items = summary.optJSONArray("items");
            JSONArray list = items == null ? new JSONArray() : items;
            runOnUiThread(new AdminLoadRunnable(this, scroll, title, primary, secondary, itemButtons, switchboard, cluster,
                    health, status, jobs, dashboard, spectrum, footer, summary, list,
                    Math.min(list.length(), itemButtons.length), container));
        } catch (Exception e) {
            runOnUiThread(() -> fail(e, status));
        }
    }

    /** Shows the summary and one button per item; the buttons of the previous load are taken away. */
    void showAdminSummary(ScrollView scroll, TextView title, Button primary, Button secondary, Button[] itemButtons, Button switchboard, Button cluster, Button health, TextView status, Button jobs, Button dashboard, Button spectrum, TextView footer, JSONObject summary, JSONArray items, int count, LinearLayout container) {
        title.setText(summary.optString("title", "Beheer"));
        status.setText(describe(summary.opt("summary")));
        // Disabled on reload, because their listeners still belong to the item selected before.
        primary.setEnabled(false);
        secondary.setEnabled(false);
        for (int i = 0; i < itemButtons.length; i++) {
            if (itemButtons[i] != null) container.removeView(itemButtons[i]);
            itemButtons[i] = null;
        }
        for (int i = 0; i < count; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // Each button keeps its item as the tag, and selectAdminItem reads the item back from
            // the clicked view. A null item leaves a null slot in the array.
            itemButtons[i] = button(container, item.optString("title"),
                    new AdminClickListener(this, scroll, title, status, primary, secondary, footer));
            itemButtons[i].setTag(item);
        }
        footer.setText("Bijgewerkt: " + DateFormat.getDateTimeInstance().format(new Date()));
    }

    /** One item's details, with its two actions on the first two buttons. */
    void selectAdminItem(ScrollView scroll, TextView title, TextView body, Button primary, Button secondary, TextView footer, View v) {
        // The tag must be the item set in showAdminSummary; any other tag type fails this cast.
        JSONObject item = (JSONObject) v.getTag();
        title.setText(item.optString("title"));
        body.setText(describe(item));
        String jobId = item.optString("job_id");
        String service = item.optString("service");
        String route = item.optString("alternate_route");
        // An item with a job id uses the first button to show that job's status; otherwise it
        // offers a route change.
        primary.setText(jobId.isEmpty() ? "Route naar " + route : "Status van job");
        primary.setOnClickListener(x -> {
            if (!jobId.isEmpty()) {
                async(() -> api.commanderJob(jobId), r -> body.setText(describe(r)), body);
                return;
            }
            // Two steps: the first call passes an empty confirmation and true, and its reply is
            // shown as the plan. Only after Bevestig is the same change sent again with
            // CONFIRMATION and false.
            async(() -> api.networkSwitchboardChange(service, route, "", true), plan -> confirm(
                    "Route wijzigen", describe(plan), () -> async(() -> api.networkSwitchboardChange(
                            service, route, CONFIRMATION, false), r -> body.setText(describe(r)), body)), body);
        });
        String action = item.optString("action");
        secondary.setText("Start " + action);
        // Starting an action always goes through a dialog that names it before CONFIRMATION is
        // sent.
        secondary.setOnClickListener(x -> confirm("Opdracht starten", action, () -> async(
                () -> api.commanderStart(action, CONFIRMATION), r -> body.setText(describe(r)), body)));
        primary.setEnabled(true);
        // The start button is enabled only when the item names an action, while the first button
        // is enabled for every item.
        secondary.setEnabled(!action.isEmpty());
        footer.setText("Geselecteerd: " + item.optString("title"));
        // Posted so the details at the top come into view after layout.
        scroll.post(() -> scroll.smoothScrollTo(0, 0));
    }

    private void showExecutiveAdminDashboard() {
        LinearLayout root = column();
        ScrollView scroll = show(root);
        TextView title = text(root, "Directiedashboard", theme.text, 22);
        TextView first = text(root, "…", theme.accent, 28);
        TextView second = text(root, "…", theme.accent, 28);
        LinearLayout rows = column();
        root.addView(rows);
        TextView footer = text(root, "Laden…", theme.muted, 12);
        button(root, "Terug naar beheer", v -> showAdmin());
        new Thread(new ExecutiveDashboardRunnable(this, scroll, title, first, second, rows, footer)).start();
    }

    void loadExecutiveAdminDashboard(ScrollView scroll, TextView title, TextView first, TextView second, LinearLayout rows, TextView footer) {
        try {
            // Uses the same summary request as the console and reads only its "executive" part; a
            // missing part shows dashes.
            JSONObject executive = api.adminSummary().optJSONObject("executive");
            JSONObject data = executive == null ? new JSONObject() : executive;
            runOnUiThread(() -> {
                JSONArray figures = data.optJSONArray("figures");
                TextView[] views = {first, second};
                // Exactly two figure slots: figures past the second are not shown, and a missing
                // one shows "—".
                for (int i = 0; i < views.length; i++) {
                    JSONObject figure = figures == null ? null : figures.optJSONObject(i);
                    views[i].setText(figure == null ? "—" : figure.optString("label") + ": " + figure.optString("value"));
                }
                JSONArray list = data.optJSONArray("rows");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject row = list.optJSONObject(i);
                    // Rows without an object are skipped; each row becomes one "label: value"
                    // line.
                    if (row != null) text(rows, row.optString("label") + ": " + row.optString("value"), theme.text, 15);
                }
                footer.setText("Bijgewerkt: " + DateFormat.getDateTimeInstance().format(new Date()));
            });
        } catch (Exception e) {
            runOnUiThread(() -> fail(e, footer));
        }
    }

    private void showSpectrumFusion() {
        LinearLayout root = column();
        show(root);
        text(root, "Spectrum", theme.text, 22);
        TextView output = text(root, "Sensoren laden…", theme.muted, 14);
        button(root, "Terug naar beheer", v -> showAdmin());
        async(api::spectrumStatus, result -> {
            JSONArray sensors = result.optJSONArray("sensors");
            // No sensor list gives count 0: no buttons appear, and describe(null) returns "", so
            // the loading text is cleared.
            int count = sensors == null ? 0 : sensors.length();
            String[] labels = new String[count];
            String[] ids = new String[count];
            for (int i = 0; i < count; i++) {
                labels[i] = sensors.optJSONObject(i).optString("name");
                ids[i] = sensors.optJSONObject(i).optString("id");
            }
            output.setText(describe(sensors));
            for (int i = 0; i < count; i++) {
                boolean active = "active".equals(sensors.optJSONObject(i).optString("status"));
                // The label starts with "Stop" for an active sensor and "Start" otherwise;
                // toggleSpectrumSensor reads that prefix back.
                Button sensor = button(root, (active ? "Stop " : "Start ") + labels[i], null);
                // The sensor's index, which toggleSpectrumSensor uses to find its label and id.
                sensor.setTag(i);
                sensor.setOnClickListener(new SpectrumFusionClickListener(this, labels, ids, output, sensor));
            }
        }, output);
    }

    void toggleSpectrumSensor(String[] labels, String[] ids, TextView output, Button button, View v) {
        int i = (Integer) v.getTag();
        // The current label decides the action: "Stop Radar" sends "stop", and any other label
        // sends "start".
        String action = button.getText().toString().startsWith("Stop") ? "stop" : "start";
        button.setEnabled(false);
        async(() -> api.spectrumAction(action, ids[i]), result -> {
            JSONObject sensor = result.optJSONObject("sensor");
            // The new label follows the status the portal returns, not the action that was sent.
            boolean active = sensor != null && "active".equals(sensor.optString("status"));
            button.setText((active ? "Stop " : "Start ") + labels[i]);
            button.setEnabled(true);
            output.setText(labels[i] + ": " + result.optString("message"));
        }, output);
    }

    // ---- Updates ----

    private void showUpdates() {
        LinearLayout root = column();
        show(root);
        text(root, "Updates", theme.text, 22);
        TextView status = text(root, "", theme.text, 14);
        Switch auto = new Switch(this);
        auto.setText("Automatisch bijwerken");
        auto.setTextColor(theme.text);
        // Shows the stored setting, and every switch change is saved at once.
        auto.setChecked(CustomerUpdateManager.autoUpdateEnabled(this));
        auto.setOnCheckedChangeListener((v, on) -> CustomerUpdateManager.setAutoUpdateEnabled(this, on));
        root.addView(auto);
        button(root, "Nu controleren", v -> CustomerUpdateManager.checkAsync(this, true));
        button(root, "Terug naar chat", v -> showChat());
        text(root, "Versiegeschiedenis", theme.text, 18);
        updateHistoryView = text(root, "", theme.muted, 14);
        // Set only after show(), which clears it, so the refresh that follows fills this screen.
        updateStatusView = status;
        onUpdateStatusChanged();
    }

    void onUpdateStatusChanged() {
        if (updateStatusView == null) return;
        JSONObject status = CustomerUpdateManager.status(this);
        // A lastCheck of 0 shows "nog niet"; any other value is formatted as epoch milliseconds.
        long last = status.optLong("lastCheck");
        updateStatusView.setText("Geïnstalleerd: " + status.optString("currentVersion") + " (" + status.optInt("currentCode") + ")"
                + "\nNieuwste versie: " + status.optString("latestVersion")
                + "\nLaatste controle: " + (last == 0 ? "nog niet" : DateFormat.getDateTimeInstance().format(new Date(last)))
                + "\nResultaat: " + status.optString("result").replace('_', ' '));
        StringBuilder history = new StringBuilder();
        JSONArray items = CustomerUpdateManager.history(this);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Each entry becomes a heading line with the notes under it, followed by a blank line;
            // the trim below drops the last blank line.
            if (item != null) history.append(item.optString("versionName")).append(" · ").append(item.optString("date"))
                    .append('\n').append(item.optString("notes")).append("\n\n");
        }
        updateHistoryView.setText(history.toString().trim());
    }

    // ---- Views ----

    private ScrollView show(LinearLayout content) {
        // Every screen built through here is not the updates screen, so the reference is cleared;
        // showUpdates sets it again afterwards.
        updateStatusView = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(theme.background);
        scroll.addView(content);
        setContentView(scroll);
        return scroll;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding and margins here are raw pixels, not density-independent units.
        layout.setPadding(24, 24, 24, 24);
        return layout;
    }

    private TextView text(LinearLayout parent, String value, int color, float size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        parent.addView(view);
        return view;
    }

    private EditText field(LinearLayout parent, String hint, String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        view.setTextColor(theme.text);
        view.setHintTextColor(theme.muted);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener click) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(theme.accentText);
        view.setBackgroundColor(theme.accent);
        // A null listener is allowed; several callers set theirs later.
        view.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(6, 6, 6, 6);
        parent.addView(view, params);
        return view;
    }

    private TextView bubble(LinearLayout container, String role, String content) {
        // Only the role "user" counts as the user's own; any other role gets the assistant color
        // and is aligned to the start.
        boolean mine = "user".equals(role);
        TextView view = new TextView(this);
        view.setText(content);
        view.setTextColor(theme.text);
        view.setTextSize(16);
        view.setPadding(24, 16, 24, 16);
        view.setBackgroundColor(mine ? theme.userBubble : theme.assistantBubble);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // In a vertical LinearLayout this gravity moves the bubble to the end or the start of its
        // row.
        params.gravity = mine ? Gravity.END : Gravity.START;
        params.setMargins(0, 8, 0, 8);
        container.addView(view, params);
        return view;
    }

    private static void scrollDown(ScrollView scroll) {
        // Posted so it scrolls after a newly added view has been measured.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    private void confirm(String title, String message, Runnable yes) {
        new AlertDialog.Builder(this, R.style.HiveLightDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Bevestig", (d, w) -> yes.run())
                .setNegativeButton("Annuleren", null)
                .show();
    }

    /** The portal's data as readable lines, one field a line, nested parts indented. */
    static String describe(Object value) {
        StringBuilder out = new StringBuilder();
        // The trim drops the final newline. {"ok":true,"a":1,"b":{"c":2}} becomes "a: 1", then
        // "b:" and an indented "  c: 2".
        describe(value, "", out);
        return out.toString().trim();
    }

    private static void describe(Object value, String indent, StringBuilder out) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object child = object.opt(key);
                // The "ok" field is left out at every nesting level, not only at the top.
                if ("ok".equals(key)) continue;
                if (child instanceof JSONObject || child instanceof JSONArray) {
                    out.append(indent).append(key).append(":\n");
                    describe(child, indent + "  ", out);
                } else {
                    // Keys come in the order keys() returns them; scalar values are written with
                    // their toString form.
                    out.append(indent).append(key).append(": ").append(child).append('\n');
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // Array entries are numbered from 1: ["x","y"] gives "• 1", "  x", "• 2", "  y".
                out.append(indent).append("• ").append(i + 1).append('\n');
                describe(array.opt(i), indent + "  ", out);
            }
        } else if (value != null) {
            out.append(indent).append(value).append('\n');
        }
    }
}
