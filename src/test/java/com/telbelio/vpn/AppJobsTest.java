/*
 * Drives the app end to end through the channel helpers of AppTestBase. Each test issues
 * Dart-style calls, waits for VpnManager to reach a status, and then checks engines, services,
 * replies and streamed events. The tests cover both engines, split tunnelling, app listing, the
 * activity-result flows and argument errors.
 */
package com.telbelio.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import host.ShadowGoBackend;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

public class AppJobsTest extends AppTestBase {
    @Test
    public void connectsWireGuardWithTheSplitLineAndStreamsTheStates() {
        device.install("com.example.browser", "Browser");
        assertEquals(true, call("setSplit", "mode", "exclude", "apps", Arrays.asList("com.example.browser")));
        // Split settings are saved first, so the connect picks up the exclude list.
        assertEquals(true, call("connect", "engine", "wireguard", "config", WG_CONFIG, "serverId", "wg-1", "name", "WG"));
        awaitStatus(VpnManager.Status.connected);
        assertTrue(WireGuardEngine.INSTANCE.isUp());
        // The app's own package is excluded alongside the chosen app.
        assertEquals(new java.util.HashSet<>(Arrays.asList(app.getPackageName(), "com.example.browser")),
                ShadowGoBackend.lastConfig.getInterface().getExcludedApplications());
        // The foreground status service may appear after connected, so the test waits up to five
        // seconds for it.
        assertTrue(device.until(() -> device.service(StatusService.class) != null, 5_000));
        assertEquals("connected", ((Map<?, ?>) call("state")).get("status"));
        assertEquals("wg-1", ((Map<?, ?>) call("last")).get("serverId"));
        // A fresh tunnel reports zero received bytes.
        assertEquals(0L, ((Map<?, ?>) call("traffic")).get("rx"));
        // Runs the device loop once more before reading the last two streamed states.
        device.step();
        assertEquals("connecting", ((Map<?, ?>) events.get(events.size() - 2)).get("status"));
        assertEquals("connected", ((Map<?, ?>) events.get(events.size() - 1)).get("status"));
    }

    @Test
    public void connectsXrayThroughItsServiceAndPingsALocalServer() throws Exception {
        // A loopback socket on a free port gives the Xray config a reachable address.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            call("connect", "engine", "xray", "config", xrayConfig(server.getLocalPort()), "serverId", "x-1", "name", "X");
            awaitStatus(VpnManager.Status.connected);
            assertEquals("xray", VpnManager.INSTANCE.getState().getEngine());
            assertTrue(VpnManager.INSTANCE.xrayRunning(app));
            assertEquals(0L, ((Map<?, ?>) call("traffic")).get("tx"));
            // Port 1 is passed with a config pointing at the live server. Only a positive
            // round-trip time in milliseconds is checked.
            Object ms = call("ping", "engine", "xray", "host", "127.0.0.1", "port", 1, "config", xrayConfig(server.getLocalPort()));
            assertTrue(ms instanceof Integer && (Integer) ms > 0);
        }
    }

    @Test
    public void anInvalidXrayConfigEndsInTheFriendlyError() {
        // A config that is not JSON must end in error status, with Xray stopped.
        call("connect", "engine", "xray", "config", "not json", "serverId", "x-2", "name", "Broken");
        awaitStatus(VpnManager.Status.error);
        // The message begins with the app's fixed prefix, followed by the engine's invalid config
        // text.
        assertTrue(VpnManager.INSTANCE.getState().getMessage().startsWith("اتصال برقرار نشد: invalid config"));
        assertFalse(XrayCore.INSTANCE.getRunning());
    }

    @Test
    public void disconnectsFromTheAppAndFromTheNotification() throws Exception {
        call("connect", "engine", "wireguard", "config", WG_CONFIG, "serverId", "wg-1", "name", "WG");
        awaitStatus(VpnManager.Status.connected);
        assertEquals(true, call("disconnect"));
        awaitStatus(VpnManager.Status.disconnected);
        assertFalse(WireGuardEngine.INSTANCE.isUp());

        call("connect", "engine", "wireguard", "config", WG_CONFIG, "serverId", "wg-1", "name", "WG");
        awaitStatus(VpnManager.Status.connected);
        device.until(() -> device.service(StatusService.class) != null, 5_000);
        Notification shown = shadowOf(device.service(StatusService.class)).getLastForegroundNotification();
        // Fires the foreground notification's first action as a tap would. It must disconnect too.
        shown.actions[0].actionIntent.send();
        awaitStatus(VpnManager.Status.disconnected);
        assertFalse(WireGuardEngine.INSTANCE.isUp());
    }

    @Test
    public void savesSplitSettingsAndGivesTheEffectiveLists() {
        device.install("com.example.mail", "Mail");
        // bad name! is dropped from the saved list, leaving only com.example.mail.
        call("setSplit", "mode", "only", "apps", Arrays.asList("com.example.mail", "bad name!"));
        Map<?, ?> split = (Map<?, ?>) call("getSplit");
        assertEquals("only", split.get("mode"));
        assertEquals(Collections.singletonList("com.example.mail"), split.get("apps"));
        assertEquals(new Pair<>("only", Collections.singletonList("com.example.mail")), SplitTunnel.INSTANCE.effective(app));
        // An unknown mode falls back to all, with no apps in the effective split.
        call("setSplit", "mode", "sideways", "apps", Collections.emptyList());
        assertEquals(new Pair<>("all", Collections.emptyList()), SplitTunnel.INSTANCE.effective(app));
    }

    @Test
    public void listsLaunchableAppsAndTheirIcons() {
        device.install("com.example.zeta", "zeta");
        device.install("com.example.alpha", "Alpha");
        List<?> apps = (List<?>) call("apps");
        assertEquals(2, apps.size());
        // Alpha is listed first, although zeta was installed first.
        assertEquals("Alpha", ((Map<?, ?>) apps.get(0)).get("label"));
        byte[] png = (byte[]) call("icon", "package", "com.example.alpha", "size", 24);
        // The first four bytes are the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // An unknown package answers null instead of an error.
        assertNull(call("icon", "package", "com.example.missing", "size", 24));
    }

    @Test
    public void answersVpnPermissionAndFileImportFromActivityResults() throws Exception {
        // A non-null prepare result means consent is needed, so the call waits for the consent
        // activity.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        List<Object> permission = new ArrayList<>();
        jni.handlePlatformMessage(MainActivity.CHANNEL, new bridge.MethodCall("prepare", null), collect(permission));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the consent screen answers prepare with false.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, permission.get(0));

        File file = File.createTempFile("import", ".conf");
        Files.write(file.toPath(), WG_CONFIG.getBytes("UTF-8"));
        List<Object> imported = new ArrayList<>();
        jni.handlePlatformMessage(MainActivity.CHANNEL, new bridge.MethodCall("pickFile", null), collect(imported));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Returning a file URI makes the activity read the file on its worker and reply with the
        // file's bytes.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        device.until(() -> !imported.isEmpty(), 5_000);
        assertEquals(WG_CONFIG, new String((byte[]) imported.get(0), "UTF-8"));
    }

    @Test
    public void answersAMissingArgumentWithAnError() {
        // connect lacks config and ping lacks port, so each fails while its arguments are parsed.
        assertEquals("error:badArguments", call("connect", "engine", "wireguard"));
        assertEquals("error:badArguments", call("ping", "engine", "xray", "host", "h"));
        assertEquals("error:notImplemented", call("reboot"));
        // No call reached VpnManager, so the state stays disconnected.
        assertEquals(VpnManager.Status.disconnected, VpnManager.INSTANCE.getState().getStatus());
    }
}
