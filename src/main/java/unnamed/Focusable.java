package unnamed;

/**
 * A page element the Navigator moves the focus to. For form fields getTitle is the parameter name
 * and getText its value.
 */
public interface Focusable {
  boolean select();

  void deselect();

  String getTitle();

  String getText();
}
