/*
 * Stand-in for the app's XML service (the server behind SA-Serverurl): registration, camera
 * download, update and camera reports. It is not this product's server: it is written from what
 * the app's ServerMessenger builds and parses. It answers from the small data files in
 * stubs/data/server/ (read as resources /stubs/server/...) and keeps install ids with the time
 * their trial registered, reports and community registrations in memory. StandInServer frames the
 * answers.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class XmlService {
    /** Result codes: 100 and 105 are the app's "go on" codes; 113 asks for a full reload. */
    static final String OK = "100", NO_DATA = "105", RELOAD = "113";
    /** Error codes of GeneralResp; 114 ends the trial, which the app answers with its licence-key screen. */
    static final String MALFORMED = "101", UNKNOWN_REQUEST = "102", UNKNOWN_AREA = "103",
            UNKNOWN_CAMERA = "104", LICENCE_REFUSED = "111", TRIAL_ENDED = "114";
    static final String TRIAL = "TRIAL5DAYS";
    /** The trial's length, the app's own limit: five days. */
    static final long TRIAL_MS = 432000000L;
    /** Degrees added on each side of a station's camera hull (the app wants boxes over 0.9 degrees). */
    private static final double MARGIN = 0.5;

    static final class Type {
        int id, sel, disp;
        String name, abbr;
    }

    static final class Area {
        boolean region, pre;
        int id;
        String name, abbr;
    }

    static final class Camera {
        int id, cid, rid, type, speed, dir;
        String st, dirType, citPart, street, desc;
        double lat, lon;
        long added;
    }

    private final List<Type> types = new ArrayList<Type>();
    private final List<Area> areas = new ArrayList<Area>();
    private final List<Camera> cameras = new ArrayList<Camera>();
    /** Install ids, with the time (ms) when each registered for the trial. */
    private final Map<String, Long> installs = new HashMap<String, Long>();
    private final Set<String> registered = new HashSet<String>();
    /** Notices (text, URL, DMB); the current one is the last. */
    private final List<String[]> notices;
    /** The installs that the current notice was sent to. */
    private final Set<String> noticed = new HashSet<String>();
    private final List<String> reports = new ArrayList<String>();
    private int nextInstall = 100001;
    private int nextCamera = 5001;
    /** Stations (St elements) per GetLocDataResp page. */
    volatile int pageSize;

    XmlService(int pageSize) throws IOException {
        this.pageSize = pageSize;
        for (String[] f : read("types.csv")) {
            Type t = new Type();
            t.id = Integer.parseInt(f[0]);
            t.name = f[1];
            t.sel = Integer.parseInt(f[2]);
            t.disp = Integer.parseInt(f[3]);
            t.abbr = f[4];
            types.add(t);
        }
        for (String[] f : read("areas.csv")) {
            Area a = new Area();
            a.region = f[0].equals("Reg");
            a.id = Integer.parseInt(f[1]);
            a.name = f[2];
            a.abbr = f[3];
            a.pre = f[4].equals("1");
            areas.add(a);
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        for (String[] f : read("cameras.csv")) {
            Camera c = new Camera();
            c.id = Integer.parseInt(f[0]);
            c.st = f[1];
            c.cid = Integer.parseInt(f[2]);
            c.rid = Integer.parseInt(f[3]);
            c.lat = Double.parseDouble(f[4]);
            c.lon = Double.parseDouble(f[5]);
            c.type = Integer.parseInt(f[6]);
            c.speed = Integer.parseInt(f[7]);
            c.dir = Integer.parseInt(f[8]);
            c.dirType = f[9];
            c.citPart = f[10];
            c.street = f[11];
            c.desc = f[12];
            try {
                c.added = day.parse(f[13]).getTime();
            } catch (ParseException e) {
                throw new IOException("cameras.csv: bad date " + f[13]);
            }
            cameras.add(c);
        }
        notices = read("notices.csv");
    }

    /** Reads a ';'-separated resource file, skipping blank lines and lines starting with '#'. */
    private static List<String[]> read(String name) throws IOException {
        InputStream in = XmlService.class.getResourceAsStream("/stubs/server/" + name);
        if (in == null) {
            throw new IOException("resource /stubs/server/" + name + " not found");
        }
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    rows.add(line.split(";", -1));
                }
            }
        } finally {
            r.close();
        }
        return rows;
    }

    synchronized void register(String iid) {
        registered.add(iid);
    }

    synchronized void moveTrialStart(String iid, long ms) {
        installs.put(iid, installs.get(iid) - ms);
    }

    /** Decodes the request (UTF-8, else ISO-8859-1) and returns the XML answer. */
    synchronized String handle(byte[] body) {
        String xml;
        try {
            xml = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            xml = new String(body, StandardCharsets.ISO_8859_1);
        }
        Matcher m = Pattern.compile("^\\s*(?:<\\?xml[^>]*\\?>)?\\s*<([A-Za-z]+)>").matcher(xml);
        if (!m.find()) {
            return general(MALFORMED, "Malformed request: no root element.");
        }
        String root = m.group(1);
        if (!xml.contains("</" + root + ">")) {
            return general(MALFORMED, "Malformed request: " + root + " is not closed.");
        }
        String lic = value(xml, "Lic");
        Long trialStart = installs.get(value(xml, "IId"));
        if (lic != null && lic.trim().equals(TRIAL) && trialStart != null
                && System.currentTimeMillis() - trialStart > TRIAL_MS) {
            return general(TRIAL_ENDED, "The five-day trial of this install has ended.");
        }
        try {
            if (root.equals("GetInitListsReq")) {
                return initLists(xml);
            } else if (root.equals("GetLocDataReq")) {
                return locData(xml);
            } else if (root.equals("UpdLocDataReq")) {
                return updLocData(xml);
            } else if (root.equals("RepWarnReq")) {
                return repWarn(xml);
            }
            return general(UNKNOWN_REQUEST, "Unknown request: " + root + ".");
        } catch (NumberFormatException | ParseException e) {
            return general(MALFORMED, "Malformed request: " + e.getMessage());
        }
    }

    /** The text of the first element of that name ("" for an empty one), or null when it is absent. */
    private static String value(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + "(?:/>|>(.*?)</" + tag + ">)", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return null;
        }
        String v = m.group(1) == null ? "" : m.group(1);
        return v.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String required(String xml, String tag) throws ParseException {
        String v = value(xml, tag);
        if (v == null) {
            throw new ParseException("element " + tag + " is missing.", 0);
        }
        return v;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void el(StringBuilder sb, String tag, Object value) {
        sb.append('<').append(tag).append('>').append(esc(String.valueOf(value))).append("</").append(tag).append('>');
    }

    private static StringBuilder open(String root) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(root).append('>');
    }

    private static String close(StringBuilder sb, String root) {
        return sb.append("</").append(root).append('>').toString();
    }

    static String general(String code, String message) {
        StringBuilder sb = open("GeneralResp");
        el(sb, "ResCode", code);
        el(sb, "Message", message);
        return close(sb, "GeneralResp");
    }

    private String comReg(String xml) {
        String iid = value(xml, "IId");
        return iid != null && registered.contains(iid) ? "1" : "0";
    }

    // GetInitListsReq: the licence check, an install id, the network flag and the three lists.
    private String initLists(String xml) throws ParseException {
        String lic = required(xml, "Lic").trim();
        if (!lic.equals(TRIAL)) {
            return general(LICENCE_REFUSED, "The licence key is not valid. This server accepts no licence key;"
                    + " start the trial instead.");
        }
        String iid = value(xml, "IId");
        if (iid == null || iid.length() == 0 || iid.equals("null")) {
            iid = String.valueOf(nextInstall++);
        }
        installs.putIfAbsent(iid, System.currentTimeMillis());
        String cty = value(xml, "Cty");
        boolean ctyKnown = false;
        for (Area a : areas) {
            ctyKnown |= !a.region && a.abbr.equalsIgnoreCase(cty);
        }
        StringBuilder sb = open("GetInitListsResp");
        el(sb, "ResCode", OK);
        el(sb, "IId", iid);
        el(sb, "CW", "1");
        sb.append("<Locs>");
        for (Type t : types) {
            el(sb, "Id", t.id);
            el(sb, "Name", t.name);
            el(sb, "Sel", t.sel);
            el(sb, "Disp", t.disp);
            el(sb, "Abbr", t.abbr);
        }
        sb.append("</Locs>");
        // Countries go first, so the preselected entry ("-s") sits in the first list sent.
        sb.append("<Cts>");
        for (Area a : areas) {
            if (!a.region) {
                boolean pre = ctyKnown ? a.abbr.equalsIgnoreCase(cty) : a.pre;
                el(sb, "Id", a.id);
                el(sb, "Name", a.name + (pre ? "-s" : ""));
                el(sb, "Abbr", a.abbr);
            }
        }
        sb.append("</Cts><Regs>");
        for (Area a : areas) {
            if (a.region) {
                el(sb, "Id", a.id);
                el(sb, "Name", a.name);
            }
        }
        sb.append("</Regs>");
        return close(sb, "GetInitListsResp");
    }

    /** The cameras of the country (Cty) or region (Reg) the request names, or null for an unknown one. */
    private List<Camera> selection(String xml) throws ParseException {
        String reg = value(xml, "Reg");
        boolean region = reg != null;
        int id = Integer.parseInt(region ? reg : required(xml, "Cty"));
        boolean known = false;
        for (Area a : areas) {
            known |= a.region == region && a.id == id;
        }
        if (!known) {
            return null;
        }
        List<Camera> list = new ArrayList<Camera>();
        for (Camera c : cameras) {
            if ((region ? c.rid : c.cid) == id) {
                list.add(c);
            }
        }
        return list;
    }

    /** The current notice as a DM element, sent once to each install. */
    private void notice(StringBuilder sb, String xml) {
        if (!notices.isEmpty() && noticed.add(String.valueOf(value(xml, "IId")))) {
            String[] n = notices.get(notices.size() - 1);
            sb.append("<DM>");
            el(sb, "DMTxt", n[0]);
            el(sb, "DMUrl", n[1]);
            el(sb, "DMB", n[2]);
            sb.append("</DM>");
        }
    }

    private static void loc(StringBuilder sb, Camera c) {
        sb.append("<Loc>");
        el(sb, "Id", c.id);
        el(sb, "RId", c.rid);
        el(sb, "CId", c.cid);
        el(sb, "CitPart", c.citPart);
        el(sb, "Street", c.street);
        el(sb, "Desc", c.desc);
        el(sb, "MSpeed", c.speed);
        el(sb, "Lat", c.lat);
        el(sb, "Long", c.lon);
        el(sb, "LocTypeId", c.type);
        el(sb, "DrvDir", c.dir);
        el(sb, "DrvDirType", c.dirType);
        sb.append("</Loc>");
    }

    private static String deg(double d) {
        return String.format(Locale.ROOT, "%.4f", d);
    }

    // GetLocDataReq: the selection's cameras in stations, pageSize stations a page. A page that
    // leaves stations over names the next one in NStId/NStIdx (its id and its index in the
    // download); the last page sends -1 for both.
    private String locData(String xml) throws ParseException {
        List<Camera> list = selection(xml);
        if (list == null) {
            return general(UNKNOWN_AREA, "Unknown country or region.");
        }
        Map<String, List<Camera>> stations = new LinkedHashMap<String, List<Camera>>();
        for (Camera c : list) {
            if (!stations.containsKey(c.st)) {
                stations.put(c.st, new ArrayList<Camera>());
            }
            stations.get(c.st).add(c);
        }
        List<String> ids = new ArrayList<String>(stations.keySet());
        int start = 0;
        String stId = value(xml, "StId");
        if (stId != null) {
            start = Integer.parseInt(required(xml, "StIdx"));
            if (start < 0 || start >= ids.size() || !ids.get(start).equals(stId)) {
                start = ids.indexOf(stId);
            }
            if (start < 0) {
                return general(MALFORMED, "Malformed request: unknown station " + stId + ".");
            }
        }
        int end = Math.min(ids.size(), start + Math.max(1, pageSize));
        StringBuilder sb = open("GetLocDataResp");
        el(sb, "ResCode", list.isEmpty() ? NO_DATA : OK);
        el(sb, "ComReg", comReg(xml));
        notice(sb, xml);
        el(sb, "Ttl", list.size());
        el(sb, "NStId", end < ids.size() ? ids.get(end) : "-1");
        el(sb, "NStIdx", end < ids.size() ? end : -1);
        for (String id : ids.subList(start, end)) {
            List<Camera> st = stations.get(id);
            double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
            for (Camera c : st) {
                minLat = Math.min(minLat, c.lat);
                maxLat = Math.max(maxLat, c.lat);
                minLon = Math.min(minLon, c.lon);
                maxLon = Math.max(maxLon, c.lon);
            }
            sb.append("<St>");
            el(sb, "StId", id);
            el(sb, "MinLat", deg(minLat - MARGIN));
            el(sb, "MaxLat", deg(maxLat + MARGIN));
            el(sb, "MinLong", deg(minLon - MARGIN));
            el(sb, "MaxLong", deg(maxLon + MARGIN));
            for (Camera c : st) {
                loc(sb, c);
            }
            sb.append("</St>");
        }
        return close(sb, "GetLocDataResp");
    }

    private static long date(String text) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("ddMMyyyyHHmm", Locale.ROOT);
        f.setLenient(false);
        if (text.length() != 12) {
            throw new ParseException("bad date " + text + ".", 0);
        }
        return f.parse(text).getTime();
    }

    // UpdLocDataReq: the selection's cameras added (or reported) since the later of LCUpd and LUpd,
    // in one page. A client that never made a full download (LCUpd before 2000) is told to reload.
    private String updLocData(String xml) throws ParseException {
        List<Camera> list = selection(xml);
        if (list == null) {
            return general(UNKNOWN_AREA, "Unknown country or region.");
        }
        long lastFull = date(required(xml, "LCUpd"));
        long since = Math.max(lastFull, date(required(xml, "LUpd")));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastFull);
        StringBuilder sb = open("UpdLocDataResp");
        if (cal.get(Calendar.YEAR) < 2000) {
            el(sb, "ResCode", RELOAD);
            return close(sb, "UpdLocDataResp");
        }
        List<Camera> added = new ArrayList<Camera>();
        for (Camera c : list) {
            if (c.added >= since) {
                added.add(c);
            }
        }
        el(sb, "ResCode", added.isEmpty() ? NO_DATA : OK);
        el(sb, "ComReg", comReg(xml));
        notice(sb, xml);
        el(sb, "Ttl", added.size());
        for (Camera c : added) {
            loc(sb, c);
        }
        return close(sb, "UpdLocDataResp");
    }

    private Camera camera(int id) {
        for (Camera c : cameras) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private Type type(int id) {
        for (Type t : types) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    // RepWarnReq: RepType 0 adds a camera at the reported position (warning the reporter's heading),
    // 1 changes a camera's type, limit and text, 2 removes it. Each is recorded and told back.
    private String repWarn(String xml) throws ParseException {
        int repType = Integer.parseInt(required(xml, "RepType"));
        double lat = Double.parseDouble(required(xml, "Lat"));
        double lon = Double.parseDouble(required(xml, "Long"));
        double heading = Double.parseDouble(required(xml, "DrvDir"));
        int typeId = Integer.parseInt(required(xml, "LocTypeId"));
        String speedText = value(xml, "MSpeed");
        int speed = speedText == null || speedText.equals("?") ? -1 : Integer.parseInt(speedText);
        String desc = value(xml, "Desc");
        String locId = value(xml, "LocId");
        Type type = type(typeId);
        if (typeId != -1 && type == null) {
            return general(MALFORMED, "Malformed request: unknown type " + typeId + ".");
        }
        String title;
        String body;
        Camera c;
        if (repType == 0) {
            if (type == null) {
                for (Type t : types) {
                    type = t.abbr.equals("UR") ? t : type;
                }
            }
            // The new camera joins the station of the nearest known camera.
            Camera near = null;
            double best = Double.MAX_VALUE;
            for (Camera k : cameras) {
                double d = (k.lat - lat) * (k.lat - lat) + (k.lon - lon) * (k.lon - lon);
                if (d < best) {
                    best = d;
                    near = k;
                }
            }
            c = new Camera();
            c.id = nextCamera++;
            c.st = near.st;
            c.cid = near.cid;
            c.rid = near.rid;
            c.lat = lat;
            c.lon = lon;
            c.type = type.id;
            c.speed = Math.max(0, speed);
            c.dir = ((int) Math.round(heading) + 180) % 360;
            c.dirType = "0";
            c.citPart = "";
            c.street = "";
            c.desc = desc == null ? "" : desc;
            c.added = System.currentTimeMillis();
            cameras.add(c);
            title = "New camera recorded";
            body = "Camera " + c.id + " (" + type.name + (c.speed > 0 ? ", limit " + c.speed : "")
                    + ") at " + deg(lat) + ", " + deg(lon) + " for drivers heading " + Math.round(heading)
                    + " degrees was recorded." + (c.desc.length() > 0 ? " Text: " + c.desc : "");
        } else if (repType == 1 || repType == 2) {
            c = locId == null ? null : camera(Integer.parseInt(locId));
            if (c == null) {
                return general(UNKNOWN_CAMERA, "Unknown camera " + locId + ".");
            }
            if (repType == 1) {
                c.type = type == null ? c.type : type.id;
                c.speed = speed < 0 ? c.speed : speed;
                c.desc = desc == null ? c.desc : desc;
                c.added = System.currentTimeMillis();
                title = "Change recorded";
                body = "Camera " + c.id + " is now: " + type(c.type).name
                        + (c.speed > 0 ? ", limit " + c.speed : "") + (c.desc.length() > 0 ? ". Text: " + c.desc : ".");
            } else {
                cameras.remove(c);
                title = "Removal recorded";
                body = "Camera " + c.id + " (" + c.street + ") was removed from the list.";
            }
        } else {
            return general(MALFORMED, "Malformed request: RepType " + repType + ".");
        }
        reports.add(value(xml, "IId") + ": " + body);
        StringBuilder sb = open("RepWarnResp");
        el(sb, "ResCode", OK);
        el(sb, "MTtl", title);
        el(sb, "MBdy", body);
        el(sb, "ComReg", comReg(xml));
        return close(sb, "RepWarnResp");
    }
}
