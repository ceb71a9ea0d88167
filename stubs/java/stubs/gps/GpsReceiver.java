/*
 * Stand-in for a Bluetooth GPS receiver (a serial-port device sending NMEA 0183). It runs on bluecove's emulated Bluetooth
 * stack: it starts the emulator's server (an RMI registry that the phone's stack joins with -Dbluecove.stack=emulator
 * -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=PORT), becomes the device "GPS Receiver" there,
 * offers a serial-port (UUID 0x1101) service, and writes to whoever connects a $GPRMC and a $GPGGA sentence a second for the
 * rows of the route file /stubs/gps/route.csv (stubs/data/gps/route.csv), looping.
 *
 * Start: java -cp CLASSPATH stubs.gps.GpsReceiver [PORT [ROW]]  (PORT of the emulator's RMI registry, 8090 if left out;
 * ROW, the route row to start at, 0 if left out). A line with a row number on its standard input jumps there.
 * Tests start it in a child JVM with launch(port).
 */
package stubs.gps;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;
import com.intel.bluetooth.rmi.Server;

public final class GpsReceiver {
    /** The device name the phone's search shows; set in /stubs/gps/emulator.properties for the address below. */
    public static final String NAME = "GPS Receiver";
    /** bluecove.deviceID 100 gives the emulated device the address 0B1000000064 (0B1000000000 + 100). */
    public static final String ADDRESS = "0B1000000064";
    /** The line the receiver prints once its service is offered. */
    static final String READY = "GPS receiver ready";

    private static volatile int row;

    private final Process process;
    private final int port;

    private GpsReceiver(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : "8090";
        row = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        List<double[]> route = readRoute();

        // the emulator server reads the device name and a short inquiry time from this resource
        if (System.getProperty("bluecove.emulator.properties") == null) {
            System.setProperty("bluecove.emulator.properties", "stubs/gps/emulator.properties");
        }
        Server.start(port);
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        System.setProperty("bluecove.deviceID", "100");

        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:"
                + new UUID(0x1101) + ";name=NMEA;authenticate=false;encrypt=false");
        System.out.println(READY + ": " + device.getFriendlyName() + " " + device.getBluetoothAddress() + " on port " + port);
        System.out.flush();

        Thread control = new Thread(GpsReceiver::readControl, "gps-control");
        control.setDaemon(true);
        control.start();

        while (true) {
            StreamConnection connection = notifier.acceptAndOpen();
            System.out.println("connected");
            try (OutputStream out = connection.openOutputStream()) {
                long next = System.currentTimeMillis();
                while (true) {
                    int r = row;
                    double[] point = route.get(r % route.size());
                    row = (r + 1) % route.size();
                    out.write(sentences(point, System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    next += 1000;
                    Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                }
            } catch (IOException e) {
                System.out.println("disconnected: " + e);
            } finally {
                connection.close();
            }
        }
    }

    /** Rows of latitude, longitude, km/h, course; '#' starts a comment line. */
    private static List<double[]> readRoute() throws IOException {
        List<double[]> route = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                GpsReceiver.class.getResourceAsStream("/stubs/gps/route.csv"), StandardCharsets.US_ASCII))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",");
                route.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3])});
            }
        }
        return route;
    }

    private static void readControl() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
            for (String line; (line = in.readLine()) != null;) {
                row = Integer.parseInt(line.trim());
            }
        } catch (IOException | NumberFormatException e) {
            // no more control
        }
    }

    /** The $GPRMC and $GPGGA sentences for one route point at this time, each ending in "\r\n". */
    static String sentences(double[] point, long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        c.setTimeInMillis(millis);
        String time = String.format(Locale.ROOT, "%02d%02d%02d.00", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
        String date = String.format(Locale.ROOT, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.YEAR) % 100);
        String lat = angle(point[0], 2) + (point[0] < 0 ? ",S" : ",N");
        String lon = angle(point[1], 3) + (point[1] < 0 ? ",W" : ",E");
        String rmc = String.format(Locale.ROOT, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,", time, lat, lon, point[2] / 1.852, point[3],
                date);
        String gga = String.format(Locale.ROOT, "GPGGA,%s,%s,%s,1,08,0.9,180.0,M,43.0,M,,", time, lat, lon);
        return withChecksum(rmc) + withChecksum(gga);
    }

    /** Degrees to NMEA's (d)ddmm.mmmm. */
    private static String angle(double degrees, int width) {
        double a = Math.abs(degrees);
        int whole = (int) a;
        return String.format(Locale.ROOT, "%0" + width + "d%07.4f", whole, (a - whole) * 60);
    }

    /** "$" + body + "*" + the XOR of the body's characters in two hex digits + "\r\n". */
    static String withChecksum(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format("$%s*%02X\r\n", body, sum);
    }

    /**
     * Starts the receiver in a child JVM on this JVM's class path and returns once its service is offered. Port 0 takes a
     * free port. It also points this JVM's bluecove stack at the receiver's emulator server (bluecove.stack,
     * bluecove.emu.rmiRegistryHost, bluecove.emu.rmiRegistryPort), so call it before the first Bluetooth call here.
     */
    public static GpsReceiver launch(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                GpsReceiver.class.getName(), String.valueOf(port));
        pb.redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder seen = new StringBuilder();
        for (String line; (line = out.readLine()) != null;) {
            seen.append(line).append('\n');
            if (line.startsWith(READY)) {
                Thread drain = new Thread(() -> {
                    try {
                        while (out.readLine() != null) {
                            // keep the child's output flowing
                        }
                    } catch (IOException e) {
                        // the child ended
                    }
                }, "gps-receiver-output");
                drain.setDaemon(true);
                drain.start();
                System.setProperty("bluecove.stack", "emulator");
                System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
                System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
                GpsReceiver receiver = new GpsReceiver(p, port);
                Runtime.getRuntime().addShutdownHook(new Thread(receiver::stop));
                return receiver;
            }
        }
        p.destroy();
        throw new IOException("the GPS receiver did not start:\n" + seen);
    }

    /** The port of the emulator's RMI registry. */
    public int getPort() {
        return port;
    }

    /** Makes the next fix written the route's row (0-based, counting data rows only). */
    public void jumpTo(int row) throws IOException {
        Writer w = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.US_ASCII);
        w.write(row + "\n");
        w.flush();
    }

    /** Shuts this JVM's bluecove stack down first, so that it does not call the ended server, then ends the child. */
    public void stop() {
        BlueCoveImpl.shutdown();
        process.destroy();
    }
}
