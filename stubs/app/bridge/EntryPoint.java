/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the Dart entry point an engine runs. */
package bridge;

public final class EntryPoint {
    public final String library;
    public final String function;

    public EntryPoint(String library, String function) {
        this.library = library;
        this.function = function;
    }
}
