/*
 * Defers display of a chat reply: the session id, message, payload, container and scroll view are
 * fixed at construction and passed in that order to the activity's showChatReply when run.
 */
package nl.telrolor.chat;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

final class SendChatLaterRunnable implements Runnable {
  private final MainActivity activity;
  private final String sessionId;
  private final String message;
  /**
   * Held by reference, so edits to the payload before run executes reach showChatReply.
   */
  private final JSONObject payload;
  private final LinearLayout container;
  private final ScrollView scroll;

  SendChatLaterRunnable(MainActivity activity, String sessionId, String message, JSONObject payload, LinearLayout container, ScrollView scroll) {
    this.activity = activity;
    this.sessionId = sessionId;
    this.message = message;
    this.payload = payload;
    this.container = container;
    this.scroll = scroll;
  }

  @Override
  public final void run() {
    this.activity.showChatReply(this.sessionId, this.message, this.payload, this.container, this.scroll);
  }
}
