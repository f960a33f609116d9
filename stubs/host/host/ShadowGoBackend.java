/* Stand-in for WireGuard's native backend (the wg-go library), under Robolectric only: it keeps the
 * tunnel's state and config, tells the tunnel of each change, refuses to come up without VPN
 * permission, and gives statistics for the peers of the config it was given (no bytes move here). */
package host;

import android.content.Context;
import android.net.VpnService;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.util.Collections;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = GoBackend.class, isInAndroidSdk = false)
public class ShadowGoBackend {
    /** The config the backend last brought up, for a look from the host side. */
    public static volatile Config lastConfig;

    private Context context;
    private Tunnel current;
    private Config config;

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected Set<String> getRunningTunnelNames() {
        return current == null ? Collections.emptySet() : Collections.singleton(current.getName());
    }

    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        return tunnel == current ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Implementation
    protected Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = ReflectionHelpers.callConstructor(Statistics.class);
        if (tunnel != current) return stats;
        for (Peer peer : config.getPeers()) {
            ReflectionHelpers.callInstanceMethod(stats, "add", ClassParameter.from(Key.class, peer.getPublicKey()),
                    ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 0L),
                    ClassParameter.from(long.class, 0L));
        }
        return stats;
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.TOGGLE) state = getState(tunnel) == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == getState(tunnel) && config == this.config) return state;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            if (current != null && current != tunnel) setState(current, Tunnel.State.DOWN, null);
            current = tunnel;
            this.config = config;
            lastConfig = config;
        } else if (tunnel == current) {
            current = null;
            this.config = null;
        }
        tunnel.onStateChange(state);
        return state;
    }
}
