package fn;

/**
 * Produces a value on demand.
 */
public interface Producer {
    /**
     * TileToggle calls this at most once per run and ignores the result.
     */
    Object produce();
}
