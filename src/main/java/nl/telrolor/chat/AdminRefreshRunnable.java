/*
 * Defers a reload of the admin summary for a fixed set of admin screen views. It holds the same
 * views as AdminLoadRunnable but none of its data: no payload, item array or count. When run, it
 * hands the views to the activity's loadAdminSummary, which takes the place of showAdminSummary in
 * the load step.
 */
package nl.telrolor.chat;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AdminRefreshRunnable implements Runnable {
  private final MainActivity activity;
  private final ScrollView scroll;
  private final TextView titleView;
  private final Button primaryButton;
  private final Button secondaryButton;
  /**
   * The caller's array reference is kept as is, so button slots set or replaced later are visible
   * when run executes.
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
  private final LinearLayout container;

  AdminRefreshRunnable(MainActivity activity, ScrollView scroll, TextView titleView, Button primaryButton, Button secondaryButton, Button[] itemButtons, Button switchboardButton, Button clusterButton, Button healthButton, TextView statusView, Button jobsButton, Button dashboardButton, Button spectrumButton, TextView footerView, LinearLayout container) {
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
    this.container = container;
  }

  @Override
  public final void run() {
    // Fourteen views and no data; compared with the call in AdminLoadRunnable, payload, items and
    // count are dropped and the remaining arguments keep the same relative order, with the
    // container still last.
    this.activity.loadAdminSummary(this.scroll, this.titleView, this.primaryButton, this.secondaryButton, this.itemButtons, this.switchboardButton, this.clusterButton, this.healthButton, this.statusView, this.jobsButton, this.dashboardButton, this.spectrumButton, this.footerView, this.container);
  }
}
