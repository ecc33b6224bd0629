/*
 * Defers waiting for a later chat reply: it keeps the session id, message, payload, an extra JSON
 * object, the chat container and the scroll view, and when run hands them to the activity's
 * awaitDeferredReply.
 */
package nl.telrolor.chat;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

final class SendChatFollowUpRunnable implements Runnable {
  private final MainActivity activity;
  private final String sessionId;
  private final String message;
  private final JSONObject payload;
  /**
   * This is the only value not also carried by SendChatLaterRunnable.
   */
  private final JSONObject extra;
  private final LinearLayout container;
  private final ScrollView scroll;

  SendChatFollowUpRunnable(MainActivity activity, String sessionId, String message, JSONObject payload, JSONObject extra, LinearLayout container, ScrollView scroll) {
    this.activity = activity;
    this.sessionId = sessionId;
    this.message = message;
    this.payload = payload;
    this.extra = extra;
    this.container = container;
    this.scroll = scroll;
  }

  @Override
  public final void run() {
    this.activity.awaitDeferredReply(this.sessionId, this.message, this.payload, this.extra, this.container, this.scroll);
  }
}
