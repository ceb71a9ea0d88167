/*
 * A Panel built from an optional item array. It keeps a pending queue of FormItems only while a
 * listener is attached, and validation empties that queue first.
 */
package unnamed;

public class ItemGroup extends Panel {
  private ItemList pending;
  public Listener listener;

  public ItemGroup(String label) {
    this(label, null, null);
  }

  public ItemGroup(String label, FormItem[] items, Style style) {
    super(label, style, true);
    if (items != null) {
      for (int i = 0; i < items.length; ++i) {
        content.add(items[i]);
      }
    }
  }

  /**
   * Without a listener the item is not stored anywhere. The queue list is created on first use.
   */
  public final void add(FormItem item) {
    // items are only queued while a listener is set
    if (this.listener != null) {
      if (this.pending == null) {
        this.pending = new ItemList();
      }
      this.pending.add(item);
    }
  }

  public final void flushPending() {
    if (this.pending != null && this.listener != null) {
      while (this.pending.size > 0) {
        this.pending.removeAt(0);
      }
    }
  }

  public final boolean isValid() {
    if (this.listener != null && this.pending != null && this.pending.size > 0) {
      flushPending();
    }
    return super.isValid();
  }
}
