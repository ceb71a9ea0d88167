/*
 * A group that lays out its children in an indented block and turns the focusable parameters added
 * to it into a query string that goes after path.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final public class UrlQuery
      extends ItemGroup2 {
  public String path = null;

  private Vector params;

  public UrlQuery(ItemGroup2 parent, String path)
  {
    super(parent);
    this.path = path;
    this.params = new Vector();
  }

  public final void paint(Graphics gr) {
    super.paint(gr);
  }

  /**
   * Indents 3 for the box edge and 3 more for the content, so width adds 6. Afterwards the margin
   * and cursor go back to the cursor position layout started from.
   */
  public final void layout(PageLayout pl) {
    pl.cursorX += 3;
    left = pl.cursorX; // row margin
    top = pl.rowTop;
    pl.rowTop += 4;
    pl.cursorX += 3;
    pl.marginX = pl.cursorX;
    super.layout(pl);
    width = getWidth() + 3 + 3;
    height = getHeight();
    pl.marginX -= 6;
    pl.cursorX = pl.marginX;
    pl.extendHeight(this);
  }

  /**
   * Joins name=value pairs with & after a question mark. With no params it returns just ?, and
   * params a,1 and b,2 give ?a=1&b=2.
   */
  final public String toQueryString() {
    StringBuffer res = new StringBuffer();
    res.append('?');
    for (int i = 0; i < params.size(); ++i) {
      Focusable param = (Focusable)params.elementAt(i);
      String name = param.getTitle();
      String value = param.getText();
      res.append(name).append('=').append(value).append('&');
    }
    if (res.charAt(res.length() - 1) == '&')
      res.deleteCharAt(res.length() - 1);
    return res.toString();
  }

  public final void addParam(Focusable param) {
    params.addElement(param);
  }
}
