package unnamed;

/**
 * A form field whose value the user edits; acceptText sets the new value.
 */
public interface TextConsumer extends Focusable
{
	void acceptText(String text);
}
