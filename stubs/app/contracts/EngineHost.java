/* Stand-in for a piece of the Flutter engine, which is not rebuilt here: the type of an engine host. */
package contracts;

public interface EngineHost {
}
