/*
 * Abstract base whose only state is a public level that starts at 1.
 */
package unnamed;

public abstract class BaseItem {

	public int level = 1;
}
