package reply;

/**
 * The Dart side's event stream.
 */
public interface StateSink {
    /**
     * MainActivity posts each emit to the main thread as a map.
     */
    void emit(Object event);
}
