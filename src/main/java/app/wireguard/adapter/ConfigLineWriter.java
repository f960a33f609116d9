package app.wireguard.adapter;

import com.wireguard.config.InetEndpoint;
import com.wireguard.crypto.Key;

import java.util.function.Consumer;

/**
 * Each instance writes every accepted value as one config field, chosen by kind, appending
 * into the shared builder as the library's Interface and Peer writers do.
 */
public final class ConfigLineWriter implements Consumer {
    // Selects which config line writer accept() forwards to.
    public final int kind;
    public final StringBuilder builder;

    public ConfigLineWriter(int kind, StringBuilder builder) {
        this.kind = kind;
        this.builder = builder;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The cast is fixed per case, so a value of the wrong type throws ClassCastException; any
        // kind not listed, including negatives, falls to the default Key writer.
        switch (this.kind) {
            // Cases 0 and 4 append no newline and lead with " @", so the value continues whatever
            // line the builder is already on.
            case 0:
                this.builder.append(" @").append((Integer) obj);
                return;
            case 1:
                this.builder.append("ListenPort = ").append((Integer) obj).append('\n');
                return;
            case 2:
                this.builder.append("MTU = ").append((Integer) obj).append('\n');
                return;
            // Cases 3, 8, 9 and the default write lowercase key=value fields with no spaces around
            // the sign.
            case 3:
                this.builder.append("listen_port=").append((Integer) obj).append('\n');
                return;
            case 4:
                this.builder.append(" @").append((InetEndpoint) obj);
                return;
            case 5:
                this.builder.append("Endpoint = ").append((InetEndpoint) obj).append('\n');
                return;
            case 6:
                this.builder.append("PersistentKeepalive = ").append((Integer) obj).append('\n');
                return;
            case 7:
                // This writes the key in Base64; the default case writes the same kind of key as
                // hex.
                this.builder.append("PreSharedKey = ").append(((Key) obj).toBase64()).append('\n');
                return;
            case 8:
                this.builder.append("endpoint=").append((InetEndpoint) obj).append('\n');
                return;
            case 9:
                this.builder.append("persistent_keepalive_interval=").append((Integer) obj).append('\n');
                return;
            default:
                this.builder.append("preshared_key=").append(((Key) obj).toHex()).append('\n');
                return;
        }
    }
}
