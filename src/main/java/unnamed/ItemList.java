package unnamed;

/**
 * A growable array of objects; size is the number of entries held.
 */
public class ItemList {
  public int size;
  private Object[] items;

  public ItemList() {
    this(10);
  }

  public ItemList(int capacity) {
    this.items = new Object[capacity];
  }

  public final void add(Object item) {
    if (this.size == this.items.length) {
      Object[] grown = new Object[this.size * 2 + 1];
      System.arraycopy(this.items, 0, grown, 0, this.size);
      this.items = grown;
    }
    this.items[this.size++] = item;
  }

  public final Object get(int index) {
    return this.items[index];
  }

  public final void removeAt(int index) {
    System.arraycopy(this.items, index + 1, this.items, index, this.size - index - 1);
    this.items[--this.size] = null;
  }

  public final void clear() {
    for (int i = 0; i < this.size; ++i) {
      this.items[i] = null;
    }
    this.size = 0;
  }

  /**
   * Copies the entries into array, which must hold at least size entries, and returns it.
   */
  public final Object[] toArray(Object[] array) {
    System.arraycopy(this.items, 0, array, 0, this.size);
    return array;
  }
}
