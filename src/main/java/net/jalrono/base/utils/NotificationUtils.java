/*
 * Sets up the app's general notification channel, named after the app, with default importance and
 * with sound and vibration turned off. NotificationChannel exists only from API 26, so callers
 * must check the platform version first. The private constructor keeps the class static-only.
 */
package net.jalrono.base.utils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import net.jalrono.free.R;

public class NotificationUtils {

    @TargetApi(26)
    public static void createNotificationChannel(Context context) {
        String name = context.getString(R.string.app_name);

        NotificationChannel notificationChannel =
            new NotificationChannel("jalrono_general", name, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);

        NotificationManager notificationManager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If getSystemService returns null, no channel is created and nothing is reported.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private NotificationUtils() {
    }
}
