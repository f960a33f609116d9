package flutter.engine;

/**
 * Told by the engine's JNI before and after a hot restart of the Dart side.
 */
public interface RestartCallback {
    void onBeforeRestart();

    void onAfterRestart();
}
