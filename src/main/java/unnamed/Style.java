package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The values an item takes from its style, in pixels unless said otherwise. flags: bits 0x3 both
 * set center, 0x2 alone aligns right, 0x800 takes the full width, 0x200 puts the label above.
 */
public class Style {
    public int flags;
    public Decoration leadingItem;
    public BaseItem trailingItem;
    public int leftPad, rightPad, topPad, bottomPad;
    // lineGap is the gap between text lines, imageGap the gap after the image.
    public int lineGap, imageGap;
    public int insetLeft, insetRight, insetTop, insetBottom;
    public Image image;
    public int imageWidth, imageHeight;
    public int color;
    public Font font;
    private Hashtable properties = new Hashtable();

    public Object getProperty(int key) {
        return properties.get(new Integer(key));
    }

    public Boolean getBooleanProperty(int key) {
        return (Boolean) getProperty(key);
    }
}
