package harness;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import speedalert.SpeedAlert;
import stubs.server.StandInServer;

/**
 * Runs speedalert.SpeedAlert in MicroEmulator's headless host inside the test's JVM, as the README's start command does:
 * the descriptor SpeedAlert.jad, file record stores (under a temporary user.home, one per JVM, so one per test class), and
 * the stand-in server reached through the JVM's HTTP proxy settings for the fixed hosts that the code names.
 * Key presses and commands go through the host's display, as the emulator's window hands them on.
 */
public final class Emu {
    private static final File home;
    private static StandInServer server;

    static {
        try {
            home = Files.createTempDirectory("emuhome").toFile();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("user.home", home.getPath());
    }

    private Emu() {
    }

    /** The stand-in server, started once per JVM, with http.proxyHost/http.proxyPort pointing the app at it. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        return server;
    }

    /**
     * Starts the MIDlet with empty record stores, as on a first start. props are pairs of descriptor keys and values
     * that replace or add to SpeedAlert.jad's. Returns once startApp has returned (it shows the splash for 4 s).
     */
    public static SpeedAlert start(String... props) throws Exception {
        deleteTree(new File(home, ".microemulator"));
        // The app's statics outlive a restart in this JVM (a phone starts a new VM): a new install starts from these.
        SpeedAlert.installId = null;
        SpeedAlert.startCount = 0;
        SpeedAlert.overrideMode = false;
        SpeedAlert.checkPeriodType = 2;
        return restart(props);
    }

    /** Starts the MIDlet again, stopping the running one first; the record stores are kept, as across a phone's restarts. */
    public static SpeedAlert restart(String... props) throws Exception {
        server();
        SpeedAlert old = midlet();
        if (old != null) {
            MIDletBridge.getMIDletAccess(old).destroyApp(true);
            old.notifyDestroyed();
        }
        String jad = new String(Files.readAllBytes(Paths.get("SpeedAlert.jad")), StandardCharsets.UTF_8);
        for (int i = 0; i < props.length; i += 2) {
            jad = jad.replaceAll("(?m)^" + props[i] + ":.*\n", "") + props[i] + ": " + props[i + 1] + "\n";
        }
        File file = File.createTempFile("speedalert", ".jad", home);
        Files.write(file.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", file.getPath(),
                "speedalert.SpeedAlert"});
        if (!waitFor(() -> midlet() != null && midlet() != old, 10000)) {
            throw new AssertionError("the MIDlet did not start");
        }
        return midlet();
    }

    /** The running MIDlet, or null. */
    public static SpeedAlert midlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet instanceof SpeedAlert ? (SpeedAlert) midlet : null;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    /** What the display shows now. */
    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key on what the display shows, and waits until the host's event thread has handled both. */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        serially(() -> { });
    }

    /** Runs the task on the host's event thread, after the events queued before it, and waits for it. */
    public static void serially(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not run the task");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the keys of a string of digits, '*' and '#' in turn. */
    public static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    /** The commands of what the display shows. */
    public static Command[] commands() {
        return commands(current());
    }

    /** The commands added to a displayable. */
    public static Command[] commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            Vector v = (Vector) m.invoke(d);
            Command[] result = new Command[v.size()];
            v.copyInto(result);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Chooses the command with this label on what the display shows, as a soft key would. */
    public static void command(String label) {
        Displayable d = current();
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        StringBuilder labels = new StringBuilder();
        for (Command c : commands(d)) {
            labels.append(" [").append(c.getLabel()).append(']');
        }
        throw new AssertionError("no command '" + label + "' on " + d + ", only" + labels);
    }

    /** Waits up to ms milliseconds for the condition; tells whether it came true. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits up to ms milliseconds until the display shows an instance of type, and returns it; fails otherwise. */
    public static <T> T waitForCurrent(Class<T> type, long ms) {
        if (!waitFor(() -> type.isInstance(current()), ms)) {
            throw new AssertionError("expected a " + type.getSimpleName() + " on the display, found " + current());
        }
        return type.cast(current());
    }

    /**
     * Waits up to ms milliseconds until the display shows an instance of type that carries a command with this label,
     * and returns what the display shows; fails otherwise.
     */
    public static Displayable waitCommand(Class<?> type, String label, long ms) {
        if (!waitFor(() -> type.isInstance(current())
                && Arrays.stream(commands()).anyMatch(c -> c.getLabel().equals(label)), ms)) {
            throw new AssertionError("no " + label + " on a " + type.getSimpleName() + ", found " + current());
        }
        return current();
    }

    /** Paints what the display shows into an image of the screen's size, as the emulator's window would. */
    public static Image screenshot() {
        Displayable d = current();
        Image image = Image.createImage(d.getWidth(), d.getHeight());
        Graphics g = image.getGraphics();
        serially(() -> display().paint(g));
        return image;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
