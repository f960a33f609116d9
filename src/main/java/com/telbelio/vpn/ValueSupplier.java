package com.telbelio.vpn;

import android.content.ContextWrapper;

import fn.Producer;
import support.TaskRef;

/**
 * Casts follow the kind: TileActionActivity with a TaskRef, TileWorkService with a TaskRef,
 * otherwise XrayVpnService with a String; a mismatch throws ClassCastException.
 */
public final class ValueSupplier implements Producer {
    public final int kind;
    public final ContextWrapper context;
    public final Object argument;

    public ValueSupplier(ContextWrapper context, Object argument, int kind) {
        this.kind = kind;
        this.context = context;
        this.argument = argument;
    }

    @Override // fn.Producer
    public final Object produce() {
        Object objPostLaunchMain;
        switch (this.kind) {
            case 0:
                objPostLaunchMain = TileActionActivity$onResume$1.postLaunchMain((TaskRef) this.argument, (TileActionActivity) this.context);
                break;
            case 1:
                objPostLaunchMain = TileWorkService$onStartCommand$1.postOpenMainActivity((TaskRef) this.argument, (TileWorkService) this.context);
                break;
            default:
                objPostLaunchMain = XrayVpnService.runStartOnCommand((XrayVpnService) this.context, (String) this.argument);
                break;
        }
        return objPostLaunchMain;
    }
}
