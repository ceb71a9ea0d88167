/*
 * Drives the in-app browser through the emulator, with one app started once for the whole class
 * and a local relay placed between the app and the emulator's server. Each test opens a page with
 * open or openAt, sends game keys with key and soft commands with Emu.command, and then checks the
 * result. It reads the Navigator's focus, walks the page tree with text and holds, and repaints
 * the canvas into a Recorder to see what would be drawn. The test thread and the relay threads
 * share the static hold, and closeBrowser resets it after every test so that nothing stays blocked
 * into the next one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emu;
import speedalert.SpeedAlert;

/**
 * The browser's screen and commands, opened as SpeedAlert opens it (its map threads stopped, then new AppConfig) on the
 * stand-in's pages. The app reaches the stand-in through a relay here that holds back the requests whose request line
 * holds {@link #hold}, so that a load can be watched and cancelled while it runs.
 */
public class BrowserTest {
    /**
     * Built from the same service URL and parameters the app uses, so Back and the session URL can
     * be compared with it exactly.
     */
    static final String PORTAL = SpeedAlert.serviceUrl + "?" + SpeedAlert.serviceParams;
    /**
     * Volatile because relay threads poll it while the test thread changes it; null lets every
     * request through, and a new value releases requests held by the old one.
     */
    static volatile String hold;
    static SpeedAlert app;
    BrowserCanvas canvas;

