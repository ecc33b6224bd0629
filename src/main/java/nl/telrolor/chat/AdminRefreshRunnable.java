package nl.telrolor.chat;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AdminRefreshRunnable implements Runnable {
  /**
   * Holds the admin views for one refresh step and passes them to the activity when run.
   */
  private final MainActivity activity;
  private final ScrollView scroll;
  private final TextView titleView;
  private final Button buttonA;
  private final Button buttonB;
  /**
   * Assigned by reference, not copied, so later changes to the array's elements are seen at run
   * time.
   */
  private final Button[] buttons;
  private final Button buttonC;
  private final Button buttonD;
  private final Button buttonE;
  private final TextView statusView;
  private final Button buttonF;
  private final Button buttonG;
  private final Button buttonH;
  private final TextView footerView;
  private final LinearLayout container;

  /**
   * Eight Buttons are interleaved with other views; order must match the activity method, since
   * the compiler cannot catch a swap.
   */
  AdminRefreshRunnable(MainActivity activity, ScrollView scroll, TextView titleView, Button buttonA, Button buttonB, Button[] buttons, Button buttonC, Button buttonD, Button buttonE, TextView statusView, Button buttonF, Button buttonG, Button buttonH, TextView footerView, LinearLayout container) {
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
    this.container = container;
  }

  @Override
  public final void run() {
    this.activity.loadAdminSummary(this.scroll, this.titleView, this.buttonA, this.buttonB, this.buttons, this.buttonC, this.buttonD, this.buttonE, this.statusView, this.buttonF, this.buttonG, this.buttonH, this.footerView, this.container);
  }
}
