/*
 * Robolectric tests of the rules around the VPN engines. They cover how the split-tunnel choice is
 * written into a WireGuard config, and how bypass patterns become an effective mode. They also
 * check how the manager's state is re-synced from the running engines and from the Xray state
 * broadcast, how pings and traffic are measured, and how WireGuard start-up errors become
 * user-facing messages. SplitTunnel, VpnManager and XrayCore are singletons whose state carries
 * from one call to the next within a test.
 */
package com.telbelio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import kotlin.Pair;

import org.junit.Test;

public class RulesTest extends AppTestBase {
    /**
     * Holds an old IncludedApplications line and a Peer section, to show that the split line is
     * replaced and placed just before [Peer].
     */
    private static final String PEERED = "[Interface]\nIncludedApplications = old.app\n\n[Peer]\nPublicKey = k";

    @Test
    public void splitTunnelKeepsSelfAndInstalledAppsAndPlacesTheLineBeforePeer() {
        // Only Mail is installed and "com.gone" is not. In exclude mode the old
        // IncludedApplications line is removed, though its blank line stays. The new line lists
        // the app itself first, then the installed app, and ends right before [Peer].
        device.install("com.example.mail", "Mail");
        String self = app.getPackageName();
        SplitTunnel.INSTANCE.save(app, "exclude", Arrays.asList("com.example.mail", self, "com.gone"));
        assertEquals("[Interface]\n\nExcludedApplications = " + self + ", com.example.mail\n[Peer]\nPublicKey = k",
                SplitTunnel.INSTANCE.applyToWireGuard(app, PEERED));
        // Only mode with no installed app left falls back to excluding just the app itself. An
        // existing line is matched case-insensitively and replaced, and the CRLF ending comes out
        // as LF.
        SplitTunnel.INSTANCE.save(app, "only", Collections.singletonList("com.gone"));
        assertEquals("[Interface]\nExcludedApplications = " + self,
                SplitTunnel.INSTANCE.applyToWireGuard(app, "[Interface]\r\nexcludedapplications = x"));
        // In only mode the app's own package is dropped from the included list, leaving just the
        // mail app.
        SplitTunnel.INSTANCE.save(app, "only", Arrays.asList("com.example.mail", self));
        assertTrue(SplitTunnel.INSTANCE.applyToWireGuard(app, PEERED).endsWith("\nIncludedApplications = com.example.mail\n[Peer]\nPublicKey = k"));
    }

    @Test
    public void bypassPatternsMatchByPrefixOnlyWithATrailingStar() {
        // Four packages are installed. A trailing star matches the com.example prefix. An exact
        // name matches only itself, so com.exactly is left out. "a*b", with its star in the
        // middle, and "bad pattern!" match nothing, so axb is not bypassed.
        for (String pkg : Arrays.asList("com.example.mail", "com.exact", "com.exactly", "axb")) device.install(pkg, pkg);
        // All mode combined with bypass patterns turns into an exclude list of the matching apps.
        SplitTunnel.INSTANCE.save(app, "all", Collections.emptyList());
        SplitTunnel.INSTANCE.saveBypass(app, Arrays.asList("com.example.*", "a*b", "com.exact", "bad pattern!"));
        assertEquals(new Pair<>("exclude", Arrays.asList("com.exact", "com.example.mail")), SplitTunnel.INSTANCE.effective(app));
        // Once the mode is only, bypass patterns no longer apply and the saved list comes back
        // unchanged.
        SplitTunnel.INSTANCE.save(app, "only", Collections.singletonList("axb"));
        assertEquals(new Pair<>("only", Collections.singletonList("axb")), SplitTunnel.INSTANCE.effective(app));
    }

    @Test
    public void syncFromEnginesLeavesTransitionsAndFollowsXray() throws Exception {
        // Xray starts with no tun descriptor (-1). syncFromEngines leaves a connecting state
        // alone, replaces an empty state with the running xray engine, and reports disconnected
        // after stop.
        XrayCore.INSTANCE.start(app, xrayConfig(9), -1);
        VpnManager.State connecting = new VpnManager.State(VpnManager.Status.connecting, "wireguard", "w", "W", null, 0L);
        VpnManager.INSTANCE.update(app, connecting);
        assertEquals(connecting, VpnManager.INSTANCE.syncFromEngines(app));
        VpnManager.INSTANCE.update(app, new VpnManager.State());
        assertEquals("xray", VpnManager.INSTANCE.syncFromEngines(app).getEngine());
        XrayCore.INSTANCE.stop();
        assertEquals(VpnManager.Status.disconnected, VpnManager.INSTANCE.syncFromEngines(app).getStatus());
    }

