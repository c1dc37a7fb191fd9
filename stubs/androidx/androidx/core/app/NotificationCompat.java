package androidx.core.app;

import android.app.Notification;
import android.content.Context;

/** Stand-in for androidx.core's NotificationCompat: hands on to android.app.Notification.Builder. */
public class NotificationCompat {
    public static final int PRIORITY_MIN = Notification.PRIORITY_MIN;

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // This stub needs API 26 or later, while androidx's builder also works on older
            // levels.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
