/*
 * Checks the app's WireGuard config adapters against the WireGuard config library itself. For each
 * numbered kind, ConfigLineWriter must produce a line that appears in the library's own text
 * output. SyntaxErrorSupplier must build the same BadConfigException the parser throws, and
 * ConfigValueMapper must map values as the library does. The library's parse of a fixed config
 * supplies the reference values.
 */
package com.telbelio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.wireguard.adapter.ConfigLineWriter;
import app.wireguard.adapter.ConfigValueMapper;
import app.wireguard.adapter.SyntaxErrorSupplier;

import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WireGuardAdapterTest {
    /**
     * One interface and one peer with listen port, MTU, keepalive, preshared key and endpoint, so
     * every writer kind has a value to write.
     */
    private static final String CONFIG = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
            + "ListenPort = 51000\nMTU = 1380\n\n[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
            + "PresharedKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\nPersistentKeepalive = 25\n"
            + "AllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n";

    /**
     * Runs the writer of the given kind on one value and returns what it appended.
     */
    private static String write(int kind, Object value) {
        StringBuilder out = new StringBuilder();
        new ConfigLineWriter(kind, out).accept(value);
        return out.toString();
    }

    @Test
    public void writersGiveTheLinesTheLibraryWrites() throws Exception {
        Config config = Config.parse(new BufferedReader(new StringReader(CONFIG)));
        Interface iface = config.getInterface();
        Peer peer = config.getPeers().get(0);
        InetEndpoint endpoint = peer.getEndpoint().get();
        // Kinds 0 to 3 are interface lines: 0 for toString, 1 and 2 for the wg-quick text (listen
        // port, then MTU), and 3 for the userspace text. Kinds 4 to 10 are peer lines: the
        // endpoint for toString, then endpoint, keepalive and preshared key for wg-quick (5 to 7)
        // and for userspace (8 to 10).
        assertTrue(iface.toString().contains(write(0, 51000)));
        assertTrue(iface.toWgQuickString().contains(write(1, 51000)));
        assertTrue(iface.toWgQuickString().contains(write(2, 1380)));
        assertTrue(iface.toWgUserspaceString().contains(write(3, 51000)));
        assertTrue(peer.toString().contains(write(4, endpoint)));
        assertTrue(peer.toWgQuickString().contains(write(5, endpoint)));
        assertTrue(peer.toWgQuickString().contains(write(6, 25)));
        assertTrue(peer.toWgQuickString().contains(write(7, peer.getPreSharedKey().get())));
        assertTrue(peer.toWgUserspaceString().contains(write(8, endpoint)));
        assertTrue(peer.toWgUserspaceString().contains(write(9, 25)));
        assertTrue(peer.toWgUserspaceString().contains(write(10, peer.getPreSharedKey().get())));
    }

    @Test
    public void parseErrorsAndMappersMatchTheLibrary() throws Exception {
        // For section 0 (Interface) and section 1 (Peer), the parser's exception on the line
        // "garbage" is the reference. The supplier's exception must agree with it in section,
        // location, reason and text.
        for (int section = 0; section < 2; section++) {
            BadConfigException expected = null;
            try {
                if (section == 0) Interface.parse(Collections.singletonList("garbage"));
                else Peer.parse(Collections.singletonList("garbage"));
            } catch (BadConfigException e) {
                expected = e;
            }
            BadConfigException made = (BadConfigException) new SyntaxErrorSupplier("garbage", section).get();
            assertEquals(expected.getSection(), made.getSection());
            assertEquals(expected.getLocation(), made.getLocation());
            assertEquals(expected.getReason(), made.getReason());
            assertEquals(expected.getText(), made.getText());
        }
        // Mapper 0 turns an address into its text, and mapper 1 turns an endpoint into its
        // resolved form.
        assertEquals("127.0.0.1", new ConfigValueMapper(0).apply(InetAddress.getByName("127.0.0.1")));
        InetEndpoint endpoint = InetEndpoint.parse("127.0.0.1:51820");
        assertEquals(endpoint.getResolved(), new ConfigValueMapper(1).apply(endpoint));
    }
}
