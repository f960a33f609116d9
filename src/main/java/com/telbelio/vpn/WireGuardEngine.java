package com.telbelio.vpn;

import android.content.Context;
import android.content.Intent;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.util.RootShell;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Triple;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WireGuardEngine {

    private static Context appContext;
    private static Backend backend;
    public static final WireGuardEngine INSTANCE = new WireGuardEngine();
    private static volatile String name = "acme";

    // Backend.getState/setState require a Tunnel — we operate a single tunnel.
    private static final Tunnel tunnel = new Tunnel() {
        @Override
        @NotNull
        public String getName() { return "acme"; }

        @Override
        public void onStateChange(@NotNull Tunnel.State newState) {
            // Only a DOWN that arrives while WireGuard is connected resets the state; other
            // engines and transitional states are left alone.
            if (newState == Tunnel.State.DOWN) {
                VpnManager m = VpnManager.INSTANCE;
                if ("wireguard".equals(m.getState().getEngine())
                        && m.getState().getStatus() == VpnManager.Status.connected && appContext != null) {
                    appContext.stopService(new Intent(appContext, StatusService.class));
                    m.update(appContext, new VpnManager.State());
                }
            }
        }
    };

    private WireGuardEngine() {}

    @NotNull
    private Backend backend(@NotNull Context ctx) {
        // appContext is refreshed on every call so the state callback can reach a Context.
        appContext = ctx.getApplicationContext();
        // A single GoBackend is created lazily and then reused.
        if (backend == null) backend = new GoBackend(ctx.getApplicationContext());
        return backend;
    }

    /**
     * Brings up the WireGuard tunnel from a full config text.
     * If an Endpoint host is present it must resolve within 6 seconds,
     * else an UnknownHostException is thrown.
     */
    public void up(@NotNull Context ctx, @NotNull String raw,
                        @NotNull String displayName) throws Exception {
        name = displayName;
        // Takes the host part of the first Endpoint line: the address inside brackets ("[::1]"),
        // or else the text up to ':'.
        Matcher ep = Pattern.compile("(?im)^\\s*Endpoint\\s*=\\s*(?:\\[([^\\]\\s]+)\\]|([^\\]\\s:]+))").matcher(raw);
        if (ep.find(0)) {
            String host = ep.group(1) != null ? ep.group(1) : ep.group(2);
            if (host != null) {
                boolean resolved;
                // A new executor is made on each call and shut down after it; a timeout abandons
                // the lookup but does not cancel it.
                ExecutorService lookup = Executors.newSingleThreadExecutor();
                try {
                    lookup.submit(() -> InetAddress.getAllByName(host))
                            .get(6L, TimeUnit.SECONDS);
                    resolved = true;
                } catch (Throwable e) {
                    resolved = false;
                } finally {
                    lookup.shutdown();
                }
                // Any failure, including the timeout, is reported as an unknown host before the
                // tunnel is touched.
                if (!resolved) throw new UnknownHostException("DNS: " + host);
            }
        }
        // inject the split-tunnel application lists before parsing
        String grafting = SplitTunnel.INSTANCE.applyToWireGuard(ctx, raw.trim());
        Config cfg = Config.parse(new BufferedReader(new StringReader(grafting)));
        backend(ctx).setState(tunnel, Tunnel.State.UP, cfg);
    }

    public void down(@NotNull Context ctx) throws Exception {
        Backend b = backend;
        // Does nothing if the backend was never created or the tunnel is already down.
        if (b != null && b.getState(tunnel) != Tunnel.State.DOWN) b.setState(tunnel, Tunnel.State.DOWN, null);
    }

    public boolean isUp() {
        try { Backend b = backend; return (b != null ? b.getState(tunnel) : null) == Tunnel.State.UP; } catch (Throwable _e) { return false; }
    }

    /** Received bytes, sent bytes and the latest handshake time over all peers, or null on failure. */
    @Nullable
    public Triple<Long, Long, Long> traffic(@NotNull Context ctx) {
        try {
            Statistics s = backend(ctx).getStatistics(tunnel);
            Long hs = 0L;
            for (final Key peerKey : s.peers()) {
                Statistics.PeerStats ps = s.peer(peerKey);
                Long peerHs = ps != null ? ps.latestHandshakeEpochMillis() : 0L;
                // A null handshake time is skipped; the result is the maximum, or 0 when there are
                // no peers.
                if (peerHs != null && (hs == null || hs < peerHs)) hs = peerHs;
            }
            return new Triple<>(s.totalRx(), s.totalTx(), hs != null ? hs.longValue() : 0L);
        } catch (Throwable _e) { return null; }
    }
}
