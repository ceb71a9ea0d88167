package unnamed;

/**
 * Set on a FormItem as its handler; the toolkit only checks that one is set.
 */
public interface CommandHandler {
}
