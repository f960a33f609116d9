/*
 * Robolectric tests of the parts that run outside the Flutter screen: the quick-settings tile and
 * its activity, the boot receiver and the periodic tick it arms, and the Xray content provider.
 * Each test drives the app through an entry point: a tile click, an activity launch, a boot
 * broadcast or a provider call. It then waits on the shared VpnManager state with awaitStatus or
 * device.until, since the toggles finish later than the call that starts them.
 */
package com.telbelio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class TileAndBackgroundTest extends AppTestBase {
    @Test
    public void theTileShowsTheStateAndAClickTogglesTheLastServer() {
        // A connect followed by a disconnect leaves wg-1 ("Home") saved as the last server, which
        // the tile click below reconnects to.
        call("connect", "engine", "wireguard", "config", WG_CONFIG, "serverId", "wg-1", "name", "Home");
        awaitStatus(VpnManager.Status.connected);
        call("disconnect");
        awaitStatus(VpnManager.Status.disconnected);

        QuickTileService tile = Robolectric.buildService(QuickTileService.class).create().get();
        tile.onClick();
        awaitStatus(VpnManager.Status.connected);
        // The toggle runs in TileWorkService. Wait until that service is gone and the toggle's
        // running flag is cleared before reading the tile.
        assertTrue(device.until(() -> device.service(TileWorkService.class) == null && !TileToggle.INSTANCE.getRunning(), 20_000));
        // onStartListening refreshes the tile and device.step lets that update run. After it, the
        // tile shows active with the last server's name.
        tile.onStartListening();
        device.step();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Home", tile.getQsTile().getLabel());

        tile.onClick();
        awaitStatus(VpnManager.Status.disconnected);
        tile.onStartListening();
        device.step();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void theTileActivityTogglesThenCloses() {
        call("connect", "engine", "wireguard", "config", WG_CONFIG, "serverId", "wg-1", "name", "Home");
        awaitStatus(VpnManager.Status.connected);
        // Launching the activity alone toggles: because the VPN is connected, it disconnects and
        // then finishes itself.
        TileActionActivity activity = Robolectric.buildActivity(TileActionActivity.class).setup().get();
        awaitStatus(VpnManager.Status.disconnected);
        assertTrue(device.until(activity::isFinishing, 10_000));
    }

    @Test
    public void aClickWithoutALastServerOpensTheApp() {
        // Clearing the app's preferences removes the last server, so a click has nothing to
        // connect to. It starts MainActivity instead and leaves the state disconnected.
        app.getSharedPreferences("neshan_vpn_native", 0).edit().clear().commit();
        Robolectric.buildService(QuickTileService.class).create().get().onClick();
        assertTrue(device.until(() -> shadowOf(app).peekNextStartedActivity() != null, 10_000));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(VpnManager.Status.disconnected, VpnManager.INSTANCE.getState().getStatus());
    }

    @Test
    public void bootArmsTheTickAndATickSyncsTheState() throws Exception {
        // A boot broadcast must schedule a repeating alarm every fifteen minutes. Firing it while
        // Xray runs syncs the state to a connected xray carrying the engine's name.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.step();
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertNotNull(tick);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, tick.interval);

        XrayCore.INSTANCE.setName("Found");
        XrayCore.INSTANCE.start(app, xrayConfig(9), -1);
        alarms.fireAlarm(tick);
        awaitStatus(VpnManager.Status.connected);
        assertEquals("xray", VpnManager.INSTANCE.getState().getEngine());
        assertEquals("Found", VpnManager.INSTANCE.getState().getName());

        XrayCore.INSTANCE.stop();
        VpnManager.INSTANCE.syncFromEngines(app);
        device.step();
        assertEquals(VpnManager.Status.disconnected, VpnManager.INSTANCE.getState().getStatus());
        // After stop and a sync the state is disconnected, and no alarm is left scheduled.
        assertNull("the tick is disarmed once disconnected", alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theXrayProviderAnswersStateTrafficAndPing() throws Exception {
        // Before the core runs, the provider reports it not running, gives no rx key, and gives a
        // ping of -1 both without a config and with xrayConfig(1).
        Bundle state = XrayProvider.Companion.call(app, "state", null);
        assertFalse(state.getBoolean("running"));
        assertFalse(XrayProvider.Companion.call(app, "traffic", null).containsKey("rx"));
        assertEquals(-1, XrayProvider.Companion.call(app, "ping", null).getInt("ms"));
        assertEquals(-1, XrayProvider.Companion.call(app, "ping", xrayConfig(1)).getInt("ms"));
        // Once the core runs, "since" is positive and rx is 0, and an unknown method gives an
        // empty bundle.
        XrayCore.INSTANCE.start(app, xrayConfig(9), -1);
        assertTrue(XrayProvider.Companion.call(app, "state", null).getLong("since") > 0);
        assertEquals(0L, XrayProvider.Companion.call(app, "traffic", null).getLong("rx"));
        assertTrue(XrayProvider.Companion.call(app, "unknown", null).isEmpty());
    }
}
