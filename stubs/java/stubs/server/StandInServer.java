/*
 * Stand-in for the app's server: a small HTTP server on 127.0.0.1 that plays both the XML service
 * (POSTs to .../speedalertserver, see XmlService) and the service's web pages (see WebPages). It is
 * not this product's server; it is written from the app's callers (ServerRequest, ServerMessenger,
 * SpeedAlert's web URLs). The app's JVM points http.proxyHost/http.proxyPort here, so requests for
 * the fixed hosts in the code arrive as proxy requests (absolute URI, Host header = that host):
 *   speed-eu-prod-1.services.example  the XML service and comreg.jsp
 *   services-1-eu.services.example    the portal ("/", /page2.html, /echo)
 *   wap.example                       /extension.php
 * plus /logo.png on each. Direct requests to 127.0.0.1 or localhost get all of these; another host
 * gets 404. The answer of the XML service is framed as ServerRequest reads it: the payload's length
 * in ASCII digits, byte 0x1F, then the gzip payload (the plain XML when the URL carries gz=0).
 * GetLocDataResp pages hold at most standin.pageSize stations (system property, default 50; or
 * setPageSize). Start: java stubs.server.StandInServer PORT (runs until killed).
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class StandInServer {
    static final String SERVER_HOST = "speed-eu-prod-1.services.example";
    static final String PORTAL_HOST = "services-1-eu.services.example";
    static final String WAP_HOST = "wap.example";

    private final ServerSocket socket;
    private final XmlService service;
    private final WebPages pages;
    private boolean log;

    private StandInServer(int port) throws IOException {
        service = new XmlService(Integer.getInteger("standin.pageSize", 50));
        pages = new WebPages(service);
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "StandInServer-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Sets how many stations (St elements) a GetLocDataResp page holds. */
    public void setPageSize(int stationsPerPage) {
        service.pageSize = stationsPerPage;
    }

    /** Moves the time when an install registered for the trial back by ms. */
    public void moveTrialStart(String installId, long ms) {
        service.moveTrialStart(installId, ms);
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.parseInt(args[0]));
        server.log = true;
        System.out.println("StandInServer listening on 127.0.0.1:" + server.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket s = socket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0, r; off < n; off += r) {
            if ((r = in.read(b, off, n - off)) < 0) {
                throw new IOException("connection closed");
            }
        }
        return b;
    }

    /** Reads one request, answers it and closes the connection. */
    private void serve(Socket s) {
        try {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String h; (h = line(in)).length() > 0; ) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                for (int n; (n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                    body.write(readBytes(in, n));
                }
                while (line(in).length() > 0) {
                    // trailer
                }
            } else if (headers.containsKey("content-length")) {
                body.write(readBytes(in, Integer.parseInt(headers.get("content-length"))));
            }
            String method = request[0];
            String target = request.length > 1 ? request[1] : "/";
            String host = headers.get("host");
            if (target.startsWith("http://")) {
                // Absolute form (a proxy request): the authority ends at the first '/' or '?'.
                int end = 7;
                while (end < target.length() && target.charAt(end) != '/' && target.charAt(end) != '?') {
                    end++;
                }
                host = target.substring(7, end);
                target = target.substring(end);
            }
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            if (log) {
                System.err.println(method + " " + host + " " + target);
            }
            respond(s.getOutputStream(), method, host, target, body.toByteArray());
        } catch (IOException | RuntimeException e) {
            if (log) {
                System.err.println("StandInServer: " + e);
            }
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private void respond(OutputStream out, String method, String host, String target, byte[] body)
            throws IOException {
        boolean local = host.equals("127.0.0.1") || host.equals("localhost");
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = WebPages.params(q < 0 ? null : target.substring(q + 1));
        // ";jsessionid=..." may end the path; it plays no part here.
        int semi = path.indexOf(';');
        if (semi >= 0) {
            path = path.substring(0, semi);
        }
        boolean server = local || host.equals(SERVER_HOST);
        boolean portal = local || host.equals(PORTAL_HOST);
        boolean wap = local || host.equals(WAP_HOST);
        String html = null;
        if (server && path.endsWith("/speedalertserver")) {
            if (!method.equals("POST")) {
                send(out, 405, "text/plain", "POST only\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            byte[] xml = service.handle(body).getBytes(StandardCharsets.UTF_8);
            byte[] payload = xml;
            if (!"0".equals(query.get("gz"))) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(zipped);
                gz.write(xml);
                gz.close();
                payload = zipped.toByteArray();
            }
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            framed.write(String.valueOf(payload.length).getBytes(StandardCharsets.US_ASCII));
            framed.write(0x1F);
            framed.write(payload);
            send(out, 200, "application/octet-stream", framed.toByteArray());
            return;
        }
        if ((server || portal || wap) && path.endsWith("/logo.png")) {
            InputStream png = StandInServer.class.getResourceAsStream("/stubs/server/logo.png");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = png.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            png.close();
            send(out, 200, "image/png", b.toByteArray());
            return;
        }
        if (server && path.endsWith("/comreg.jsp")) {
            html = pages.comReg(query);
        } else if (wap && path.equals("/extension.php")) {
            html = pages.extension(query);
        } else if (portal) {
            html = pages.portal(path, query);
        }
        if (html == null) {
            send(out, 404, "text/plain", ("Not found: " + host + target + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            send(out, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Method Not Allowed";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
