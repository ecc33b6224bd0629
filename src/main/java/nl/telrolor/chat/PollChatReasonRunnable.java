/*
 * Packages one polling step for a chat reasoning job. The session id, job and result objects, item
 * array, reason text, retry and final flags, name, extra object, title, body, chat container,
 * scroll view and attempt number are fixed at construction. When run, they are handed unchanged,
 * in constructor order, to the activity's pollChatReasonStep.
 */
package nl.telrolor.chat;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

final class PollChatReasonRunnable implements Runnable {
  private final MainActivity activity;
  private final String sessionId;
  private final JSONObject job;
  private final JSONObject result;
  private final JSONArray items;
  private final String reason;
  private final boolean isRetry;
  private final boolean isFinal;
  private final String name;
  private final JSONObject extra;
  private final String title;
  private final String body;
  private final LinearLayout container;
  private final ScrollView scroll;
  /**
   * Fixed per instance and never incremented here, so a poll with another attempt number needs a
   * new Runnable.
   */
  private final int attempt;

  PollChatReasonRunnable(MainActivity activity, String sessionId, JSONObject job, JSONObject result, JSONArray items, String reason, boolean isRetry, boolean isFinal, String name, JSONObject extra, String title, String body, LinearLayout container, ScrollView scroll, int attempt) {
    this.activity = activity;
    this.sessionId = sessionId;
    this.job = job;
    this.result = result;
    this.items = items;
    this.reason = reason;
    this.isRetry = isRetry;
    this.isFinal = isFinal;
    this.name = name;
    this.extra = extra;
    this.title = title;
    this.body = body;
    this.container = container;
    this.scroll = scroll;
    this.attempt = attempt;
  }

  @Override
  public final void run() {
    this.activity.pollChatReasonStep(this.sessionId, this.job, this.result, this.items, this.reason, this.isRetry, this.isFinal, this.name, this.extra, this.title, this.body, this.container, this.scroll, this.attempt);
  }
}
