/*
 * Forwards clicks on a spectrum control to the activity's toggleSpectrumSensor, together with a
 * captured label array, value array, output text view and button, plus the clicked view.
 */
package nl.telrolor.chat;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

final class SpectrumFusionClickListener implements View.OnClickListener {
  private final MainActivity activity;
  private final String[] labels;
  /**
   * Both arrays are the caller's own, so later edits to their elements show up on the next click.
   */
  private final String[] values;
  private final TextView output;
  private final Button button;

  SpectrumFusionClickListener(MainActivity activity, String[] labels, String[] values, TextView output, Button button) {
    this.activity = activity;
    this.labels = labels;
    this.values = values;
    this.output = output;
    this.button = button;
  }

  @Override
  public final void onClick(View v) {
    this.activity.toggleSpectrumSensor(this.labels, this.values, this.output, this.button, v);
  }
}
