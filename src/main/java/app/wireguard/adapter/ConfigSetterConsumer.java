package app.wireguard.adapter;

import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.util.function.Consumer;

/**
 * Each instance forwards every accepted value to exactly one static writer, chosen by classId,
 * appending into the shared builder.
 */
public final class ConfigSetterConsumer implements Consumer {
    // Selects which config line writer accept() forwards to.
    public final int classId;
    public final StringBuilder builder;

    public ConfigSetterConsumer(int i, StringBuilder builder) {
        this.classId = i;
        this.builder = builder;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The cast is fixed per case, so a value of the wrong type throws ClassCastException; any
        // classId not listed, including negatives, falls to the default Key writer.
        switch (this.classId) {
            case 0:
                Interface.d(this.builder, (Integer) obj);
                return;
            case 1:
                Interface.a(this.builder, (Integer) obj);
                return;
            case 2:
                Interface.e(this.builder, (Integer) obj);
                return;
            case 3:
                Interface.b(this.builder, (Integer) obj);
                return;
            case 4:
                Peer.f(this.builder, (InetEndpoint) obj);
                return;
            case 5:
                Peer.g(this.builder, (InetEndpoint) obj);
                return;
            case 6:
                Peer.e(this.builder, (Integer) obj);
                return;
            case 7:
                Peer.a(this.builder, (Key) obj);
                return;
            case 8:
                Peer.b(this.builder, (InetEndpoint) obj);
                return;
            case 9:
                Peer.d(this.builder, (Integer) obj);
                return;
            default:
                Peer.h(this.builder, (Key) obj);
                return;
        }
    }
}
