/*
 * Each test starts from a reset VPN state and Xray core, with VPN permission granted, a fresh
 * device loop and a set-up MainActivity. Every event the Dart receiver gets is recorded. call
 * builds an argument map from key-value pairs, sends it on the channel and waits for the first
 * answer.
 */
package com.telbelio.vpn;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import bridge.MethodCall;

import host.DeviceLoop;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import reply.ReplyCallback;

/** Starts the app as the system does and talks to it as the Dart side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A complete WireGuard config with one peer at a loopback endpoint, shared by the tests.
     */
    static final String WG_CONFIG = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
            + "Address = 10.0.0.2/32\n\n[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
            + "AllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n";

    Application app;
    DeviceLoop device;
    MainActivity activity;
    FlutterJNI jni;
    /**
     * Copy-on-write, so the receiver can add events while a test reads them.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();

    static String xrayConfig(int port) {
        return "{\"outbounds\":[{\"tag\":\"proxy\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":" + port + "}]}},"
                + "{\"tag\":\"direct\",\"protocol\":\"freedom\"}]}";
    }

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // A null prepare result means permission is already granted, so prepare replies true
        // without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        XrayCore.INSTANCE.stop();
        // Resets the shared VpnManager state, which otherwise carries over between tests.
        VpnManager.INSTANCE.update(app, new VpnManager.State());
        device = new DeviceLoop(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        jni = activity.getFlutterEngine().jni;
        jni.setDartReceiver((channel, event) -> events.add(event));
        device.step();
    }

    /** One call on the app's channel; returns the reply, or "error:CODE" for an error. */
    Object call(String method, Object... keysAndValues) {
        Map<String, Object> args = new LinkedHashMap<>();
        // Arguments come in key, value order. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        List<Object> answer = new ArrayList<>();
        jni.handlePlatformMessage(MainActivity.CHANNEL, new MethodCall(method, args), collect(answer));
        // Waits up to 20 seconds, and only the first answer is returned.
        assertTrue("no reply to " + method, device.until(() -> !answer.isEmpty(), 20_000));
        return answer.get(0);
    }

    /** A reply that adds each answer to answers, an error as "error:CODE". */
    static ReplyCallback collect(List<Object> answers) {
        return new ReplyCallback() {
            @Override
            public void reply(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String code, String message) {
                // Errors become strings such as error:badArguments, so tests can compare them with
                // assertEquals.
                answers.add("error:" + code);
            }
        };
    }

    /**
     * Fails the test if the status is not reached within 20 seconds.
     */
    void awaitStatus(VpnManager.Status status) {
        assertTrue("state never became " + status,
                device.until(() -> VpnManager.INSTANCE.getState().getStatus() == status, 20_000));
    }
}
