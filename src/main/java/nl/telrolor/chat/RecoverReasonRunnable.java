/*
 * Packages one step of recovering a chat reasoning job. It holds the same values as
 * PollChatReasonRunnable except the item array and the extra object, and when run passes them in
 * constructor order to the activity's recoverReasonJobStep.
 */
package nl.telrolor.chat;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

final class RecoverReasonRunnable implements Runnable {
  private final MainActivity activity;
  private final String sessionId;
  private final JSONObject job;
  private final JSONObject result;
  private final String reason;
  private final boolean isRetry;
  private final boolean isFinal;
  private final String name;
  private final String title;
  private final String body;
  private final LinearLayout container;
  private final ScrollView scroll;
  /**
   * Fixed per instance, like the poll step's attempt, so a step with another number needs a new
   * Runnable.
   */
  private final int attempt;

  RecoverReasonRunnable(MainActivity activity, String sessionId, JSONObject job, JSONObject result, String reason, boolean isRetry, boolean isFinal, String name, String title, String body, LinearLayout container, ScrollView scroll, int attempt) {
    this.activity = activity;
    this.sessionId = sessionId;
    this.job = job;
    this.result = result;
    this.reason = reason;
    this.isRetry = isRetry;
    this.isFinal = isFinal;
    this.name = name;
    this.title = title;
    this.body = body;
    this.container = container;
    this.scroll = scroll;
    this.attempt = attempt;
  }

  @Override
  public final void run() {
    // job and result are stored by reference, so edits to those JSON objects before run executes
    // are what the activity receives.
    this.activity.recoverReasonJobStep(this.sessionId, this.job, this.result, this.reason, this.isRetry, this.isFinal, this.name, this.title, this.body, this.container, this.scroll, this.attempt);
  }
}
