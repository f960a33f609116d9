package com.telbelio.vpn;

import android.content.ContextWrapper;
import android.os.Handler;

import fn.Producer;
import kotlin.Unit;

/**
 * Casts follow the kind: TileActionActivity with a Handler, TileWorkService with a Handler,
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
        switch (this.kind) {
            case 0:
                return TileActionActivity.postLaunchMain((Handler) this.argument, (TileActionActivity) this.context);
            case 1:
                return ((TileWorkService) this.context).postOpenMainActivity((Handler) this.argument);
            default:
                ((XrayVpnService) this.context).startCore((String) this.argument);
                return Unit.INSTANCE;
        }
    }
}
