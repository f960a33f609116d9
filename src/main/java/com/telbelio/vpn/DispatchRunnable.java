/*
 * Runnable that picks one of three actions by kind and casts target to the type that action needs:
 * 0 replies with state to a ReplyCallback, 1 closes a TileActionActivity, and any other kind
 * finishes a TileWorkService.
 */
package com.telbelio.vpn;

import reply.ReplyCallback;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A target whose type does not match its kind throws ClassCastException when run.
        switch (this.kind) {
            case 0:
                MainActivity.replyState((ReplyCallback) this.target);
                break;
            case 1:
                TileActionActivity.closeActivity((TileActionActivity) this.target);
                break;
            default:
                ((TileWorkService) this.target).finish();
                break;
        }
    }
}
