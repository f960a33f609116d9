package app.wireguard.adapter;

import com.wireguard.config.InetEndpoint;

import java.net.InetAddress;
import java.util.function.Function;

/**
 * Kind 0 maps an InetAddress to its text address; every other value maps an InetEndpoint to its
 * resolved form.
 */
public final class ConfigValueMapper implements Function {
    // Selects which mapping apply() performs.
    public final int kind;

    public ConfigValueMapper(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return ((InetAddress) obj).getHostAddress();
            default:
                return ((InetEndpoint) obj).getResolved();
        }
    }
}
