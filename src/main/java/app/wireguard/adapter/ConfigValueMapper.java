package app.wireguard.adapter;

import com.wireguard.config.InetEndpoint;

import java.net.InetAddress;
import java.util.function.Function;

/**
 * classId 0 maps an InetAddress to its text address; every other value maps an InetEndpoint to its
 * resolved form.
 */
public final class ConfigValueMapper implements Function {
    // Selects which mapping apply() performs.
    public final int classId;

    public ConfigValueMapper(int i) {
        this.classId = i;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.classId) {
            case 0:
                return ((InetAddress) obj).getHostAddress();
            default:
                return ((InetEndpoint) obj).getResolved();
        }
    }
}
