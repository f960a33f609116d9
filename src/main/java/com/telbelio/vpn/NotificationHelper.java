/*
 * Static wrappers around Android calls for notifications, starting foreground services, TextView
 * auto-size and font variation, autofill and bounded process waits. Two notification channels are
 * defined: a status channel at low importance and an alert channel at default importance. Each
 * channel has a builder, a creator and a lookup, and all three must use the same channel id
 * string.
 */
package com.telbelio.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterView;

import java.util.concurrent.TimeUnit;

public abstract class NotificationHelper {

    public static Notification.Builder statusNotificationBuilder(Context context) {
        // The builder posts to this channel id, so createStatusChannel's channel must be
        // registered with NotificationManager before notifications on it can show.
        return new Notification.Builder(context, "neshan_vpn_status");
    }

    public static NotificationChannel createStatusChannel() {
        return new NotificationChannel("neshan_vpn_status",
                "\u0648\u0636\u0639\u06cc\u062a \u0627\u062a\u0635\u0627\u0644", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getStatusChannel(NotificationManager manager) {
        // Returns null if no channel with this id has been created yet.
        return manager.getNotificationChannel("neshan_vpn_status");
    }

    public static Notification.Builder alertNotificationBuilder(Context context) {
        return new Notification.Builder(context, "neshan_vpn_alerts");
    }

    public static NotificationChannel createAlertChannel() {
        return new NotificationChannel("neshan_vpn_alerts",
                "\u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627 \u0648 \u0647\u0634\u062f\u0627\u0631\u0647\u0627\u06cc \u0627\u0634\u062a\u0631\u0627\u06a9",
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel getAlertChannel(NotificationManager manager) {
        return manager.getNotificationChannel("neshan_vpn_alerts");
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void doNothing() {
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void startForegroundService(Context ctx, Intent intent) {
        // The service started this way must call startForeground soon after starting, or the
        // system stops it.
        ctx.startForegroundService(intent);
    }

    public static void setUniformAutoSize(
            TextView view, int minSp, int maxSp, int stepSp
    ) {
        // All three sizes are read as pixels because the unit passed is COMPLEX_UNIT_PX.
        view.setAutoSizeTextTypeUniformWithConfiguration(
                minSp, maxSp, stepSp, TypedValue.COMPLEX_UNIT_PX
        );
    }

    public static void setFontVariation(TextView view, String settings) {
        view.setFontVariationSettings(settings);
    }

    public static void setAutoSizePresets(TextView view, int[] presets) {
        // The preset sizes are read as pixels as well.
        view.setAutoSizeTextTypeUniformWithPresetSizes(
                presets, TypedValue.COMPLEX_UNIT_PX
        );
    }

    public static void setImportantForAutofill(FlutterView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static boolean waitForProcess(
            Process process
    ) throws InterruptedException {
        // Waits at most three seconds and returns true only if the process exited in that time. On
        // false the process is left running.
        return process.waitFor(3, TimeUnit.SECONDS);
    }
}
