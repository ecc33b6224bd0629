/*
 * Captures an activity and six admin screen views once, then forwards them with each clicked view
 * to the activity, so one listener instance can serve several buttons that share the same target
 * views.
 */
package nl.telrolor.chat;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

final class AdminClickListener implements View.OnClickListener {
  private final MainActivity activity;
  private final ScrollView scroll;
  private final TextView titleView;
  private final TextView bodyView;
  private final Button primaryButton;
  private final Button secondaryButton;
  private final TextView footerView;

  AdminClickListener(MainActivity activity, ScrollView scroll, TextView titleView, TextView bodyView, Button primaryButton, Button secondaryButton, TextView footerView) {
    this.activity = activity;
    this.scroll = scroll;
    this.titleView = titleView;
    this.bodyView = bodyView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.footerView = footerView;
  }

  @Override
  public final void onClick(View v) {
    // The clicked view goes last, after the six captured views, in the order selectAdminItem takes
    // them; the listener keeps no state of its own.
    this.activity.selectAdminItem(this.scroll, this.titleView, this.bodyView, this.primaryButton, this.secondaryButton, this.footerView, v);
  }
}
