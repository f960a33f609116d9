/*
 * Producer that stops the core of the given XrayVpnService when produce is called and returns
 * Kotlin's Unit. Both branches call stopCore, so kind makes no difference.
 */
package com.telbelio.vpn;

import fn.Producer;

import kotlin.Unit;

public final class VpnStateSupplier implements Producer {
    public final int kind;
    public final XrayVpnService service;

    public VpnStateSupplier(XrayVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // fn.Producer
    public final Object produce() {
        switch (this.kind) {
            case 0:
                this.service.stopCore();
                return Unit.INSTANCE;
            default:
                this.service.stopCore();
                return Unit.INSTANCE;
        }
    }
}
