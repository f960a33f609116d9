package com.telbelio.vpn;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * The quick-settings tile: shows the VPN state, and a click toggles it through TileWorkService.
 */
public final class QuickTileService extends TileService {
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Asks the system to listen again, so the tile is rendered from the current state. */
    public static void refresh(Context ctx) {
        try {
            // Static, so it can be called without a running tile service.
            TileService.requestListeningState(ctx, new ComponentName(ctx, QuickTileService.class));
        } catch (Throwable e) {
            // no tile is added, or the platform refused
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        main.post(new QuickTileRunnable(this, 0));
    }

    @Override
    public void onClick() {
        super.onClick();
        main.post(new QuickTileRunnable(this, 2));
    }

    static void renderTile(QuickTileService service) {
        Tile tile = service.getQsTile();
        if (tile == null) return;
        VpnManager.State state = VpnManager.INSTANCE.getState();
        // Every status except connected, including connecting, shows the tile as inactive.
        tile.setState(state.getStatus() == VpnManager.Status.connected ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // Without a server name, the label falls back to a fixed app name.
        tile.setLabel(state.getName() != null ? state.getName() : "Neshan VPN");
        tile.updateTile();
    }

    static void toggleService(QuickTileService service) {
        if (!TileWorkService.Companion.start(service)) {
            service.main.post(new QuickTileRunnable(service, 1));
        }
    }

    /** Runs the toggle from TileActionActivity when the service could not start. */
    static void openAppFrom(QuickTileService service) {
        // The new-task flag is needed because this start comes from a service, not an activity.
        Intent intent = new Intent(service, TileActionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 34 this call takes an immutable PendingIntent instead of an Intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            service.startActivityAndCollapse(PendingIntent.getActivity(service, 3, intent, PendingIntent.FLAG_IMMUTABLE));
        } else {
            service.startActivityAndCollapse(intent);
        }
    }
}
