/*
 * Defers loading of the executive admin dashboard: the Runnable holds a scroll view, a title, two
 * value text views, a container and a footer, and when run passes all six, in that order, to the
 * activity's loadExecutiveAdminDashboard.
 */
package nl.telrolor.chat;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ExecutiveDashboardRunnable implements Runnable {
  private final MainActivity activity;
  private final ScrollView scroll;
  private final TextView titleView;
  private final TextView valueView1;
  private final TextView valueView2;
  private final LinearLayout container;
  private final TextView footerView;

  ExecutiveDashboardRunnable(MainActivity activity, ScrollView scroll, TextView titleView, TextView valueView1, TextView valueView2, LinearLayout container, TextView footerView) {
    this.activity = activity;
    this.scroll = scroll;
    this.titleView = titleView;
    this.valueView1 = valueView1;
    this.valueView2 = valueView2;
    this.container = container;
    this.footerView = footerView;
  }

  @Override
  public final void run() {
    // No data is captured, so every execution passes the same six view references.
    this.activity.loadExecutiveAdminDashboard(this.scroll, this.titleView, this.valueView1, this.valueView2, this.container, this.footerView);
  }
}
