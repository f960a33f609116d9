/*
 * Builds and wires one Flutter engine in a fixed order. It registers itself in the static engines
 * map, picks an asset manager, takes or creates a FlutterJNI, and sets up the message bridge,
 * per-engine services and a set of channels on that bridge. If the JNI is not attached yet, it
 * starts the shared native loader. It then installs the lifecycle listener, both platform-view
 * controllers and the localization plugin on the JNI before attaching it. Only after a successful
 * attach does it set up the renderer, plugin set, locale configuration, optional registration,
 * error logger and text-processing plugin.
 */
package flutter.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import bridge.MessageBridge;

import channels.BasicChannel;
import channels.BridgeChannel;
import channels.CodedChannel;
import channels.ModeChannel;
import channels.ToggleChannel;
import channels.TransportChannel;

import common.Closeables;

import contracts.EngineHost;

import diagnostics.ErrorLogger;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

import java.util.HashMap;
import java.util.HashSet;

import listeners.BridgeObserver;

import loader.NativeLoader;

import localization.LocaleSupport;

import services.EngineServices;

import text.ProcessTextHandler;

import util.MatchResultWrapper;

public final class FlutterEngineHost implements EngineHost {
    /**
     * Shared by all hosts: each new host takes the current value and advances it by one, so ids
     * start at 1 and rise in construction order.
     */
    public static long idCounter = 1L;
    /**
     * Maps each host's id to the host. The constructor adds the entry before any other setup, so
     * the entry is present even when a later step throws.
     */
    public static final HashMap engines = new HashMap<>();
    /**
     * Callbacks that RestartHandler notifies before a restart, before it disposes platform views.
     */
    public final HashSet<RestartCallback> restartListeners = new HashSet<>();
    /**
     * Created during field initialization with this host, then registered on the JNI as the engine
     * lifecycle listener in the constructor.
     */
    public final RestartHandler restartHandler = new RestartHandler(this);
    /**
     * Assigned during field initialization, before the constructor body runs, so the engines map
     * entry is keyed by a set id.
     */
    public final long id = FlutterEngineHost.idCounter++;
    public final FlutterJNI jni;
    public final MessageBridge engineBridge;
    public final EngineServices services;
    public final BridgeChannel bridgeChannel;
    public final CodedChannel codedChannel3;
    public final ModeChannel modeChannel1;
    public final ModeChannel modeChannel0;
    public final MatchResultWrapper matchWrapper17;
    public final ToggleChannel accessibilityChannel;
    public final CodedChannel codedChannel12;
    public final CodedChannel codedChannel14;
    public final TransportChannel transport;
    public final CodedChannel codedChannel16;
    public final BasicChannel basicChannel;
    public final MatchResultWrapper matchWrapper20;
    public final LocaleSupport localization;
    public final FlutterRenderer renderer;
    public final PlatformViewsController platformViews;
    public final PlatformViewsController2 platformViewsHelper;
    public final PluginSet plugins;

    public FlutterEngineHost(Context context, FlutterJNI flutterJNI, PlatformViewsController platformViews,
            boolean autoRegister, boolean toggleEnabled) {
        engines.put(id, this);
        AssetManager assets;
        try {
            // Assets come from a context created for this app's own package. If that package is
            // not found, the given context's assets are used instead.
            assets = context.createPackageContext(context.getPackageName(), 0).getAssets();
        } catch (PackageManager.NameNotFoundException unused) {
            assets = context.getAssets();
        }
        EngineServices sharedServices = EngineServices.instance();
        // A null JNI is replaced by a new, unattached instance, which then goes through native
        // loader setup and attach below.
        if (flutterJNI == null) {
            flutterJNI = new FlutterJNI();
        }
        this.jni = flutterJNI;
        engineBridge = new MessageBridge(flutterJNI, assets, id);
        // Platform messages from the engine go to the bridge's handler, and every channel below is
        // built on that same bridge.
        flutterJNI.setPlatformMessageHandler(engineBridge.messageHandler);
        services = new EngineServices(engineBridge, flutterJNI);
        new BridgeObserver(engineBridge);
        this.bridgeChannel = new BridgeChannel(engineBridge);
        // Kept local and handed to LocaleSupport below.
        MatchResultWrapper localeWrapper = new MatchResultWrapper(engineBridge, 16);
        codedChannel3 = new CodedChannel(engineBridge, 3);
        modeChannel1 = new ModeChannel(engineBridge, 1);
        modeChannel0 = new ModeChannel(engineBridge, 0);
        matchWrapper17 = new MatchResultWrapper(engineBridge, 17);
        // Kept local and used only by the ProcessTextHandler added at the end.
        MatchResultWrapper packageWrapper = new MatchResultWrapper(engineBridge, context.getPackageManager());
        // RestartHandler clears this channel's listener on each restart.
        accessibilityChannel = new ToggleChannel(engineBridge, toggleEnabled);
        codedChannel12 = new CodedChannel(engineBridge, 12);
        codedChannel14 = new CodedChannel(engineBridge, 14);
        this.transport = new TransportChannel(engineBridge);
        codedChannel16 = new CodedChannel(engineBridge, 16);
        basicChannel = new BasicChannel(engineBridge);
        matchWrapper20 = new MatchResultWrapper(engineBridge, 20);
        localization = new LocaleSupport(context, localeWrapper);
        NativeLoader nativeLoader = sharedServices.loader;
        // Native loader setup runs only for an unattached JNI and comes before the controllers are
        // installed. A JNI that is already attached skips both this step and the attach step.
        if (!flutterJNI.isAttached()) {
            nativeLoader.startInit(context.getApplicationContext());
            nativeLoader.ensureInit(context, null);
        }
        // The second controller gets the first controller's registry and the same JNI.
        PlatformViewsController2 helper = new PlatformViewsController2();
        helper.registry = platformViews.registry;
        helper.flutterJNI = flutterJNI;
        platformViews.flutterJNI = flutterJNI;
        // The lifecycle listener, both platform-view controllers, the localization plugin and the
        // null deferred component manager are all set before attachToNative is called.
        flutterJNI.addEngineLifecycleListener(restartHandler);
        flutterJNI.setPlatformViewsController(platformViews);
        flutterJNI.setPlatformViewsController2(helper);
        flutterJNI.setLocalizationPlugin(localization);
        flutterJNI.setDeferredComponentManager(null);
        if (!flutterJNI.isAttached()) {
            flutterJNI.attachToNative();
            // The attach is checked again. If the JNI still reports not attached, construction
            // fails, and the engines entry has already been added.
            if (!flutterJNI.isAttached()) {
                throw new RuntimeException("FlutterEngine failed to attach to its native Object reference.");
            }
        }
        // The renderer, plugins and locale setup are built only once the JNI is attached.
        renderer = new FlutterRenderer(flutterJNI);
        this.platformViews = platformViews;
        platformViewsHelper = helper;
        plugins = new PluginSet(context.getApplicationContext(), this);
        // Sends the current resource configuration to the localization plugin once at startup.
        localization.applyConfiguration(context.getResources().getConfiguration());
        // Registration needs both the caller's flag and the shared loader's enabled setting.
        if (autoRegister && nativeLoader.settings.enabled) {
            Closeables.register(this);
        }
        ErrorLogger.install(context, this);
        // Added last, after the plugin set exists.
        plugins.add(new ProcessTextHandler(packageWrapper));
    }
}
