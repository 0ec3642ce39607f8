// Stand-in for a Wi-Fi module (the device can't be had). Serves the module's HTTP interface on a
// given address and port (the app's URLs carry no port, so 80), answering every request from the
// WifiModuleState of the module it names, and advertises the modules over mDNS the way the app's
// discovery reads them.
package fr.welmevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class WifiModuleStandIn implements HttpHandler {
    public static final String SERVICE_TYPE = "_solemwf._tcp.local.";
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    public final String address;
    public final int port;
    /** Modules reached at this address, by MID; sub-modules hang from their hub's subs. */
    public final Map<String, WifiModuleState> modules = new LinkedHashMap<String, WifiModuleState>();
    /** Basic credentials the firmware upload asks for; null for none. */
    public String user;
    public String password;

    private HttpServer mServer;
    private JmDNS mJmDNS;

    public WifiModuleStandIn(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public synchronized WifiModuleState add(WifiModuleState module) {
        modules.put(module.mid, module);
        return module;
    }

    public WifiModuleStandIn start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        mServer.createContext("/", this);
        mServer.start();
        return this;
    }

    /** Registers every module of this address as a _solemwf._tcp service, with the TXT keys the discovery reads. */
    public void advertise() throws IOException {
        mJmDNS = JmDNS.create(InetAddress.getByName(address));
        for (WifiModuleState m : modules.values()) {
            Map<String, String> txt = new HashMap<String, String>();
            txt.put("MSN", m.msn);
            txt.put("MID", m.mid);
            txt.put("MAC", m.mac);
            txt.put("IS", String.format("(Kind:%X Out:%d)", m.type, m.out));
            txt.put("LEVEL", "(Hard:" + m.hard + " Soft:" + m.vsoft + ")");
            txt.put("DO", (m.type == 67 ? "Lighting" : "Irrigation") + (m.setup ? " Setup" : "") + (m.otafu ? " Otafu" : ""));
            mJmDNS.registerService(ServiceInfo.create(SERVICE_TYPE, m.name, port, 0, 0, txt));
        }
    }

    public void stop() throws IOException {
        if (mServer != null) mServer.stop(0);
        if (mJmDNS != null) mJmDNS.close();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        String[] p = path.split("/");
        boolean post = "POST".equals(ex.getRequestMethod());
        int code = 200;
        String type = "application/json";
        String reply = "";
        synchronized (this) {
            try {
                WifiModuleState m = null;
                if (p.length >= 5 && p[1].equals("v1") && p[2].equals("module")) {
                    m = modules.get(p[3]);
                    if (m != null && p.length > 5) m = sub(m, p[5]);
                } else if (path.equals("/gainspan/system/fwuploc")) {
                    m = installing();
                }
                if (m == null) {
                    code = 404;
                } else if (post && (p.length < 5 || p[4].equals("otafu"))) {
                    type = "text/html";
                    if (authorized(ex)) reply = upload(m, ex.getRequestHeaders().getFirst("Content-Type"), body);
                    else {
                        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"module\"");
                        code = 401;
                    }
                } else {
                    JSONObject answer = m.error != 0 ? new JSONObject().put("error", m.error)
                            : answer(m, p[4], post ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null);
                    if (answer != null) reply = answer.toString();
                    else code = 404;
                }
            } catch (JSONException | RuntimeException e) {
                code = 400;
                reply = String.valueOf(e);
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
        }
        ex.close();
    }

    private JSONObject answer(WifiModuleState m, String verb, JSONObject in) throws JSONException {
        switch (verb) {
            case "information":
                if (in != null) {
                    m.name = in.getString("name");
                    if (in.has("web")) {
                        m.web = in.getInt("web");
                        m.url = in.getString("url");
                        m.gid = in.getString("gid");
                        m.site = in.getString("site");
                    }
                }
                return information(m);
            case "installation":
                if (in != null) {
                    m.mode = in.getInt("mode");
                    m.name = in.getString("name");
                    m.ssid = in.getString("ssid");
                    m.pwd = in.optString("pwd");
                    if (in.has("canal")) m.canal = in.getInt("canal");
                    if (in.has("security")) m.security = in.getString("security");
                    m.setup = false;
                    return new JSONObject();
                }
                JSONArray hotspots = new JSONArray();
                for (String h : m.hotspots) hotspots.put(new JSONObject().put("ht", h));
                return information(m).put("security", m.security).put("canal", m.canal).put("hotspots", hotspots);
            case "abortinst":
                m.setup = false;
                return new JSONObject();
            case "otafu":
                m.otafu = true;
                return new JSONObject();
            case "irricfg":
                if (in != null) irricfg(m, in.getJSONArray("programs"), in.getJSONArray("stations"));
                return new JSONObject().put("programs", array(m.programs)).put("stations", array(m.stations));
            case "irristate":
                if (in != null) {
                    m.state = in.getInt("state");
                    m.raindelay = in.optInt("raindelay");
                }
                return irristate(m);
            case "irricontrol":
                irricontrol(m, in);
                return irristate(m);
            case "relaycfg":
                if (in != null) {
                    JSONArray lines = in.getJSONArray("lines");
                    for (int i = 0; i < lines.length(); i++) {
                        JSONObject l = lines.getJSONObject(i);
                        int n = l.getInt("n") - 1;
                        if (l.optString("name").isEmpty()) l.put("name", m.lines[n].optString("name"));
                        m.lines[n] = l;
                    }
                }
                return new JSONObject().put("lines", array(m.lines));
            case "relaycontrol":
                JSONArray orders = in.getJSONArray("lines");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject o = orders.getJSONObject(i);
                    int n = o.getInt("line") - 1;
                    m.lineState[n] = o.getInt("action");
                    m.lineOrigin[n] = m.lineState[n] == 2 ? 1 : 0;
                    m.lineTime[n] = m.lineState[n] == 1 ? o.getInt("time") : 0;
                }
                return relaystate(m);
            case "relaystate":
                return relaystate(m);
            case "inventory":
                return in == null ? inventory(m) : associate(m, in);
            case "detection":
                if (in != null) {
                    m.detection = in.getInt("detection");
                    m.categorie = in.getInt("categorie");
                    return new JSONObject().put("detection", m.detection).put("categorie", m.categorie);
                }
                JSONObject found = new JSONObject();
                if (m.detection == 1 && m.detected != null) {
                    found.put("type", String.format("%02X", m.detected.type)).put("name", m.detected.name).put("msn", m.detected.msn);
                }
                return found;
            default:
                return null;
        }
    }

    private static JSONObject information(WifiModuleState m) throws JSONException {
        JSONObject o = new JSONObject().put("msn", m.msn).put("mtype", String.format("%02X", m.type)).put("out", m.out)
                .put("macaddr", m.mac).put("vsoft", m.vsoft).put("hard", m.hard);
        if (m.mid != null) o.put("mid", m.mid);
        return o.put("name", m.name).put("ssid", m.ssid).put("cdate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()))
                .put("web", m.web).put("url", m.url).put("gid", m.gid).put("site", m.site).put("mode", m.mode);
    }

    private static void irricfg(WifiModuleState m, JSONArray programs, JSONArray stations) throws JSONException {
        for (int i = 0; i < programs.length(); i++) {
            JSONObject pgm = programs.getJSONObject(i);
            m.programs[pgm.getInt("id")] = pgm;
        }
        for (int i = 0; i < stations.length(); i++) {
            JSONObject st = stations.getJSONObject(i);
            int s = st.getInt("s") - 1;
            if (st.optString("n").isEmpty()) st.put("n", m.stations[s].optString("n"));
            m.stations[s] = st;
        }
    }

    private static void irricontrol(WifiModuleState m, JSONObject in) throws JSONException {
        int action = in.getInt("action");
        if (action == 4) {
            m.faults.remove(in.getInt("station"));
            return;
        }
        m.origin = action == 0 ? 1 : 0;
        m.program = 0;
        m.station = action == 1 ? 1 : action == 2 ? in.getInt("station") : 0;
        m.time = action == 1 || action == 2 ? minutes(in.getString("time")) : 0;
        if (action == 3) {
            int pgm = in.getInt("program");
            m.program = pgm + 1;
            for (JSONObject st : m.stations) {
                if (st.getInt("p") == pgm) {
                    m.station = st.getInt("s");
                    m.time = minutes(st.getString("t"));
                    break;
                }
            }
        }
    }

    private static JSONObject irristate(WifiModuleState m) throws JSONException {
        JSONObject o = new JSONObject().put("state", m.state).put("origin", m.origin);
        if (m.raindelay != 0) o.put("raindelay", m.raindelay);
        o.put("program", m.program).put("station", m.station).put("time", String.format("%02d:%02d", m.time / 60, m.time % 60))
                .put("battery", m.battery).put("rssi", m.rssi);
        if (!m.faults.isEmpty()) o.put("default", new JSONArray(m.faults));
        // the module sends these flags only when they are raised
        if (m.sensor) o.put("sensor", 1);
        if (m.houralarm) o.put("houralarm", 1);
        if (m.batteryalarm) o.put("batteryalarm", 1);
        return o;
    }

    private static JSONObject relaystate(WifiModuleState m) throws JSONException {
        JSONArray lines = new JSONArray();
        for (int i = 0; i < 4; i++) {
            lines.put(new JSONObject().put("n", i + 1).put("state", m.lineState[i]).put("origin", m.lineOrigin[i]).put("time", m.lineTime[i]));
        }
        JSONObject o = new JSONObject().put("lines", lines);
        if (m.houralarm) o.put("houralarm", 1);
        return o;
    }

    private static JSONObject inventory(WifiModuleState hub) throws JSONException {
        JSONArray subs = new JSONArray();
        for (WifiModuleState s : hub.subs) {
            subs.put(new JSONObject().put("mtype", String.format("%02X", s.type)).put("out", s.out).put("msn", s.msn).put("name", s.name));
        }
        return new JSONObject().put("wfxpx", subs);
    }

    /** Association takes the first serial (the detected module, or one built from the serial); dissociation drops each listed one. */
    private static JSONObject associate(WifiModuleState hub, JSONObject in) throws JSONException {
        JSONArray tbl = in.getJSONArray("tblmsn");
        if (in.getInt("association") == 1) {
            String msn = tbl.getString(0);
            if (sub(hub, msn.substring(4, 10)) == null) {
                boolean wasDetected = hub.detected != null && hub.detected.msn.equals(msn);
                hub.subs.add(wasDetected ? hub.detected : WifiModuleState.fromSerial(msn));
                if (wasDetected) hub.detected = null;
            }
            return new JSONObject().put("msn", msn);
        }
        JSONArray gone = new JSONArray();
        for (int i = 0; i < tbl.length(); i++) {
            WifiModuleState s = sub(hub, tbl.getString(i).substring(4, 10));
            if (s != null && hub.subs.remove(s)) gone.put(new JSONObject().put("msn", s.msn));
        }
        return new JSONObject().put("wfxpx", gone);
    }

    private static WifiModuleState sub(WifiModuleState hub, String radioId) {
        for (WifiModuleState s : hub.subs) {
            if (s.radioId().equals(radioId)) return s;
        }
        return null;
    }

    private WifiModuleState installing() {
        for (WifiModuleState m : modules.values()) {
            if (m.setup) return m;
        }
        return modules.isEmpty() ? null : modules.values().iterator().next();
    }

    private boolean authorized(HttpExchange ex) {
        if (user == null) return true;
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    /** Keeps the name and size of each part of a multipart/form-data body; answers the page the app cuts to its fwupmsg div. */
    private static String upload(WifiModuleState m, String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new IllegalArgumentException("not multipart: " + contentType);
        String delimiter = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        m.uploads.clear();
        StringBuilder msg = new StringBuilder("Firmware received:");
        for (int at = s.indexOf(delimiter); at >= 0; ) {
            int next = s.indexOf("\r\n" + delimiter, at + delimiter.length());
            int data = s.indexOf("\r\n\r\n", at);
            if (next < 0 || data < 0 || data > next) break;
            Matcher name = PART_NAME.matcher(s.substring(at, data));
            if (name.find()) {
                m.uploads.put(name.group(1), next - data - 4);
                msg.append(' ').append(name.group(1)).append(" (").append(next - data - 4).append(" bytes)");
            }
            at = next + 2;
        }
        return "<html><body><div id=\"fwupmsg\">" + msg + "</div></body></html>";
    }

    private static JSONArray array(JSONObject[] items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(o);
        return a;
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }
}
