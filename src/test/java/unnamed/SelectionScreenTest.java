package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emu;

public class SelectionScreenTest {
    private static final int RED = 0xFF0000;
    private static Display display;

    @BeforeClass
    public static void start() throws Exception {
        display = Display.getDisplay(Emu.start());
    }

    /** A selection screen shown on the phone: UP/DOWN move the focus, FIRE picks; the items are painted. */
    @Test
    public void firePicksTheFocusedChoice() throws Exception {
        Style style = new Style();
        style.color = RED;
        SelectionScreen screen = new SelectionScreen("Colour", 1, new String[] {"Red", "Green", "Blue"}, null, style);
        display.setCurrent(screen);
        assertTrue(Emu.waitFor(() -> Emu.current() == screen && Constants.currentScreen == screen, 5000));
        assertEquals("Colour", screen.getTitle());

        // Nothing has the focus at first: DOWN, DOWN, DOWN, UP focus the items 0, 1, 2, 1.
        int[] moves = {Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.UP};
        for (int i = 0; i < moves.length; i++) {
            Emu.key(screen.getKeyCode(moves[i]));
        }
        Emu.key(screen.getKeyCode(Canvas.FIRE));
        assertTrue(Emu.waitFor(() -> screen.getSelectedIndex() == 1, 2000));

        Image shot = Emu.screenshot();
        int width = shot.getWidth();
        FormItem[] items = screen.content.getItems();
        assertEquals(3, items.length);
        int size = Font.getDefaultFont().getHeight() * 2 / 3;
        for (int i = 0; i < items.length; i++) {
            ChoiceItem item = (ChoiceItem) items[i];
            assertTrue("rows one below the other", i == 0 || item.offsetY >= items[i - 1].contentY2);
            // The text, right of the mark, inside the focus frame.
            int x = item.contentX + size + 4;
            int h = item.contentY2 - item.offsetY - 2;
            int[] text = new int[(width - 1 - x) * h];
            shot.getRGB(text, 0, width - 1 - x, x, item.offsetY + 1, width - 1 - x, h);
            int inked = 0;
            for (int j = 0; j < text.length; j++) {
                if ((text[j] & 0xFFFFFF) != 0xFFFFFF) {
                    inked++;
                }
            }
            assertTrue(item.text + " painted", inked > 10);
            // The radio mark is filled in the style's color for the picked item only.
            int[] centre = new int[1];
            shot.getRGB(centre, 0, 1, item.contentX + size / 2, item.contentY + size / 4 + size / 2, 1, 1);
            assertEquals(item.text + " mark", i == 1 ? RED : 0xFFFFFF, centre[0] & 0xFFFFFF);
        }
    }

    /** On lines narrower than a char, each char gets a line of its own. */
    @Test(timeout = 10000)
    public void charsWiderThanTheLineAreWrappedOneALine() {
        assertArrayEquals(new String[] {"W", "W", "W"}, TextWrapper.wrap("WWW", Font.getDefaultFont(), 2, 2));
    }
}
