package nl.telrolor.chat;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdminLoadRunnable implements Runnable {
  /**
   * Holds the admin views and loaded data for one step and passes them to the activity when run.
   */
  private final MainActivity activity;
  private final ScrollView scroll;
  private final TextView titleView;
  private final Button buttonA;
  private final Button buttonB;
  private final Button[] buttons;
  private final Button buttonC;
  private final Button buttonD;
  private final Button buttonE;
  private final TextView statusView;
  private final Button buttonF;
  private final Button buttonG;
  private final Button buttonH;
  private final TextView footerView;
  /**
   * The JSON objects are held by reference, so changes made to them before this runs are visible
   * to the activity.
   */
  private final JSONObject payload;
  private final JSONArray items;
  /**
   * Stored separately from items; nothing here ties count to items.length().
   */
  private final int count;
  private final LinearLayout container;

  /**
   * Order must match the activity method exactly; the many Buttons share a type, so a swap would
   * compile.
   */
  AdminLoadRunnable(MainActivity activity, ScrollView scroll, TextView titleView, Button buttonA, Button buttonB, Button[] buttons, Button buttonC, Button buttonD, Button buttonE, TextView statusView, Button buttonF, Button buttonG, Button buttonH, TextView footerView, JSONObject payload, JSONArray items, int count, LinearLayout container) {
    this.activity = activity;
    this.scroll = scroll;
    this.titleView = titleView;
    this.buttonA = buttonA;
    this.buttonB = buttonB;
    this.buttons = buttons;
    this.buttonC = buttonC;
    this.buttonD = buttonD;
    this.buttonE = buttonE;
    this.statusView = statusView;
    this.buttonF = buttonF;
    this.buttonG = buttonG;
    this.buttonH = buttonH;
    this.footerView = footerView;
    this.payload = payload;
    this.items = items;
    this.count = count;
    this.container = container;
  }

  @Override
  public final void run() {
    this.activity.showAdminSummary(this.scroll, this.titleView, this.buttonA, this.buttonB, this.buttons, this.buttonC, this.buttonD, this.buttonE, this.statusView, this.buttonF, this.buttonG, this.buttonH, this.footerView, this.payload, this.items, this.count, this.container);
  }
}
