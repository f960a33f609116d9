package com.telbelio.vpn;

import fn.Producer;

/**
 * Kind 0 takes the stop-on-command path, and any other kind takes the stop-on-revoke path, both on
 * the given service.
 */
public final class VpnStateSupplier implements Producer {
    public final int kind;
    public final XrayVpnService service;

    public VpnStateSupplier(XrayVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // fn.Producer
    public final Object produce() {
        Object objRunStopOnRevoke;
        switch (this.kind) {
            case 0:
                objRunStopOnRevoke = XrayVpnService.runStopOnCommand(this.service);
                break;
            default:
                objRunStopOnRevoke = XrayVpnService.runStopOnRevoke(this.service);
                break;
        }
        return objRunStopOnRevoke;
    }
}
