/*
 * Robolectric tests of the engine host the app builds around its activity: starting the activity
 * must attach an engine, register it and answer a method call, and an engine restart must clear
 * what the engine holds. The tests also check that a process-text result travels back to the Dart
 * reply and that resource tints resolve. Calls from Dart are simulated by handing a MethodCall to
 * the engine's JNI handle together with a reply callback.
 */
package com.telbelio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;

import bridge.MethodCall;

import common.Closeables;

import flutter.engine.FlutterEngineHost;
import flutter.engine.ResourceTints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import widget.ThemeColors;

public class EngineHostTest extends AppTestBase {
    @Test
    public void startingTheAppAttachesAnEngineWhoseRestartDropsPlatformViews() {
        // The engine must be attached to native code, listed under its own id in the static
        // engines map, and present in the automatic registry.
        FlutterEngineHost engine = activity.getFlutterEngine();
        assertTrue(engine.jni.isAttached());
        assertSame(engine, FlutterEngineHost.engines.get(engine.id));
        assertTrue(Closeables.registered.contains(engine));
        // The "state" method, sent through the test base's call helper, must answer with the same
        // map as the manager's current state.
        assertEquals(VpnManager.INSTANCE.getState().toMap(), call("state"));

        // Both platform-view maps are filled and an accessibility listener is set, so the restart
        // below must empty them. The restart runs every lifecycle listener's before-restart
        // callback, then every after-restart callback.
        engine.platformViews.platformViews.put(3, "view");
        engine.platformViews.platformViews.put(8, "view");
        engine.platformViewsHelper.platformViews.put(5, "view");
        engine.accessibilityChannel.listener = new Object();
        engine.jni.restartEngine();
        assertEquals(0, engine.platformViews.platformViews.size());
        assertEquals(0, engine.platformViewsHelper.platformViews.size());
        assertNull(engine.accessibilityChannel.listener);
    }

    @Test
    public void aProcessTextResultReachesItsReply() {
        // A fake activity that handles ACTION_PROCESS_TEXT for plain text, so the plugin's lookup
        // finds it. The call below names it by its class name and passes the text "salam".
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.translate";
        info.activityInfo.name = "com.example.translate.Translate";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), info);
        List<Object> answer = new ArrayList<>();
        activity.getFlutterEngine().jni.handlePlatformMessage("flutter/processtext", new MethodCall(
                "ProcessText.processTextAction", Arrays.asList(info.activityInfo.name, "salam", false)), collect(answer));
        // The started intent must carry the text. Answering it with RESULT_OK and "hello" goes
        // through FlutterActivity.onActivityResult to the plugins, which must complete the pending
        // reply with exactly that string.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("salam", started.intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "hello"));
        assertEquals(Collections.singletonList("hello"), answer);
    }

    @Test
    public void tintListsComeFromTheAppsColoursAndTheme() {
        ResourceTints tints = new ResourceTints();
        int accent = ThemeColors.color(activity, 0x7f030059);
        // Each resource id is checked against what the activity resolves itself: the first must
        // equal a colour-state-list resource, the second a plain colour as its default.
        assertEquals(activity.getColorStateList(0x7f050014), tints.resolveColorStateList(activity, 2131165204));
        assertEquals(activity.getColor(0x7f050001), tints.resolveColorStateList(activity, 2131165208).getDefaultColor());
        // An enabled and checked state must take the theme accent, while the disabled state takes
        // a fixed grey.
        ColorStateList check = tints.resolveColorStateList(activity, 2131165253);
        assertEquals(accent, check.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        assertEquals(0xFF9E9E9E, check.getColorForState(ThemeColors.DISABLED_STATE, 0));
        // A button list defaults to a theme colour and gives a different colour when pressed.
        ColorStateList button = tints.resolveColorStateList(activity, 2131165192);
        assertEquals(ThemeColors.color(activity, 0x7f030058), button.getDefaultColor());
        assertTrue(button.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, 0)
                != button.getDefaultColor());
        // An id the resolver does not know gives null rather than an exception.
        assertNull(tints.resolveColorStateList(activity, 1));
    }
}
