package unnamed;

/**
 * Set on an ItemGroup; while one is set, added items are queued. The toolkit only checks that one is set.
 */
public interface Listener {
}
