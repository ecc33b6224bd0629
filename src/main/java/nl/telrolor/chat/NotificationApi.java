/*
 * Wraps the platform constructors for notification builders and channels in a static-only helper
 * that cannot be instantiated.
 */
package nl.telrolor.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

final class NotificationApi {
  private NotificationApi() {}

  static void prepare() {
  }

  /**
   * Both constructors used here exist only from Android API level 26.
   */
  static Notification.Builder newBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  static NotificationChannel newChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
