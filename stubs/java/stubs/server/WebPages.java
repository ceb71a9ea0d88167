/*
 * Stand-in for the service's web pages that the app opens: the portal (SpeedAlert.serviceUrl, with a
 * second page, an image and a form whose target echoes what it got), the community registration
 * page (registrationUrl, comreg.jsp, which registers the install id it is given) and the extension
 * page (extensionUrl). Not this product's pages: XHTML as the app's in-app browser reads it
 * (lower-case tags from its tag table, quoted attributes, self-closed empty tags, every container
 * closed). StandInServer routes requests here by host and path.
 */
package stubs.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

final class WebPages {
    private final XmlService service;

    WebPages(XmlService service) {
        this.service = service;
    }

    /** Splits a query on '&' (and ';') into decoded name/value pairs, in order. */
    static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("[&;]")) {
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
                + "</body></html>";
    }

    private static String back() {
        return "<p><a href=\"wf://go2saclient\">Back to the app</a></p>";
    }

    /** The portal's pages under its host (path "" or "/", "/page2.html", "/echo"), or null. */
    String portal(String path, Map<String, String> q) {
        if (path.equals("") || path.equals("/")) {
            return page("Speed camera service",
                    "<p>Welcome to the <b>speed camera service</b>. Language " + esc(String.valueOf(q.get("l")))
                            + ", app version " + esc(String.valueOf(q.get("v"))) + ".</p>"
                            + "<p><img src=\"/logo.png\" alt=\"logo\" width=\"16\" height=\"16\"/></p>"
                            + "<p><a href=\"page2.html\">Second page</a></p>"
                            + back()
                            + "<form action=\"echo\" method=\"get\">"
                            + "<p>Name: <input type=\"text\" name=\"name\" value=\"driver\"/></p>"
                            + "<p><input type=\"checkbox\" name=\"news\" value=\"false\"/> Send me news</p>"
                            + "<p>Country: <select name=\"country\"><option value=\"AT\">Austria</option>"
                            + "<option value=\"DE\">Germany</option><option value=\"CH\">Switzerland</option></select></p>"
                            + "<p><input type=\"submit\" name=\"send\" value=\"Send\"/></p>"
                            + "</form>");
        }
        if (path.equals("/page2.html")) {
            return page("Second page",
                    "<p>This is the <i>second</i> page.</p>"
                            + "<ul><li>Fixed cameras</li><li>Mobile checks</li></ul>"
                            + "<table><tr><td>Austria</td><td>AT</td></tr><tr><td>Germany</td><td>DE</td></tr></table>"
                            + "<p><a href=\"/\">Portal</a></p>"
                            + back());
        }
        if (path.equals("/echo")) {
            StringBuilder sb = new StringBuilder("<p>The form sent:</p><ul>");
            for (Map.Entry<String, String> e : q.entrySet()) {
                sb.append("<li>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</li>");
            }
            return page("Form received", sb.append("</ul>").append(back()).toString());
        }
        return null;
    }

    /** comreg.jsp: without reg=1 the form for the iid given, with it the registration itself. */
    String comReg(Map<String, String> q) {
        String iid = q.get("iid");
        if (iid == null || iid.length() == 0 || iid.equals("null")) {
            return page("Community registration", "<p>No install id was given. Register the app first.</p>" + back());
        }
        if ("1".equals(q.get("reg"))) {
            service.register(iid);
            return page("Community registration",
                    "<p>Install <b>" + esc(iid) + "</b> is now registered"
                            + (q.get("nick") != null && q.get("nick").length() > 0 ? " as " + esc(q.get("nick")) : "")
                            + ". Reports are open from the next camera update.</p>" + back());
        }
        return page("Community registration",
                "<p>Register install <b>" + esc(iid) + "</b> to report cameras.</p>"
                        + "<form action=\"comreg.jsp\" method=\"get\">"
                        + "<input type=\"hidden\" name=\"iid\" value=\"" + esc(iid) + "\"/>"
                        + "<input type=\"hidden\" name=\"reg\" value=\"1\"/>"
                        + "<p>Nickname: <input type=\"text\" name=\"nick\" value=\"\"/></p>"
                        + "<p><input type=\"submit\" name=\"ok\" value=\"Register\"/></p>"
                        + "</form>" + back());
    }

    /** extension.php: the page the app opens to extend a trial (ts=ov once it has ended). */
    String extension(Map<String, String> q) {
        String ts = q.get("ts");
        return page("Extend the service",
                "<p>" + ("ov".equals(ts) ? "Your trial has ended." : "You are using the trial.")
                        + " No licence can be bought from this server.</p>"
                        + "<p>Licence: " + esc(String.valueOf(q.get("lc"))) + "</p>"
                        + "<p><img src=\"/logo.png\" alt=\"logo\" width=\"16\" height=\"16\"/></p>" + back());
    }
}