    @Test
    public void xrayStateReceiverDropsAStaleDisconnect() {
        // A disconnect broadcast is dropped while xray is only connecting, and also while the
        // state belongs to wireguard. An unrecognised status on a connected xray state resets it
        // to the default state.
        Intent stopped = new Intent(XrayStateReceiver.ACTION).putExtra("status", "disconnected");
        VpnManager.State connecting = new VpnManager.State(VpnManager.Status.connecting, "xray", "x", "X", null, 0L);
        VpnManager.INSTANCE.update(app, connecting);
        new XrayStateReceiver().onReceive(app, stopped);
        assertEquals(connecting, VpnManager.INSTANCE.getState());
        VpnManager.State wireguard = new VpnManager.State(VpnManager.Status.connected, "wireguard", "w", "W", null, 1L);
        VpnManager.INSTANCE.update(app, wireguard);
        new XrayStateReceiver().onReceive(app, stopped);
        assertEquals(wireguard, VpnManager.INSTANCE.getState());
        VpnManager.INSTANCE.update(app, new VpnManager.State(VpnManager.Status.connected, "xray", "x", "X", null, 1L));
        new XrayStateReceiver().onReceive(app, new Intent(XrayStateReceiver.ACTION).putExtra("status", "bogus"));
        assertEquals(new VpnManager.State(), VpnManager.INSTANCE.getState());
    }

    @Test
    public void pingUsesOnlyTheRealDelayForXrayAndNeedsAResolvableHost() throws Exception {
        // Two loopback ports are taken: one stays listening, and the other is closed right after
        // its number is read. For xray only the delay through the config's port counts. A config
        // at the closed port gives null even though the given port is open, while a config at the
        // open port gives a positive delay even with port 1 as the given port.
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            int closedPort = closed.getLocalPort();
            closed.close();
            assertNull(Pinger.INSTANCE.ping(app, "xray", "127.0.0.1", open.getLocalPort(), xrayConfig(closedPort)));
            assertTrue(Pinger.INSTANCE.ping(app, "xray", "127.0.0.1", 1, xrayConfig(open.getLocalPort())) > 0);
            // For wireguard, a host that does not resolve gives null.
            assertNull(Pinger.INSTANCE.ping(app, "wireguard", "no-such-host.invalid", open.getLocalPort(), null));
        }
    }

    @Test
    public void xrayTrafficCountsOnlyTheProxyRecordsAndSumsQueries() throws Exception {
        // A temp file of 1000 zero bytes serves as the tun descriptor. Once Xray has read it, the
        // second counter must reach 1000 while the first stays 0, and after stop traffic is null.
        File tun = File.createTempFile("tun", null);
        Files.write(tun.toPath(), new byte[1000]);
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_ONLY);
        XrayCore.INSTANCE.start(app, xrayConfig(9), fd.getFd());
        assertTrue(device.until(() -> XrayCore.INSTANCE.traffic().getSecond() == 1000L, 5_000));
        assertEquals(new Pair<>(0L, 1000L), XrayCore.INSTANCE.traffic());
        XrayCore.INSTANCE.stop();
        assertNull(XrayCore.INSTANCE.traffic());
        ParcelFileDescriptor direct = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_ONLY);
        // Here the first outbound is tagged direct. After a pause, the same 1000 bytes leave both
        // counters at zero, because only proxy records count.
        XrayCore.INSTANCE.start(app, "{\"outbounds\":[{\"tag\":\"direct\"},{\"tag\":\"proxy\"}]}", direct.getFd());
        Thread.sleep(300);
        assertEquals(new Pair<>(0L, 0L), XrayCore.INSTANCE.traffic());
    }

    @Test
    public void wireGuardResolvesOnlyAValidEndpointAndErrorsAreFriendly() throws Exception {
        // An unresolvable endpoint throws UnknownHostException with a "DNS: host" message, which
        // friendlyError maps to its Persian server-not-found text, and the engine stays down.
        try {
            WireGuardEngine.INSTANCE.up(app, WG_CONFIG.replace("127.0.0.1", "no-such-host.invalid"), "WG");
            fail("an unresolvable endpoint must not come up");
        } catch (UnknownHostException e) {
            assertEquals("DNS: no-such-host.invalid", e.getMessage());
            assertEquals("آدرس سرور پیدا نشد؛ اینترنت را بررسی کنید.", VpnManager.INSTANCE.friendlyError(e));
        }
        assertFalse(WireGuardEngine.INSTANCE.isUp());
        // A bracketed IPv6 loopback endpoint resolves and brings the engine up.
        WireGuardEngine.INSTANCE.up(app, WG_CONFIG.replace("127.0.0.1", "[::1]"), "WG");
        assertTrue(WireGuardEngine.INSTANCE.isUp());
        WireGuardEngine.INSTANCE.down(app);
        // friendlyError picks its text by keywords in the exception message, such as a permission
        // or always-on VPN. Otherwise it appends the exception's simple class name.
        assertTrue(VpnManager.INSTANCE.friendlyError(new SecurityException("VPN_PERMISSION denied")).startsWith("اجازه"));
        assertTrue(VpnManager.INSTANCE.friendlyError(new IllegalStateException("always-on vpn")).startsWith("یک اپ VPN"));
        assertEquals("اتصال برقرار نشد: IllegalStateException", VpnManager.INSTANCE.friendlyError(new IllegalStateException()));
    }
}
