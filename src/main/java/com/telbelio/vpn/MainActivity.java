/*
 * Dart method calls enter through handle, which reads typed arguments with text, number and list,
 * so a missing or mistyped argument raises IllegalArgumentException and is answered as a
 * badArguments error. Quick calls reply inline on the calling thread. Slow calls run on the shared
 * worker pool and post their result back through main. Calls that need another screen, the VPN
 * consent dialog or the file picker, park their callback in a pending field until onActivityResult
 * answers it. VpnManager state changes reach the event sink through a listener that
 * configureFlutterEngine adds and onDestroy removes.
 */
package com.telbelio.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import bridge.MethodCall;

import flutter.engine.FlutterEngineHost;

import io.flutter.embedding.android.FlutterActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import reply.ReplyCallback;
import reply.StateSink;

/**
 * The app's Flutter activity: serves the Dart side's calls on CHANNEL and streams every VPN state
 * on EVENTS. Slow work runs on a worker thread and every reply is posted back to the main thread.
 */
public final class MainActivity extends FlutterActivity {
    public static final String CHANNEL = "com.telbelio.vpn/native";
    public static final String EVENTS = "com.telbelio.vpn/state";
    /**
     * Request codes that let onActivityResult tell the consent screen's answer from the picker's.
     */
    static final int REQUEST_VPN = 7101;
    static final int REQUEST_PICK = 7102;
    /**
     * Static, so one cached pool serves every instance of the activity, and it adds threads on
     * demand for the blocking calls below.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept so onDestroy can remove the same listener instance that was added.
     */
    private Function1<VpnManager.State, Unit> stateListener;
    /**
     * Callbacks waiting on a started activity. Each field holds at most one call, so a second
     * request made before the result arrives replaces the first callback.
     */
    private ReplyCallback pendingPrepare;
    private ReplyCallback pendingPick;

    @Override
    public void configureFlutterEngine(FlutterEngineHost engine) {
        super.configureFlutterEngine(engine);
        engine.engineBridge.setMethodHandler(CHANNEL, this::handle);
        StateSink sink = engine.engineBridge.eventSink(EVENTS);
        // The listener may be called from a non-main thread, so each state is posted to main
        // before it reaches the sink.
        stateListener = state -> {
            main.post(new SyncRunnable(6, sink, state));
            return Unit.INSTANCE;
        };
        VpnManager.INSTANCE.addListener(stateListener);
    }

    @Override
    protected void onDestroy() {
        // Null when configureFlutterEngine never ran, in which case no listener was added.
        if (stateListener != null) VpnManager.INSTANCE.removeListener(stateListener);
        super.onDestroy();
    }

    public void handle(MethodCall call, ReplyCallback result) {
        // Application context for the worker-thread tasks, which can outlive this activity because
        // the pool is static.
        Context app = getApplicationContext();
        try {
            switch (call.method) {
                case "prepare": {
                    // VpnService.prepare gives null once VPN permission is granted, else the
                    // consent intent to show. In that case the answer comes later through
                    // onActivityResult.
                    Intent consent = VpnService.prepare(this);
                    if (consent == null) {
                        result.reply(true);
                    } else {
                        pendingPrepare = result;
                        startActivityForResult(consent, REQUEST_VPN);
                    }
                    return;
                }
                case "connect":
                    // All four arguments are read before connect runs, so one missing key throws
                    // and connect is never reached.
                    VpnManager.INSTANCE.connect(this, text(call, "engine"), text(call, "config"),
                            text(call, "serverId"), text(call, "name"));
                    result.reply(true);
                    return;
                case "disconnect":
                    VpnManager.INSTANCE.disconnect(this);
                    result.reply(true);
                    return;
                case "state":
                    // Syncs with the engines off the main thread, then replies with the refreshed
                    // state on main.
                    worker.execute(() -> {
                        VpnManager.INSTANCE.syncFromEngines(app);
                        main.post(new DispatchRunnable(0, result));
                    });
                    return;
                case "last": {
                    // A null record is answered with null rather than a map.
                    VpnManager.Last last = VpnManager.INSTANCE.last(this);
                    Map<String, Object> map = null;
                    if (last != null) {
                        map = new LinkedHashMap<>();
                        map.put("engine", last.getEngine());
                        map.put("config", last.getConfig());
                        map.put("serverId", last.getServerId());
                        map.put("name", last.getName());
                    }
                    result.reply(map);
                    return;
                }
                case "ping": {
                    String engine = text(call, "engine");
                    String host = text(call, "host");
                    // Any Number is accepted and truncated by intValue, so 443.0 becomes 443.
                    int port = number(call, "port");
                    // config is optional: anything other than a String is passed on as null.
                    Object config = call.argument("config");
                    worker.execute(() -> main.post(new SyncRunnable(0, result, Pinger.INSTANCE.ping(app, engine,
                            host, port, config instanceof String ? (String) config : null))));
                    return;
                }
                case "traffic":
                    // traffic(app) runs on the worker, and its Triple, or null, goes back through
                    // main.
                    worker.execute(() -> main.post(new SyncRunnable(1, result, traffic(app))));
                    return;
                case "apps":
                    worker.execute(() -> main.post(new ListRunnable(result, SplitTunnel.INSTANCE.launchableApps(app), 0)));
                    return;
                case "icon": {
                    String pkg = text(call, "package");
                    int size = number(call, "size");
                    worker.execute(() -> main.post(new BytesRunnable(result, SplitTunnel.INSTANCE.iconPng(app, pkg, size), 0)));
                    return;
                }
                case "getSplit": {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("mode", SplitTunnel.INSTANCE.mode(this));
                    // Copied into an ArrayList so the reply is a plain list.
                    map.put("apps", new ArrayList<>(SplitTunnel.INSTANCE.apps(this)));
                    result.reply(map);
                    return;
                }
                case "setSplit":
                    // list() stringifies each item, so a null entry arrives as the text null and
                    // the number 5 as 5.
                    SplitTunnel.INSTANCE.save(this, text(call, "mode"), list(call, "apps"));
                    result.reply(true);
                    return;
                case "setBypass":
                    SplitTunnel.INSTANCE.saveBypass(this, list(call, "patterns"));
                    result.reply(true);
                    return;
                case "bypassMatches":
                    worker.execute(() -> main.post(new ListRunnable(result, SplitTunnel.INSTANCE.bypassMatches(app), 1)));
                    return;
                case "pickFile":
                    pendingPick = result;
                    // Any document type may be picked. The bytes are read in onActivityResult.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_PICK);
                    return;
                default:
                    // Unknown method names get notImplemented, with the method name as the
                    // message.
                    result.error("notImplemented", call.method);
            }
        } catch (IllegalArgumentException e) {
            // Only argument errors are caught here. Anything else thrown while handling a call
            // escapes handle.
            result.error("badArguments", e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no pending callback, or with an unknown request code, is ignored. Only
        // RESULT_OK counts as granted.
        if (requestCode == REQUEST_VPN && pendingPrepare != null) {
            pendingPrepare.reply(resultCode == RESULT_OK);
            pendingPrepare = null;
        } else if (requestCode == REQUEST_PICK && pendingPick != null) {
            // The field is cleared before answering, so a later result cannot reply a second time
            // to the same call.
            ReplyCallback callback = pendingPick;
            pendingPick = null;
            // A cancelled pick, or one without a URI, is answered with null at once.
            if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                callback.reply(null);
                return;
            }
            // Reading the file may block, so it runs on the worker. The bytes stay null if opening
            // or reading fails.
            worker.execute(() -> {
                byte[] bytes = null;
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, which ends the loop. Each chunk of up to
                    // 8192 bytes is appended.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    bytes = out.toByteArray();
                } catch (Exception e) {
                    // an unreadable file is answered with null
                }
                main.post(new BytesRunnable(callback, bytes, 1));
            });
        }
    }

