/*
 * Holds one complete chat request so the activity's requestChatReply can run later as a single
 * unit. The constructor fixes the prompt, model, persona, language, payload, history and prior
 * reply, together with the session id, the chat container, the scroll view and the send button.
 */
package nl.telrolor.chat;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

final class SendChatRunnable implements Runnable {
  private final MainActivity activity;
  private final boolean flag;
  private final String sessionId;
  private final String prompt;
  private final String model;
  private final String persona;
  private final String language;
  private final JSONObject payload;
  /**
   * The history array is kept by reference, not copied, so turns the caller appends before run
   * executes are visible to requestChatReply.
   */
  private final JSONArray history;
  private final String reply;
  private final LinearLayout container;
  private final ScrollView scroll;
  private final boolean streaming;
  private final boolean retry;
  private final Button sendButton;

  SendChatRunnable(MainActivity activity, boolean flag, String sessionId, String prompt, String model, String persona, String language, JSONObject payload, JSONArray history, String reply, LinearLayout container, ScrollView scroll, boolean streaming, boolean retry, Button sendButton) {
    this.activity = activity;
    this.flag = flag;
    this.sessionId = sessionId;
    this.prompt = prompt;
    this.model = model;
    this.persona = persona;
    this.language = language;
    this.payload = payload;
    this.history = history;
    this.reply = reply;
    this.container = container;
    this.scroll = scroll;
    this.streaming = streaming;
    this.retry = retry;
    this.sendButton = sendButton;
  }

  @Override
  public final void run() {
    // Fourteen arguments go in constructor order; streaming and retry are adjacent booleans after
    // the scroll view, and flag is a third boolean first, so swapping any of them would still
    // compile.
    this.activity.requestChatReply(this.flag, this.sessionId, this.prompt, this.model, this.persona, this.language, this.payload, this.history, this.reply, this.container, this.scroll, this.streaming, this.retry, this.sendButton);
  }
}