    @BeforeClass
    public static void startApp() throws Exception {
        // Runs once for the class: every test shares this app, its statics and its display.
        app = Emu.start();
        Emu.waitForCurrent(LicenseForm.class, 20000);
        int target = Emu.server().getPort();
        // Binding to an ephemeral loopback port with a backlog of 50 lets several requests from
        // one page, such as a page and its images, queue up at once.
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket s = relay.accept();
                    // Each connection gets its own thread, so one held request does not stop the
                    // others.
                    daemon(() -> relay(s, target));
                }
            } catch (IOException e) {
                // the JVM ends
            }
        });
        // From here the app's HTTP connections are sent to the relay's port.
        System.setProperty("http.proxyPort", String.valueOf(relay.getLocalPort()));
    }

    @After
    public void closeBrowser() {
        // Clearing hold first lets any request still parked in the relay go on, so its threads can
        // finish.
        hold = null;
        BrowserEngine engine = BrowserEngine.current();
        if (engine != null) {
            engine.close(false);
        }
    }

    @Test
    public void portalOpensWithTheLoadingBar() {
        // The page request itself is held, so the engine stays in its loading state long enough to
        // be painted.
        hold = "services-1-eu";
        open(PORTAL);
        assertTrue(Emu.waitFor(() -> canvas.engine.loading, 5000));
        Recorder first = paint();
        assertTrue(first.texts.toString(), first.texts.contains("Loading"));
        assertTrue(first.texts.contains("services-1-eu.services.example"));
        // Two paints with different dot counts within 2 s show the loading animation advancing.
        assertTrue("the dots move", Emu.waitFor(() -> paint().dots != first.dots, 2000));
        // Swapping hold releases the page but parks its image, so the image phase can be seen.
        hold = "logo.png";
        assertTrue(Emu.waitFor(() -> canvas.engine.isBusy(), 5000));
        assertTrue(paint().texts.toString(), paint().texts.toString().matches(".*Getting \\[\\d+\\.\\dKb\\] images.*"));
        hold = null;
        waitLoaded();
        assertFalse(paint().texts.contains("Loading"));
        assertTrue(text(canvas.page).contains("Welcome to the"));
        assertEquals("the image is drawn", 1, paint().images);
    }

    @Test
    public void upAndDownMoveBetweenEntriesAndScrollLongPages() {
        open(PORTAL);
        waitLoaded();
        // order[0] is where the focus starts, so the loop below begins at 1 and checks each DOWN
        // against the next entry.
        Class<?>[] order = {FocusBox.class, FocusBox.class, TextLabel.class, CheckBoxItem.class, MenuModel.class,
                SelectableItem.class};
        for (int i = 1; i < order.length; i++) {
            key(Canvas.DOWN);
            assertSame(order[i], focus().getClass());
            assertTrue(canvas.canActivate((Widget) focus()));
        }
        // UP from the last entry, the SelectableItem, returns to the MenuModel before it.
        key(Canvas.UP);
        assertSame(MenuModel.class, focus().getClass());

        // Forty parameters make the echo page taller than the screen.
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            query.append("&p").append(i).append("=").append(i);
        }
        open(SpeedAlert.serviceUrl + "/echo?" + query);
        waitLoaded();
        assertTrue(canvas.page.contentHeight > canvas.getHeight());
        // On this page the first focused entry is a link at the bottom, out of view, so it cannot
        // be activated yet.
        Widget link = (Widget) focus();
        assertFalse(canvas.canActivate(link));
        key(Canvas.DOWN);
        assertTrue(canvas.page.scrollY < 0);
        // The limit of 20 presses keeps a broken scroll from looping forever.
        for (int i = 0; i < 20 && !canvas.canActivate(link); i++) {
            key(Canvas.DOWN);
        }
        assertTrue("the link at the bottom comes into view", canvas.canActivate(link));
        // Scrolled to the end, the page's top sits at height minus content height: a 200-pixel
        // canvas and 500-pixel content give -300.
        assertEquals(canvas.getHeight() - canvas.page.contentHeight, canvas.page.scrollY);
        for (int i = 0; i < 20; i++) {
            key(Canvas.UP);
        }
        assertEquals(0, canvas.page.scrollY);
    }

    @Test
    public void fireOnALinkLoadsItsPage() {
        open(PORTAL);
        waitLoaded();
        key(Canvas.FIRE);
        waitLoaded();
        assertTrue(text(canvas.page).contains("Second page"));
        // Following the link also updates the session's URL to the new page.
        assertEquals(SpeedAlert.serviceUrl + "/page2.html", SessionInfo.getInstance().getUrl());
    }

    @Test
    public void fireOnATextFieldEditsIt() {
        openAt(2);
        key(Canvas.FIRE);
        TextBox box = Emu.waitForCurrent(TextBox.class, 2000);
        // Entry 2 is a text field whose initial value is "driver".
        assertEquals("driver", box.getString());
        box.setString("Anna");
        // Select sends the edited string back to the field and returns to the canvas.
        Emu.command("Select");
        assertTrue(Emu.waitFor(() -> Emu.current() == canvas, 2000));
        assertEquals("Anna", focus().getText());
    }

    @Test
    public void fireOnACheckboxTicksIt() {
        openAt(3);
        // A checkbox's text is its state as "true" or "false", and each FIRE flips it.
        assertEquals("false", focus().getText());
        key(Canvas.FIRE);
        assertEquals("true", focus().getText());
        key(Canvas.FIRE);
        assertEquals("false", focus().getText());
    }

    @Test
    public void aSelectOffersItsOptions() {
        openAt(4);
        key(Canvas.FIRE);
        javax.microedition.lcdui.List list = Emu.waitForCurrent(javax.microedition.lcdui.List.class, 2000);
        assertEquals(3, list.size());
        assertEquals("Germany", list.getString(1));
        list.setSelectedIndex(1, true);
        key(Canvas.FIRE);
        assertTrue(Emu.waitFor(() -> Emu.current() == canvas, 2000));
        // The entry's text becomes the option's value, DE, not the label "Germany".
        assertEquals("DE", focus().getText());
    }

    @Test
    public void fireOnSubmitSendsTheForm() {
        openAt(5);
        key(Canvas.FIRE);
        waitLoaded();
        String answer = text(canvas.page);
        // The echo lists the form's untouched defaults, because each test opens the portal afresh.
        assertTrue(answer, answer.contains("name = driver") && answer.contains("news = false")
                && answer.contains("country = AT") && answer.contains("send = Send"));
    }

    @Test
    public void backAndMainPageReturn() {
        open(PORTAL);
        waitLoaded();
        // Main Page is offered only on pages other than the portal.
        assertFalse("no Main Page on the main page", labels().contains("Main Page"));
        key(Canvas.FIRE);
        waitLoaded();
        Emu.command("Back");
        waitLoaded();
        assertTrue(text(canvas.page).contains("Welcome to the"));
        // Back restores both the page and the session URL.
        assertEquals(PORTAL, SessionInfo.getInstance().getUrl());
        key(Canvas.FIRE);
        waitLoaded();
        Emu.command("Main Page");
        waitLoaded();
        assertTrue(text(canvas.page).contains("Welcome to the"));
    }

    @Test
    public void cancelStopsALoadAndKeepsTheFocus() {
        openAt(5);
        Focusable submit = focus();
        // The form's submit goes to /echo, so holding that path keeps the submit load running.
        hold = "/echo";
        key(Canvas.FIRE);
        assertTrue(Emu.waitFor(() -> labels().contains("Cancel"), 5000));
        Emu.command("Cancel");
        // Checked at once with no wait: Cancel clears the loading state before the held request is
        // answered.
        assertFalse(canvas.engine.loading);
        assertFalse(paint().texts.contains("Loading"));
        hold = null;
        // The held request is released so the abandoned load thread can run out; its thread class
        // name ends in LoadThread.
        assertTrue("the load thread ends", Emu.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("LoadThread")), 5000));
        assertTrue(text(canvas.page).contains("Welcome to the"));
        assertSame(submit, focus());
        // Submit is the last entry, so RIGHT must leave the focus on it.
        key(Canvas.RIGHT);
        assertSame("each entry is in the focus list once", submit, focus());
        // The normal Select command comes back once Cancel is gone.
        assertTrue(labels().contains("Select"));
    }

    @Test
    public void closeAndTheAppLinkReturnToTheSpeedScreen() throws Exception {
        open(PORTAL);
        waitLoaded();
        Thread update = canvas.updateThread;
        sleep(500); // the update thread has stopped ticking and waits
        Emu.command("Close");
        // Close hands the display back to the speed screen and drops the current engine.
        assertTrue(Emu.waitFor(() -> Emu.current() == SpeedAlert.mapView, 2000));
        assertNull(BrowserEngine.current());
        update.join(2000);
        assertFalse("the update thread ends", update.isAlive());

        // Entry 1 is a link back to the app, which closes the browser in the same way.
        openAt(1);
        key(Canvas.FIRE);
        assertTrue(Emu.waitFor(() -> Emu.current() == SpeedAlert.mapView, 2000));
        assertNull(BrowserEngine.current());
    }

    @Test
    public void closeWhileImagesLoadEnds() {
        hold = "logo.png";
        open(PORTAL);
        assertTrue(Emu.waitFor(() -> canvas.engine.isBusy(), 5000));
        // The image is released 300 ms after Close starts, so Close runs while the image request
        // is still open.
        daemon(() -> {
            sleep(300);
            hold = null;
        });
        Emu.command("Close");
        assertTrue(Emu.waitFor(() -> Emu.current() == SpeedAlert.mapView, 2000));
        assertNull(BrowserEngine.current());
    }

    /** Cancel while the images load leaves the page shown with its own entries in the focus list. */
    @Test
    public void cancelWhileImagesLoadKeepsThePagesEntries() {
        hold = "logo.png";
        open(PORTAL);
        assertTrue(Emu.waitFor(() -> canvas.engine.isBusy(), 5000));
        Emu.command("Cancel");
        hold = null;
        // The focus must be one of the portal's own items, not an entry left from the cancelled
        // load.
        assertTrue(holds(canvas.page, focus()));
        walkRight();
    }

    /** restore gives back the focus that save kept, without the entries pushed in between. */
    @Test
    public void restoreGivesBackTheSavedFocus() {
        openAt(2);
        Focusable saved = focus();
        Navigator.getInstance().save();
        Navigator.getInstance().push(new FocusBox(canvas.page, "next.html", false));
        Navigator.getInstance().restore();
        assertSame(saved, focus());
        walkRight();
    }

    /** A link followed while the images load replaces that load, which then leaves the new one loading. */
    @Test
    public void aLinkFollowedWhileImagesLoadReplacesThatLoad() {
        hold = "logo.png";
        open(PORTAL);
        assertTrue(Emu.waitFor(() -> canvas.engine.isBusy(), 5000));
        // Every request to this host matches, including the pending image and the link's page.
        hold = "services-1-eu"; // the image and the next page wait
        key(Canvas.FIRE);
        // Switching to page2 releases the image but keeps the new page waiting.
        hold = "page2"; // the image comes
        assertTrue("the first load ends", Emu.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("LoadThread")).count() == 1, 5000));
        // The finished image load must not clear the newer load's loading bar.
        assertTrue("page 2 is still loading", paint().texts.contains("Loading"));
        hold = null;
        waitLoaded();
        assertTrue(text(canvas.page).contains("Second page"));
    }

    /** A relative link whose first segment is followed by "/../" loads the page it names. */
    @Test
    public void aLinkWithAParentStepLoads() {
        open(PORTAL);
        waitLoaded();
        canvas.engine.load("docs/../page2.html", true, false);
        waitLoaded();
        assertTrue(text(canvas.page).contains("Second page"));
    }

    /** RIGHT moves the focus on to the last entry; every entry it reaches is on the page shown. */
    void walkRight() {
        // Eight presses are more than the portal has entries, so the last presses also test RIGHT
        // on the final entry.
        for (int i = 0; i < 8; i++) {
            key(Canvas.RIGHT);
            assertTrue("entry " + i + " on the page", holds(canvas.page, focus()));
        }
    }

    /**
     * Searches by identity: true if o is group itself or any descendant reached through ItemGroup2
     * children.
     */
    static boolean holds(Object group, Object o) {
        if (group == o) {
            return true;
        }
        if (group instanceof ItemGroup2) {
            for (Object c : ((ItemGroup2) group).children) {
                if (holds(c, o)) {
                    return true;
                }
            }
        }
        return false;
    }

    void open(String url) {
        // Follows the same order SpeedAlert uses to open the browser: map threads stopped first,
        // then AppConfig.
        app.mapScreen.stopThreads();
        new AppConfig(app, url);
        // Waiting for a canvas whose engine is the current one ensures that canvas refers to this
        // open, not to a screen left from before.
        assertTrue(Emu.waitFor(() -> ((BrowserCanvas) Emu.current()).engine == BrowserEngine.current(), 5000));
        canvas = (BrowserCanvas) Emu.current();
    }

    /** Opens the portal and moves the focus down to entry n. */
    void openAt(int n) {
        open(PORTAL);
        waitLoaded();
        for (int i = 0; i < n; i++) {
            key(Canvas.DOWN);
        }
    }

    void waitLoaded() {
        // Without the pause, the previous page, already laid out and not loading, could pass the
        // check before the new load sets loading.
        sleep(100);
        assertTrue("the page loads", Emu.waitFor(() -> !canvas.engine.loading && canvas.page.contentHeight > 0, 10000));
    }

    /** Presses the key for a game action and waits until the display has handled it (keys are queued). */
    void key(int gameAction) {
        Emu.key(canvas.getKeyCode(gameAction));
    }

    static Focusable focus() {
        // The entry the Navigator currently has focused.
        return Navigator.getInstance().current();
    }

    static List<String> labels() {
        // Labels of the soft commands the emulator currently shows, used to check which commands
        // are offered.
        List<String> labels = new ArrayList<>();
        for (javax.microedition.lcdui.Command c : Emu.commands()) {
            labels.add(c.getLabel());
        }
        return labels;
    }

    /**
     * Depth-first concatenation of every TextItem2's text, each followed by a space; other objects
     * add nothing.
     */
    static String text(Object o) {
        if (o instanceof TextItem2) {
            return ((TextItem2) o).text + " ";
        }
        StringBuilder sb = new StringBuilder();
        if (o instanceof ItemGroup2) {
            for (Object c : ((ItemGroup2) o).children) {
                sb.append(text(c));
            }
        }
        return sb.toString();
    }

    /** The strings and the number of dots the canvas draws. */
    static final class Recorder extends Graphics {
        final List<String> texts = new ArrayList<>();
        /**
         * Stays -1 until drawChars runs; after that it holds the length of the last drawChars
         * call.
         */
        int dots = -1;
        int images;
        /**
         * Kept so that getFont returns what the canvas set, since it may measure text with it.
         */
        Font font = Font.getDefaultFont();

        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
        }

        public void drawChars(char[] c, int offset, int length, int x, int y, int anchor) {
            dots = length;
        }

        public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
            images++;
        }

        // The rest draws nothing
        public void setColor(int rgb) {
        }

        public void setColor(int r, int g, int b) {
        }

        public int getColor() {
            return 0;
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void fillArc(int x, int y, int w, int h, int s, int a) {
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }
    }

    Recorder paint() {
        // Paints directly into a fresh Recorder, outside the display's own paint cycle, so each
        // call sees only this frame.
        Recorder r = new Recorder();
        canvas.paint(r);
        return r;
    }

    static void relay(Socket client, int port) {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", port)) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // Reads the request line byte by byte up to the newline, so the rest of the stream
            // stays unread for copying.
            for (int b; (b = in.read()) != -1 && b != '\n';) {
                line.write(b);
            }
            line.write('\n');
            // hold is read once per pass into h, so if another thread clears it mid-check the loop
            // sees null instead of a stale value; ISO-8859-1 turns each byte into one char.
            for (String h; (h = hold) != null && line.toString("ISO-8859-1").contains(h);) {
                sleep(20);
            }
            OutputStream out = server.getOutputStream();
            // Only after the hold clears is the line sent on, and then the rest of the request, so
            // the server sees the request unchanged.
            line.writeTo(out);
            daemon(() -> copy(in, out));
            // When the server's reply ends, try-with-resources closes both sockets, which also
            // ends the daemon copying the other way.
            copy(server.getInputStream(), c.getOutputStream());
        } catch (IOException e) {
            // the app gave up
        }
    }

    static void copy(InputStream in, OutputStream out) {
        byte[] b = new byte[4096];
        try {
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
                // Flushing each chunk passes a reply on as it arrives, rather than when the buffer
                // fills.
                out.flush();
            }
        } catch (IOException e) {
            // closed
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        // Daemon threads do not keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
