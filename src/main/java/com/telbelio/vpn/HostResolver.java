/*
 * Callable for lookups off the calling thread: kind 0 resolves value as a host name to all its
 * addresses, and other kinds measure outbound delay for value against XrayCore.TEST_URL.
 */
package com.telbelio.vpn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public final class HostResolver implements Callable {
    public final int kind;
    public final String value;

    public HostResolver(String value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws UnknownHostException {
        switch (this.kind) {
            case 0:
                // getAllByName throws UnknownHostException when the name cannot be resolved, and
                // call passes that exception on.
                return InetAddress.getAllByName(this.value);
            default:
                return libv2ray.Libv2ray.measureOutboundDelay(this.value, XrayCore.TEST_URL);
        }
    }
}
