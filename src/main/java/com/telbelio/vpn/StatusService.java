/*
 * Foreground service that shows a status notification titled with the current VPN state name,
 * using a fixed label when the name is null, and removes it when destroyed.
 */
package com.telbelio.vpn;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;


import org.jetbrains.annotations.Nullable;

public final class StatusService extends Service {

    @Override
    @Nullable
    public IBinder onBind(@Nullable Intent intent) { return null; }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        String label = VpnManager.INSTANCE.getState().getName();
        Notification notification = Notifications.INSTANCE.status(this,
                label != null ? label : "Acme Tunnel");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34+ starts the foreground service with its type.
            startForeground(Notifications.ID_STATUS, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            // The id identifies this notification; reusing the id replaces it rather than
            // adding a second one.
            startForeground(Notifications.ID_STATUS, notification);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it; it
        // runs again only on a new start request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the notification here keeps it from outliving the service; errors are ignored
        // so super.onDestroy still runs.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable err) { /* ignored */ }
        super.onDestroy();
    }
}
