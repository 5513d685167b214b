/*
 * Keeps the app's process in the foreground with a low-importance ongoing notification that shows
 * the app name; the service does no other work and cannot be bound.
 */
package com.britelix.ucam_emove.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.britelix.ucam_emove.R;

/**
 * Runs in the foreground while any activity of the app is visible (MainApplication starts and
 * stops it).
 */
public class DeviceService extends Service {

    private static final String CHANNEL_ID = "device_service";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        // From Android 8.0 a notification must belong to a channel, so the channel is created
        // first; creating it again with the same id on a later start doesn't add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name));
        // The id must be nonzero for startForeground; the notification stays for as long as the
        // service runs.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients can only start and stop the service, never bind to it.
        return null;
    }
}
