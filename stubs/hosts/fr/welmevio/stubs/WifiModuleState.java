// Stand-in for a Wi-Fi module (the device can't be had): the state one module keeps and that
// WifiModuleStandIn answers from. Field names follow the JSON keys of the module's HTTP interface.
package fr.welmevio.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class WifiModuleState {
    public int type;
    public int out;
    public String msn;
    /** null for a sub-module behind a hub: it is reached through the hub's MID and its radio id. */
    public String mid;
    public String mac;
    public String name;
    public String vsoft = "4.1.0";
    public String hard = "A";
    /** When not 0, every JSON answer of this module is {"error":error}. */
    public int error;

    // web server settings
    public int web;
    public String url = "";
    public String gid = "";
    public String site = "";

    // installation: setup = in its own access point, waiting to be installed
    public boolean setup;
    public int mode = 2;
    public String ssid = "";
    public String security = "";
    public String pwd = "";
    public int canal = 6;
    /** "ssid,mac,rssi,channel,securitybits" */
    public List<String> hotspots = new ArrayList<String>();

    // irrigation: 3 programs by id, one station per output (1-based "s")
    public JSONObject[] programs = new JSONObject[3];
    public JSONObject[] stations;
    /** 1 on, 0 off; raindelay in days when off (255 = off for good). */
    public int state = 1;
    public int raindelay;
    /** 1 = automatic, 0 = manual. */
    public int origin = 1;
    /** Running program and station, 1-based, 0 = none; time = minutes left. */
    public int program;
    public int station;
    public int time;
    public int battery = 5;
    public int rssi = 4;
    /** 1-based stations in fault. */
    public Set<Integer> faults = new TreeSet<Integer>();
    public boolean sensor;
    public boolean houralarm;
    public boolean batteryalarm;

    // relays: 4 lines (1-based "n"); state 0 off, 1 on, 2 auto
    public JSONObject[] lines = new JSONObject[4];
    public int[] lineState = new int[4];
    public int[] lineOrigin = new int[4];
    public int[] lineTime = new int[4];

    // hub: associated sub-modules, the one in radio range offered to detection
    public List<WifiModuleState> subs = new ArrayList<WifiModuleState>();
    public WifiModuleState detected;
    public int detection;
    public int categorie = 1;

    // firmware: otafu asked, then the parts received (name, size in bytes)
    public boolean otafu;
    public Map<String, Integer> uploads = new LinkedHashMap<String, Integer>();

    public WifiModuleState(int type, int out, String msn, String mid, String name) {
        this.type = type;
        this.out = out;
        this.msn = msn;
        this.mid = mid;
        this.name = name;
        this.mac = msn.length() >= 10 ? "58:B9:61:" + msn.substring(4, 6) + ":" + msn.substring(6, 8) + ":" + msn.substring(8, 10) : "58:B9:61:00:00:01";
        try {
            for (int i = 0; i < 3; i++) {
                JSONArray st = new JSONArray();
                for (int j = 0; j < 8; j++) st.put(-1);
                programs[i] = new JSONObject().put("id", i).put("wb", 100).put("cycle", 0).put("days", 0)
                        .put("nbdays", 0).put("synchro", 0).put("st", st);
            }
            stations = new JSONObject[out];
            for (int i = 0; i < out; i++) {
                stations[i] = new JSONObject().put("s", i + 1).put("n", "").put("p", 0).put("t", "00:00");
            }
            for (int i = 0; i < 4; i++) {
                JSONArray slots = new JSONArray();
                for (int j = 0; j < 8; j++) slots.put("1440|1440|0");
                lines[i] = new JSONObject().put("n", i + 1).put("name", "").put("rand", 0).put("slots", slots);
                lineOrigin[i] = 1;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A sub-module as a hub learns it from its serial number: type [0..2] and outputs [2..4], hex. */
    public static WifiModuleState fromSerial(String msn) {
        return new WifiModuleState(Integer.parseInt(msn.substring(0, 2), 16), Integer.parseInt(msn.substring(2, 4), 16), msn, null, "");
    }

    /** The id that follows the verb in the URLs of a sub-module (types 242 and 250). */
    public String radioId() {
        return msn.substring(4, 10);
    }
}
