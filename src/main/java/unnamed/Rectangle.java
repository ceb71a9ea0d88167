/*
 * Holds a box as four public edge coordinates, stored exactly as the constructor receives them.
 */
package unnamed;

public final class Rectangle {
  public int left;
  public int top;
  public int right;
  public int bottom;

  public Rectangle(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
}
