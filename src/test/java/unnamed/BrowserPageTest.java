package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emu;
import speedalert.SpeedAlert;

/**
 * Pages read and laid out as the in-app browser does: opened through AppConfig as SpeedAlert opens it
 * (test pages under src/test/resources as file:///, the portal from the stand-in server), or, for the
 * parser's error paths, read by ResourceLoader into a PageLayout laid out at the screen's width.
 */
public class BrowserPageTest {
    private static SpeedAlert midlet;

    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = Emu.start();
    }

    @After
    public void closeBrowser() {
        if (BrowserEngine.current() != null) {
            BrowserEngine.current().close(false);
        }
    }

    /** Opens url in the browser and returns its page once it and its images are in. */
    private static PageLayout open(String url) {
        new AppConfig(midlet, url);
        BrowserEngine engine = BrowserEngine.current();
        assertTrue(Emu.waitFor(() -> !engine.loading && !engine.isBusy() && engine.getPage().contentHeight > 0, 10000));
        return engine.getPage();
    }

    private static PageLayout parse(String name) {
        PageLayout page = new PageLayout(0, 0);
        new ResourceLoader("file:///" + name, page).load();
        page.maxWidth = 176;
        page.layout();
        return page;
    }

    /** The widgets under group, in document order. */
    private static List<Widget> widgets(ItemGroup2 group, List<Widget> list) {
        for (Object child : group.children) {
            if (child instanceof Widget) {
                list.add((Widget) child);
                if (child instanceof ItemGroup2 && !(child instanceof MenuModel)) {
                    widgets((ItemGroup2) child, list);
                }
            }
        }
        return list;
    }

    private static <T> List<T> all(PageLayout page, Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Widget w : widgets(page, new ArrayList<Widget>())) {
            if (type.isInstance(w)) {
                list.add(type.cast(w));
            }
        }
        return list;
    }

    private static TextItem2 text(PageLayout page, String text) {
        for (TextItem2 t : all(page, TextItem2.class)) {
            if (t.text.equals(text)) {
                return t;
            }
        }
        throw new AssertionError("no text " + text);
    }

    private static int bottom(Widget w) {
        return w.top + w.height;
    }

    /** The count of pixels near this colour (text is smoothed) in the widget's box on the screen. */
    private static int pixels(Image shot, Widget w, int rgb) {
        int[] box = new int[w.width * w.height];
        shot.getRGB(box, 0, w.width, w.left, w.top, w.width, w.height);
        int n = 0;
        for (int p : box) {
            boolean near = true;
            for (int shift = 0; shift < 24; shift += 8) {
                near &= Math.abs((p >> shift & 0xFF) - (rgb >> shift & 0xFF)) < 0x60;
            }
            n += near ? 1 : 0;
        }
        return n;
    }

    @Test
    public void textIsWrappedToTheScreenInItsFontsAndColours() {
        PageLayout page = open("file:///page.html");
        assertEquals("Test page", page.caption);
        for (TextItem2 t : all(page, TextItem2.class)) {
            assertTrue(t.text + " inside the screen", t.left >= 0 && t.left + t.width <= page.maxWidth);
        }
        assertEquals(HtmlConstants.largeBoldFont, text(page, "Heading").font);
        TextItem2 plain = text(page, "Plain text long enough to wrap over more than one line of the phone's screen, with");
        assertTrue("wrapped", plain.height >= 2 * plain.font.getHeight());
        TextItem2 bold = text(page, "bold");
        assertTrue(bold.font.isBold());
        assertTrue("after the text", bold.top >= plain.top && bold.left > 0);
        assertTrue(text(page, "italic").font.isItalic());
        // <textstyle face size STYLE> and <textstyle color>: the first has no colour and keeps black.
        TextItem2 large = text(page, "Large");
        assertEquals(Font.FACE_MONOSPACE, large.font.getFace());
        assertTrue(large.font.isBold());
        assertEquals(0, large.color);
        assertEquals(0x000080, text(page, "navy").color);
        TextItem2 red = text(page, "Red");
        assertEquals(0xFF0000, red.color);
        assertTrue(red.font.isItalic());

        Image shot = Emu.screenshot();
        assertTrue("red painted", pixels(shot, red, 0xFF0000) > 5);
        assertTrue("link painted in the link colour", pixels(shot, text(page, "Link"), 221) > 5);
    }

    @Test
    public void linesListsAndTablesArePlacedInRowsAndColumns() {
        PageLayout page = open("file:///page.html");
        EndTagItem hr = all(page, EndTagItem.class).get(0);
        assertTrue("the line below the text before it", hr.top >= bottom(text(page, "Red")));
        assertEquals(page.maxWidth, hr.left + hr.width);

        List<MarkerItem> items = all(page, MarkerItem.class);
        assertEquals(2, items.size());
        assertTrue("items one below the other", items.get(1).top >= bottom(items.get(0)));
        assertTrue("below the line", items.get(0).top >= bottom(hr));
        assertTrue("text right of the marker", text(page, "One").left > items.get(0).left + 4);

        TextItem2 land = text(page, "Land");
        TextItem2 code = text(page, "Code");
        TextItem2 name = text(page, "Liechtenstein");
        TextItem2 li = text(page, "LI");
        assertTrue("header cells bold", land.font.isBold() && !name.font.isBold());
        assertTrue("rows below the list", land.top >= bottom(items.get(1)));
        assertEquals("row 1", land.top, code.top);
        assertEquals("row 2", name.top, li.top);
        assertTrue(name.top >= bottom(land));
        assertEquals("column 1", land.left, name.left);
        assertEquals("column 2", code.left, li.left);
        assertTrue("column 2 right of column 1's widest cell", code.left >= name.left + name.width);
    }

    @Test
    public void imagesFromTheJarAndTheServerAreShownInPlace() throws Exception {
        PageLayout page = open("file:///page.html");
        LabelItem pic = all(page, LabelItem.class).get(0);
        assertEquals("the image's size", 24, pic.width);
        assertEquals(12, pic.height);
        assertEquals("drawn", 24 * 12, pixels(Emu.screenshot(), pic, 0x008000));

        page = open(SpeedAlert.serviceUrl + "?l=de&v=1");
        LabelItem logo = all(page, LabelItem.class).get(0);
        assertTrue("below the paragraph", logo.top >= bottom(text(page, ". Language de, app version 1.")));
        Image expected = Image.createImage(Image.createImage("/stubs/server/logo.png"));
        int[] want = new int[16 * 16];
        int[] got = new int[16 * 16];
        expected.getRGB(want, 0, 16, 0, 0, 16, 16);
        Emu.screenshot().getRGB(got, 0, 16, logo.left, logo.top, 16, 16);
        for (int i = 0; i < want.length; i++) {
            assertEquals("logo pixel " + i, want[i] & 0xFFFFFF, got[i] & 0xFFFFFF);
        }
    }

    @Test
    public void linksAndFormFieldsArePlacedWhereThePagePutsThem() {
        PageLayout page = open("file:///page.html");
        FocusBox link = all(page, FocusBox.class).get(0);
        assertEquals("page2.html", link.getText());
        LabelItem pic = all(page, LabelItem.class).get(0);
        assertTrue("the link right of the image", link.left >= pic.left + pic.width && link.top == pic.top);

        List<TextLabel> inputs = all(page, TextLabel.class);
        TextLabel name = inputs.get(0);
        TextLabel age = inputs.get(1);
        TextLabel hidden = inputs.get(2);
        assertEquals("driver", name.getText());
        assertEquals(0, name.constraints);
        assertEquals("40", age.getText());
        assertEquals("numeric", 2, age.constraints);
        assertTrue("fields after the label", name.left >= text(page, "Name").left + text(page, "Name").width);
        assertTrue("in a row", age.left >= name.left + name.width && age.top == name.top);
        assertFalse(hidden.enabled);
        assertEquals(0, hidden.width);

        CheckBoxItem box = all(page, CheckBoxItem.class).get(0);
        assertEquals("true", box.getText());
        assertTrue("checkbox on the next row", box.top >= bottom(name));
        MenuModel select = all(page, MenuModel.class).get(0);
        assertEquals("AT", select.getText());
        assertEquals("Germany", select.getLabel("DE"));
        assertTrue("select below the checkbox", select.top >= bottom(box));
        SelectableItem submit = all(page, SelectableItem.class).get(0);
        assertTrue("submit right of the select", submit.left >= select.left + select.width && submit.top == select.top);
        assertNotNull(submit.form);
        assertEquals("echo", submit.form.path);
        assertEquals("?name=driver&age=40&news=true&land=AT&h=x&go=Send", submit.form.toQueryString());
    }

    /** A link's outline takes in every widget of its row, here the image after its text. */
    @Test
    public void theLinkOutlineTakesInTheImageAfterItsText() {
        PageLayout page = open("file:///link.html");
        LabelItem pic = all(page, LabelItem.class).get(0);
        int[] edge = new int[1];
        Emu.screenshot().getRGB(edge, 0, 1, pic.left + pic.width, pic.top + pic.height / 2, 1, 1);
        assertEquals("the outline's right edge", 0, edge[0] & 0xFFFFFF);
    }

    /** The connection for an image the server lacks (404) is closed, not left open on this side. */
    @Test
    public void aMissingImageLeavesNoConnectionOpen() throws Exception {
        open("file:///link.html");
        String server = String.format(":%04X", Emu.server().getPort());
        assertTrue(Emu.waitFor(() -> halfClosed(server) == 0, 3000));
    }

    /** The count of sockets to the address ending in remote that the far side has closed (CLOSE_WAIT). */
    private static long halfClosed(String remote) {
        try {
            long n = 0;
            for (String file : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
                for (String line : Files.readAllLines(Paths.get(file))) {
                    String[] f = line.trim().split("\\s+");
                    n += f[2].endsWith(remote) && f[3].equals("08") ? 1 : 0;
                }
            }
            return n;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** After a table, or a row alone, that follows text on its row, later rows start at the page margin again. */
    @Test
    public void aTableAfterTextKeepsThePageMargin() {
        PageLayout page = parse("table.html");
        assertTrue("the table right of the text", text(page, "AT").left > 0);
        assertEquals(0, text(page, "After").left);
        assertTrue("the row right of the text", text(page, "CH").left > 0);
        assertEquals(0, text(page, "Last").left);
    }

    /** An input without a type is a text field; one of a type the browser lacks stays out of its form. */
    @Test
    public void inputsWithoutATypeOrOfAnother() {
        PageLayout page = parse("inputs.html");
        assertEquals("driver", all(page, TextLabel.class).get(0).getText());
        assertEquals("?name=driver&go=Send", all(page, SelectableItem.class).get(0).form.toQueryString());
    }

    /** Elements nested deeper than sixteen are read. */
    @Test
    public void deepNesting() {
        PageLayout page = parse("deep.html");
        TextItem2 deep = text(page, "deep");
        assertTrue(deep.font.isBold() && deep.font.isItalic());
        assertTrue(text(page, "after").top >= bottom(deep));
    }

    /** A tag left open is closed by the next end tag or by the end of input; no text is lost. */
    @Test
    public void unclosedTag() {
        PageLayout page = parse("unclosed.html");
        assertTrue(text(page, "two").font.isBold());
        TextItem2 three = text(page, "three");
        assertFalse(three.font.isBold());
        assertTrue("next paragraph below", three.top >= bottom(text(page, "one")));
    }

    /** An unknown tag adds nothing; its text and the text after its end tag stay in the paragraph. */
    @Test
    public void unknownTag() {
        PageLayout page = parse("unknown.html");
        TextItem2 a = text(page, "a");
        assertEquals(a.top, text(page, "b").top);
        assertEquals("same row", a.top, text(page, "c").top);
        assertTrue(text(page, "d").top >= bottom(a));
    }

    /** The end of input inside a tag, or before any tag, ends the page with what was read. */
    @Test(timeout = 10000)
    public void endOfInputInsideATag() {
        PageLayout page = parse("eof.html");
        assertTrue(text(page, "After").top >= bottom(text(page, "Before")));
        assertEquals("next.html", all(page, FocusBox.class).get(0).getText());
        assertEquals(0, parse("notag.html").children.size());
    }
}
