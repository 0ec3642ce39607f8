// Stand-in for a Wi-Fi module speaking XML over TCP port 8255 (the older modules; the device can't
// be had). Listens on a given address, reads each request up to its closing </wfbe>, and answers
// from the WifiModuleState of the module (or of a sub-module behind a hub, by serial number) in
// the form the xmllink parsers read: one line, no whitespace between elements, ending in </wfbe>.
package fr.welmevio.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class TcpModuleStandIn implements Runnable {
    public static final int PORT = 8255;
    private static final List<String> CYCLES = Arrays.asList("perso", "pairs", "impairs", "impairs 31", "periodique");
    private static final List<String> DAYS = Arrays.asList("Lu", "Ma", "Me", "Je", "Ve", "Sa", "Di");
    private static final String[] SECURITY = {"WEP", "WPA", "TKIP", "WPA2", "CCMP", "NONE", "ALL"};

    public final String address;
    public final WifiModuleState module;
    /** The commands answered, in order. */
    public final List<String> served = new java.util.concurrent.CopyOnWriteArrayList<String>();

    private ServerSocket mServer;

    public TcpModuleStandIn(String address, WifiModuleState module) {
        this.address = address;
        this.module = module;
    }

    public TcpModuleStandIn start() throws IOException {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
        daemon(this);
        return this;
    }

    public void stop() throws IOException {
        mServer.close();
    }

    @Override
    public void run() {
        while (!mServer.isClosed()) {
            try {
                final Socket s = mServer.accept();
                daemon(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "tcp-module-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Answers each request of the connection; a connection with no request (a reachability test) just ends. */
    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder req = new StringBuilder();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                req.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                if (req.toString().trim().endsWith("</wfbe>")) {
                    out.write(answer(req.toString()).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    req.setLength(0);
                }
            }
        } catch (IOException e) {
            // the app closed the socket
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public synchronized String answer(String request) {
        StringBuilder b = new StringBuilder();
        WifiModuleState m = module;
        try {
            Element wfbe = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(request))).getDocumentElement();
            m = find(wfbe.getAttribute("numeroserie"));
            String cmd = wfbe.getAttribute("commande");
            served.add(cmd);
            if (m.error != 0) {
                b.append("<erreurs><erreur libelle=\"").append(m.error).append("\"/></erreurs>");
            } else if (cmd.equals("identification")) {
                info(b, m);
                if (m.setup) hotspots(b, m);
            } else if (cmd.equals("lecture")) {
                info(b, m);
                if (m.type == 67) lines(b, m);
                else if (!hub(m)) irrigation(b, m);
            } else if (cmd.equals("statut")) {
                info(b, m);
                if (!hub(m)) status(b, m);
            } else if (cmd.equals("configuration") || cmd.equals("eclairage")) {
                configure(m, wfbe);
                info(b, m);
            } else if (cmd.equals("manuel")) {
                manual(m, child(wfbe, "action"));
                info(b, m);
                status(b, m);
            } else if (cmd.equals("inventaire")) {
                b.append("<modules>");
                for (WifiModuleState sub : m.subs) b.append("<module").append(product(sub)).append("/>");
                b.append("</modules>");
            } else if (cmd.equals("detection") || cmd.equals("annuldetection")) {
                m.detection = cmd.equals("detection") ? 1 : 0;
                b.append("<acquit commande=\"").append(cmd).append("\"/>");
            } else if (cmd.equals("etatdetection")) {
                if (m.detection == 1 && m.detected != null) {
                    b.append("<produits><produit").append(product(m.detected)).append("/></produits>");
                } else {
                    b.append("<acquit commande=\"").append(cmd).append("\"/>");
                }
            } else if (cmd.equals("association") || cmd.equals("dissociation")) {
                String tag = cmd.equals("association") ? "associe" : "dissocie";
                b.append('<').append(tag).append("s>");
                NodeList p = wfbe.getElementsByTagName("produit");
                for (int i = 0; i < p.getLength(); i++) {
                    WifiModuleState sub = associate(m, ((Element) p.item(i)).getAttribute("numeroserie"), tag.equals("associe"));
                    if (sub != null) b.append('<').append(tag).append(product(sub)).append("/>");
                }
                b.append("</").append(tag).append("s>");
            } else if (cmd.equals("installation")) {
                Element ap = child(wfbe, "ap");
                Element inst = ap != null ? ap : child(wfbe, "client");
                Element ssid = child(inst, "ssid");
                m.mode = ap != null ? 0 : 2;
                m.name = child(inst, "nom").getTextContent();
                m.ssid = ssid.getAttribute("id");
                m.pwd = ssid.getAttribute("motdepasse");
                if (ap != null) {
                    m.canal = Integer.parseInt(ssid.getAttribute("canal"));
                    m.security = ssid.getAttribute("securite");
                }
                m.setup = false;
                info(b, m);
            } else if (cmd.equals("annulinstall")) {
                m.setup = false;
                info(b, m);
            } else {
                b.append("<erreurs><erreur libelle=\"commande\"/></erreurs>");
            }
        } catch (Exception e) {
            b.setLength(0);
            b.append("<erreurs><erreur libelle=\"").append(esc(String.valueOf(e))).append("\"/></erreurs>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe numeroserie=\"" + esc(m.msn) + "\">" + b + "</wfbe>";
    }

    /** The module itself, or the sub-module of that serial number behind it. */
    private WifiModuleState find(String msn) {
        for (WifiModuleState sub : module.subs) {
            if (sub.msn.equalsIgnoreCase(msn)) return sub;
        }
        return module;
    }

    private static boolean hub(WifiModuleState m) {
        return m.type == 1 || m.type == 9;
    }

    /** Association adds the detected module, or one built from the serial; dissociation drops it. Returns the module, or null. */
    private static WifiModuleState associate(WifiModuleState hub, String msn, boolean add) {
        for (WifiModuleState sub : hub.subs) {
            if (sub.msn.equalsIgnoreCase(msn)) {
                if (!add) hub.subs.remove(sub);
                return sub;
            }
        }
        if (!add) return null;
        WifiModuleState sub = hub.detected != null && hub.detected.msn.equals(msn) ? hub.detected : WifiModuleState.fromSerial(msn);
        if (sub == hub.detected) {
            hub.detected = null;
            hub.detection = 0;
        }
        hub.subs.add(sub);
        return sub;
    }

    private static String label(WifiModuleState m) {
        switch (m.type) {
            case 1: return "WF-MB-EU";
            case 9: return "WF-MB-US";
            case 67: return "WF-OL";
            case 242: return "WF-IP-EU";
            case 250: return "WF-IP-US";
            default: return "WF-IS";
        }
    }

    private static String product(WifiModuleState m) {
        return " numeroserie=\"" + esc(m.msn) + "\" type=\"" + label(m) + "\" nom=\"" + esc(m.name) + "\"";
    }

    private static void info(StringBuilder b, WifiModuleState m) {
        b.append("<informations nom=\"").append(esc(m.name)).append("\" adressemac=\"").append(m.mac.replace(":", ""))
                .append("\" software=\"").append(esc(m.vsoft)).append("\" hardware=\"").append(esc(m.hard))
                .append("\" type=\"").append(label(m)).append(hub(m) ? "" : "-" + m.out)
                .append("\" ssid=\"").append(esc(m.ssid)).append("\"/>");
    }

    /** "ssid,mac,rssi,channel,securitybits" as the module lists them. */
    private static void hotspots(StringBuilder b, WifiModuleState m) {
        b.append("<hotspots>");
        for (String h : m.hotspots) {
            String[] f = h.split(",");
            StringBuilder sec = new StringBuilder();
            for (int i = 0; i < SECURITY.length; i++) {
                if ((Integer.parseInt(f[4]) & (0x80 >> i)) != 0) sec.append(sec.length() > 0 ? " " : "").append(SECURITY[i]);
            }
            b.append("<hotspot ssid=\"").append(esc(f[0])).append("\" adressemac=\"").append(f[1].replace(":", ""))
                    .append("\" rssi=\"").append(f[2]).append("\" canal=\"").append(f[3]).append("\" securite=\"").append(sec).append("\"/>");
        }
        b.append("</hotspots>");
    }

    private static void status(StringBuilder b, WifiModuleState m) {
        String alarm = (m.batteryalarm ? "pile" : "") + (m.houralarm ? "heure" : "");
        b.append("<statut").append(alarm.isEmpty() ? "" : " alarme=\"" + alarm + "\"").append('>');
        if (m.type == 67) {
            for (int i = 0; i < 4; i++) {
                b.append("<statutligne num=\"").append(i + 1).append("\" etat=\"").append(new String[]{"arret", "marche", "auto"}[m.lineState[i]])
                        .append("\" origine=\"").append(m.lineOrigin[i] == 0 ? "manuel" : "auto")
                        .append("\" dureerestante=\"").append(hhmm(m.lineTime[i])).append("\"/>");
            }
        } else {
            text(b, "etat", m.state == 1 ? "ON" : "OFF");
            text(b, "origine", m.origin == 0 ? "manuel" : "auto");
            if (m.state == 0 && m.raindelay != 0) text(b, "delai", String.valueOf(m.raindelay));
            text(b, "encourspgm", String.valueOf(m.program));
            text(b, "encoursvoie", String.valueOf(m.station));
            text(b, "dureerestante", hhmm(m.time));
            text(b, "sonde", m.sensor ? "ouverte" : "fermee");
            StringBuilder faults = new StringBuilder();
            for (int f : m.faults) faults.append(faults.length() > 0 ? "," : "").append(f);
            if (faults.length() > 0) text(b, "defautsvoies", faults.toString());
            text(b, "batterie", String.valueOf(m.battery));
            text(b, "rssi", String.valueOf(m.rssi));
        }
        b.append("</statut>");
    }

    /** Programs and stations kept as the HTTP stand-in keeps them ("days": bit 7 is Monday). */
    private static void irrigation(StringBuilder b, WifiModuleState m) throws JSONException {
        b.append("<irrigation><voies>");
        for (JSONObject st : m.stations) {
            b.append("<voie num=\"").append(st.getInt("s")).append("\" nom=\"").append(esc(st.getString("n")))
                    .append("\" programme=\"").append((char) ('A' + st.getInt("p"))).append("\" duree=\"").append(st.getString("t")).append("\"/>");
        }
        b.append("</voies><programmes>");
        for (JSONObject p : m.programs) {
            int cycle = p.getInt("cycle");
            b.append("<programme type=\"").append((char) ('A' + p.getInt("id"))).append("\" waterbudget=\"").append(p.getInt("wb"))
                    .append("\"><cycle type=\"").append(CYCLES.get(cycle)).append("\">");
            if (cycle == 0) {
                b.append("<jours>");
                for (int j = 0; j < 7; j++) {
                    if ((p.getInt("days") & (0x80 >> j)) != 0) b.append("<jour val=\"").append(DAYS.get(j)).append("\"/>");
                }
                b.append("</jours>");
            }
            if (cycle == 4) b.append("<periode duree=\"").append(p.getInt("nbdays")).append("\" synchro=\"").append(p.getInt("synchro")).append("\"/>");
            b.append("</cycle><departs>");
            JSONArray st = p.getJSONArray("st");
            for (int j = 0; j < st.length(); j++) {
                if (st.getInt(j) >= 0) b.append("<depart heure=\"").append(hhmm(st.getInt(j))).append("\"/>");
            }
            b.append("</departs></programme>");
        }
        b.append("</programmes></irrigation>");
    }

    /** Lines kept as the HTTP stand-in keeps them (slots "from|upto|days" in minutes, 1440 unused). */
    private static void lines(StringBuilder b, WifiModuleState m) throws JSONException {
        b.append("<lignes>");
        for (JSONObject l : m.lines) {
            b.append("<ligne num=\"").append(l.getInt("n")).append("\" nom=\"").append(esc(l.getString("name")))
                    .append("\" mode=\"").append(l.getInt("rand") == 1 ? "aleatoire" : "fixe").append("\"><departs>");
            JSONArray slots = l.getJSONArray("slots");
            for (int j = 0; j < slots.length(); j++) {
                String[] f = slots.getString(j).split("\\|");
                b.append("<depart debut=\"").append(hhmm(Integer.parseInt(f[0]))).append("\" fin=\"").append(hhmm(Integer.parseInt(f[1])))
                        .append("\" jours=\"").append(f[2]).append("\"/>");
            }
            b.append("</departs></ligne>");
        }
        b.append("</lignes>");
    }

    /** configuration (name, stations, programs) and eclairage (name, lines and their orders). */
    private static void configure(WifiModuleState m, Element wfbe) throws JSONException {
        Element name = child(wfbe, "nomproduit");
        if (name != null) m.name = name.getTextContent();
        NodeList voies = wfbe.getElementsByTagName("voie");
        for (int i = 0; i < voies.getLength(); i++) {
            Element v = (Element) voies.item(i);
            int s = Integer.parseInt(v.getAttribute("num"));
            if (s <= m.out) {
                m.stations[s - 1] = new JSONObject().put("s", s).put("n", v.getAttribute("nom"))
                        .put("p", v.getAttribute("programme").charAt(0) - 'A').put("t", v.getAttribute("duree"));
            }
        }
        NodeList pgms = wfbe.getElementsByTagName("programme");
        for (int i = 0; i < pgms.getLength(); i++) {
            Element p = (Element) pgms.item(i);
            int id = p.getAttribute("type").charAt(0) - 'A';
            int days = 0;
            NodeList jours = p.getElementsByTagName("jour");
            for (int j = 0; j < jours.getLength(); j++) days |= 0x80 >> DAYS.indexOf(((Element) jours.item(j)).getAttribute("val"));
            Element period = child(child(p, "cycle"), "periode");
            JSONArray st = new JSONArray();
            NodeList departs = p.getElementsByTagName("depart");
            for (int j = 0; j < 8; j++) st.put(j < departs.getLength() ? minutes(((Element) departs.item(j)).getAttribute("heure")) : -1);
            m.programs[id] = new JSONObject().put("id", id).put("wb", Integer.parseInt(p.getAttribute("waterbudget")))
                    .put("cycle", CYCLES.indexOf(child(p, "cycle").getAttribute("type"))).put("days", days)
                    .put("nbdays", period == null ? 0 : Integer.parseInt(period.getAttribute("duree")))
                    .put("synchro", period == null ? 0 : Integer.parseInt(period.getAttribute("synchro"))).put("st", st);
        }
        NodeList lignes = wfbe.getElementsByTagName("ligne");
        for (int i = 0; i < lignes.getLength(); i++) {
            Element l = (Element) lignes.item(i);
            int n = Integer.parseInt(l.getAttribute("num")) - 1;
            JSONArray slots = new JSONArray();
            NodeList departs = l.getElementsByTagName("depart");
            for (int j = 0; j < departs.getLength(); j++) {
                Element d = (Element) departs.item(j);
                slots.put(minutes(d.getAttribute("debut")) + "|" + minutes(d.getAttribute("fin")) + "|" + d.getAttribute("jours"));
            }
            m.lines[n] = new JSONObject().put("n", n + 1).put("name", l.getAttribute("nom"))
                    .put("rand", l.getAttribute("mode").equals("fixe") ? 0 : 1).put("slots", slots);
            Element action = child(l, "action");
            String type = action.getAttribute("type");
            m.lineState[n] = type.equals("LANCERLIGNE") ? 1 : type.equals("ARRETLIGNE") ? 0 : 2;
            m.lineOrigin[n] = m.lineState[n] == 2 ? 1 : 0;
            m.lineTime[n] = m.lineState[n] == 1 ? minutes(child(action, "duree").getTextContent()) : 0;
        }
    }

    private static void manual(WifiModuleState m, Element action) throws JSONException {
        String type = action.getAttribute("type");
        Element delay = child(action, "delai");
        Element duration = child(action, "duree");
        Element valve = child(action, "voie");
        Element pgm = child(action, "programme");
        if (type.equals("ON") || type.equals("OFF")) {
            m.state = type.equals("ON") ? 1 : 0;
            m.raindelay = delay == null ? 0 : Integer.parseInt(delay.getTextContent());
        } else if (type.equals("VALIDERVOIE")) {
            m.faults.remove(Integer.parseInt(valve.getTextContent()));
        } else {
            m.origin = type.equals("ARRET") ? 1 : 0;
            m.program = 0;
            m.station = type.equals("TESTVOIES") ? 1 : valve != null ? Integer.parseInt(valve.getTextContent()) : 0;
            m.time = duration != null ? minutes(duration.getTextContent()) : 0;
            if (pgm != null) {
                int p = pgm.getTextContent().charAt(0) - 'A';
                m.program = p + 1;
                for (JSONObject st : m.stations) {
                    if (st.getInt("p") == p) {
                        m.station = st.getInt("s");
                        m.time = minutes(st.getString("t"));
                        break;
                    }
                }
            }
        }
    }

    private static Element child(Element parent, String tag) {
        if (parent == null) return null;
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) return (Element) n;
        }
        return null;
    }

    private static void text(StringBuilder b, String tag, String value) {
        b.append('<').append(tag).append('>').append(esc(value)).append("</").append(tag).append('>');
    }

    private static String hhmm(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
