package unnamed;

/**
 * Toolkit-wide values: the default styles and the Panel on display.
 */
public final class Constants {
    /**
     * The style of an item's label unless its style gives one (property 0x3).
     */
    public static Style defaultLabelStyle = new Style();
    /**
     * Applied to an item, it leaves the item's own flags in place.
     */
    public static Style plainStyle = new Style();
    /**
     * The Panel on display, set while it is shown; items repaint only on this screen, and
     * PollThread polls it.
     */
    public static Panel currentScreen;
    public static Panel activePanel;
}
