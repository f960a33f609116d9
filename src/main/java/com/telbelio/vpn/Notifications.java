/*
 * Builds the two ongoing notifications the VPN shows. status is for a connected profile and has a
 * tap action and a disconnect action; working shows an indeterminate progress bar. Both first call
 * ensureChannel. On Android O and later it creates the status channel through NotificationHelper
 * when none exists yet; before O no channel is used and a plain Notification.Builder is built
 * instead.
 */
package com.telbelio.vpn;

import kotlin.jvm.internal.Intrinsics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

public final class Notifications {
    public static final String ACTION_DISCONNECT = "com.telbelio.vpn.DISCONNECT";
    private static final String CHANNEL = "neshan_vpn_status";
    public static final int ID_STATUS = 1001;
    public static final Notifications INSTANCE = new Notifications();

    private Notifications() {
    }

    private final void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // A null lookup is the only trigger for creation, so later calls find the channel and
            // skip this block.
            if (NotificationHelper.getStatusChannel(notificationManager) == null) {
                NotificationHelper.doNothing();
                NotificationChannel channel = NotificationHelper.createStatusChannel();
                NotificationHelper.hideBadge(channel);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public final Notification status(Context context, String name) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(name, "name");
        ensureChannel(context);
        // FLAG_ACTIVITY_SINGLE_TOP reuses a top MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android.
        PendingIntent activity = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Request codes 0 and 1 keep the two PendingIntents distinct. This intent's action matches
        // the check in DisconnectReceiver, so pressing the button disconnects.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 1, new Intent(context, DisconnectReceiver.class).setAction(ACTION_DISCONNECT), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The title is fixed and the profile name goes in the content text. The notification is
        // ongoing, so the user cannot swipe it away, and the attached action fires the disconnect
        // broadcast.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationHelper.statusNotificationBuilder(context) : new Notification.Builder(context)).setSmallIcon(AppResources.drawable.ic_tile_logo).setContentTitle("متصل · Neshan VPN").setContentText(name).setOngoing(true).setContentIntent(activity).addAction(new Notification.Action.Builder((Icon) null, "قطع اتصال", broadcast).build());
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        return notification;
    }

    public final Notification working(Context context, String text) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(text, "text");
        ensureChannel(context);
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationHelper.statusNotificationBuilder(context) : new Notification.Builder(context)).setSmallIcon(AppResources.drawable.ic_tile_logo).setContentTitle("Neshan VPN").setContentText(text);
        // setProgress(0, 0, true) shows an indeterminate bar: max and progress are both zero and
        // the indeterminate flag is set.
        Notification notification = builder.setOngoing(true).setProgress(0, 0, true).build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        return notification;
    }
}
