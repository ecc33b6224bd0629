/*
 * Bundles a loaded admin summary with the admin screen it belongs to, so the display step can be
 * queued and run later as one unit. The constructor fixes the JSON payload, item array and count
 * together with the title, status and footer text views, the buttons and the container. When run,
 * it passes every value unchanged to the activity's showAdminSummary.
 */
package nl.telrolor.chat;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdminLoadRunnable implements Runnable {
  private final MainActivity activity;
  private final ScrollView scroll;
  private final TextView titleView;
  private final Button primaryButton;
  private final Button secondaryButton;
  /**
   * This is the caller's array itself, not a copy, so elements replaced after construction are
   * what showAdminSummary receives.
   */
  private final Button[] itemButtons;
  private final Button switchboardButton;
  private final Button clusterButton;
  private final Button healthButton;
  private final TextView statusView;
  private final Button jobsButton;
  private final Button dashboardButton;
  private final Button spectrumButton;
  private final TextView footerView;
  /**
   * Both JSON references are stored directly, so changes made to the payload or item array before
   * run executes are visible to the activity.
   */
  private final JSONObject payload;
  private final JSONArray items;
  /**
   * Passed separately from items, and nothing here checks that it equals items.length().
   */
  private final int count;
  private final LinearLayout container;

  AdminLoadRunnable(MainActivity activity, ScrollView scroll, TextView titleView, Button primaryButton, Button secondaryButton, Button[] itemButtons, Button switchboardButton, Button clusterButton, Button healthButton, TextView statusView, Button jobsButton, Button dashboardButton, Button spectrumButton, TextView footerView, JSONObject payload, JSONArray items, int count, LinearLayout container) {
    this.activity = activity;
    this.scroll = scroll;
    this.titleView = titleView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.itemButtons = itemButtons;
    this.switchboardButton = switchboardButton;
    this.clusterButton = clusterButton;
    this.healthButton = healthButton;
    this.statusView = statusView;
    this.jobsButton = jobsButton;
    this.dashboardButton = dashboardButton;
    this.spectrumButton = spectrumButton;
    this.footerView = footerView;
    this.payload = payload;
    this.items = items;
    this.count = count;
    this.container = container;
  }

  @Override
  public final void run() {
    // All seventeen captured values go through in constructor order, scroll view first and
    // container last, so adding a value means changing the constructor, the field list and this
    // call together.
    this.activity.showAdminSummary(this.scroll, this.titleView, this.primaryButton, this.secondaryButton, this.itemButtons, this.switchboardButton, this.clusterButton, this.healthButton, this.statusView, this.jobsButton, this.dashboardButton, this.spectrumButton, this.footerView, this.payload, this.items, this.count, this.container);
  }
}
