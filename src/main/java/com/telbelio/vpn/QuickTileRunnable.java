/*
 * Runnable that runs one QuickTileService action on its service by kind: 0 renders the tile, 1
 * opens the app, and any other value toggles the service.
 */
package com.telbelio.vpn;

public final class QuickTileRunnable implements Runnable {
    public final int kind;
    public final QuickTileService service;

    public QuickTileRunnable(QuickTileService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind is fixed at construction, so an instance always runs the same action.
        switch (this.kind) {
            case 0:
                QuickTileService.renderTile(this.service);
                break;
            case 1:
                QuickTileService.openAppFrom(this.service);
                break;
            default:
                QuickTileService.toggleService(this.service);
                break;
        }
    }
}