    /** Received and sent bytes, and for WireGuard the latest handshake, of the active engine. */
    private static Triple<Long, Long, Long> traffic(Context app) {
        // WireGuard counters come from its own engine, including the handshake. Any other engine
        // is asked through the provider call.
        if ("wireguard".equals(VpnManager.INSTANCE.getState().getEngine())) {
            return WireGuardEngine.INSTANCE.traffic(app);
        }
        android.os.Bundle stats = XrayProvider.Companion.call(app, "traffic", null);
        // Missing stats or a missing rx key gives null, which replyTraffic answers as null instead
        // of a map. The handshake stays null outside WireGuard.
        if (stats == null || !stats.containsKey("rx")) return null;
        return new Triple<>(stats.getLong("rx"), stats.getLong("tx"), null);
    }

    private static String text(MethodCall call, String key) {
        Object value = call.argument(key);
        // A value that is present but not a String, say the number 7, is reported as missing too.
        if (!(value instanceof String)) throw new IllegalArgumentException("missing argument: " + key);
        return (String) value;
    }

    private static int number(MethodCall call, String key) {
        Object value = call.argument(key);
        if (!(value instanceof Number)) throw new IllegalArgumentException("missing argument: " + key);
        return ((Number) value).intValue();
    }

    private static List<String> list(MethodCall call, String key) {
        Object value = call.argument(key);
        if (!(value instanceof List)) throw new IllegalArgumentException("missing argument: " + key);
        List<String> out = new ArrayList<>();
        for (Object item : (List<?>) value) out.add(String.valueOf(item));
        return out;
    }

    /**
     * The helpers below turn a value into the reply or event the Dart side receives. Here the
     * current state is sent as a map.
     */
    static void replyState(ReplyCallback callback) {
        callback.reply(VpnManager.INSTANCE.getState().toMap());
    }

    static void replyPing(ReplyCallback callback, Integer ms) {
        callback.reply(ms);
    }

    /**
     * Keys keep the insertion order rx, tx, handshake. A null Triple replies null.
     */
    static void replyTraffic(ReplyCallback callback, Triple traffic) {
        Map<String, Object> map = null;
        if (traffic != null) {
            map = new LinkedHashMap<>();
            map.put("rx", traffic.getFirst());
            map.put("tx", traffic.getSecond());
            map.put("handshake", traffic.getThird());
        }
        callback.reply(map);
    }

    static void replyString(ReplyCallback callback, String value) {
        callback.reply(value);
    }

    static void replyList(ReplyCallback callback, List items) {
        callback.reply(items);
    }

    static void replyBytes(ReplyCallback callback, byte[] bytes) {
        callback.reply(bytes);
    }

    /**
     * Each emitted event is the state's map form, the same shape as the state call's reply.
     */
    static void emitState(StateSink sink, VpnManager.State state) {
        sink.emit(state.toMap());
    }

    /**
     * Gives two lowercase hex digits. Formatter treats a negative byte as unsigned, so -1 gives ff
     * and 10 gives 0a.
     */
    static String formatHexByte(byte value) {
        return String.format(Locale.ROOT, "%02x", value);
    }

    /**
     * Same as formatHexByte but uppercase, so -1 gives FF.
     */
    static String formatHexByteUpper(byte value) {
        return String.format(Locale.ROOT, "%02X", value);
    }
}
