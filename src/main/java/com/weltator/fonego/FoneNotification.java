/*
 * Builds the service's ongoing notification, whose text says whether the desktop is connected.
 * FoneService posts it through startForeground, and updateNotification replaces it under the same
 * ID.
 */
package com.weltator.fonego;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The service's ongoing notification: connected to the desktop, or waiting for it.
 */
public class FoneNotification {
    /**
     * startForeground and every update share this ID, so notify replaces the foreground
     * notification instead of adding a second one.
     */
    static final int ID = 1;
    private static final String CHANNEL = "fonego";

    static Notification build(Context context, boolean connected) {
        // Channels exist only from Android O. Creating a channel whose ID already exists adds no
        // duplicate, so doing it on every build is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    context.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(connected ? R.string.notify_connected : R.string.notify_waiting))
                .setOngoing(true)
                .build();
    }

    public static void updateNotification(boolean connected) {
        // Needs FoneService.mContext, which is set in the service's onCreate, so this may only be
        // called while the service exists.
        Context context = FoneService.mContext;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(ID, build(context, connected));
    }
}
