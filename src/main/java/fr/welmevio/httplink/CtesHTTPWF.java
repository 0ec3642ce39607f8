/*
 * Central holder of the constants for the HTTP link to the devices: firmware file names,
 * identifiers and extensions, request codes, the mDNS service types and TXT record keys used for
 * LAN discovery, the JSON field names, HTML markers, socket timeouts and REST verbs. Nothing here
 * is computed. Other classes, such as NetworkDiscovery for the service types, read these fields
 * directly, so changing a value changes the wire format or file lookup for every class that uses
 * it.
 */
package fr.welmevio.httplink;

public class CtesHTTPWF {
	public static final String TAG = "FirmwareUpdateActivity";
	public final static String EXTRA_NAME_EXIT = "com.gs.adk.provisioning.Exit";
	public final static String UPDATE_TYPE = "UpdateType";
	/**
	 * Request codes 1, 2 and 3, with REQUEST_CODE_WLAN_BINARY and REQUEST_CODE_WEB_BINARY below,
	 * must stay distinct so that each code maps to one binary kind.
	 */
	public final static int REQUEST_CODE_APP_BINARIES = 1;
	/**
	 * Unlike the constants around it, this identifier and the other three are not final, so any
	 * code may reassign them and every class then sees the new value; their initial values are "1"
	 * to "4".
	 */
	public static String APP1FILE_IDENTIFIER = "1";
	public static String APP2FILE_IDENTIFIER = "2";
	public static final String SD_CARD_PATH = "/sdcard";
	/**
	 * The app, WLAN and web extensions are all ".bin", so the extension alone cannot tell these
	 * images apart; the FILE_ names below do.
	 */
	public static final String APP_BINARIES_EXTENSION = ".bin";
	public final static int REQUEST_CODE_WLAN_BINARY = 2;
	public static String WLANFILE_IDENTIFIER = "3";
	public static final String WLAN_BINARY_EXTENSION = ".bin";
	public final static int REQUEST_CODE_WEB_BINARY = 3;
	public static String WEBPACKAGE_IDENTIFIER = "4";
	public static final String WEB_IMAGE_EXTENSION = ".bin";
	public static final String FILE_APP1            = "app1";
	public static final String FILE_APP2            = "app2";
	public static final String FILE_WLAN            = "wlan";
	/**
	 * Both upper and lower case forms are kept so that a file name can be matched in either case.
	 */
	public static final String FILE_WLAN_WFW       = "WFW";
	public static final String FILE_WLAN_WFW_LOWER = "wfw";
	public static final String FILE_WEBIMAGE= "webImage";

	// ports de discussion
	public static final int TYPE_WF_DFLT_PORT = 80;

	/**
	 * NetworkDiscovery.getServiceName picks the Jardibric type when the package name matches, and
	 * this one otherwise; both are written as full mDNS service types ending in the local domain
	 * with a trailing dot.
	 */
	public static final String SERVICE_NAME_SOLEMWF = "_solemwf._tcp.local.";
	public static final String SERVICE_NAME_JARDIBRICWF = "_jardibricwf._tcp.local.";

	/**
	 * Keys of the TXT records carried by the devices' mDNS entries.
	 */
	public static final String TXT_RECORD_NAME_MAC = "MAC";
	public static final String TXT_RECORD_NAME_MID = "MID";
	public static final String TXT_RECORD_NAME_MSN = "MSN";
	public static final String TXT_RECORD_NAME_DO  = "DO";
	public static final String TXT_RECORD_NAME_IS  = "IS";
	public static final String TXT_RECORD_NAME_LEVEL= "LEVEL";

	// Documentation JSON
	public static final String JSON_ACTION        = "action";
	public static final String JSON_CANAL         = "canal";
	public static final String JSON_CDATE         = "cdate";
	public static final String JSON_DEFAULT       = "default";
	public static final String JSON_ERREUR        = "error";
	public static final String JSON_HARD          = "hard";
	public static final String JSON_HOTSPOTS      = "hotspots";
	public static final String JSON_MACADDR       = "macaddr";
	public static final String JSON_MID           = "mid";
	public static final String JSON_MODE           = "mode";
	public static final String JSON_MSN            = "msn";
	public static final String JSON_MTYPE         = "mtype";
	public static final String JSON_NAME          = "name";
	public static final String JSON_ORIGIN        = "origin";
	public static final String JSON_PWD           = "pwd";
	public static final String JSON_RSSI          = "rssi";
	public static final String JSON_SECURITY      = "security";
	public static final String JSON_SENSOR        = "sensor";
	public static final String JSON_SSID          = "ssid";
	public static final String JSON_STATE         = "state";
	public static final String JSON_TIME          = "time";
	public static final String JSON_BATTERY       = "battery";
	public static final String JSON_ALARME_HEURE  = "houralarm";
	public static final String JSON_ALARME_PILE   = "batteryalarm";
	public static final String JSON_VSOFT         = "vsoft";
	public static final String JSON_WFMB_DETECTION = "detection";
	public static final String JSON_WFMB_WFXPX      = "wfxpx";
	public static final String JSON_WFMB_TBLMSN    = "tblmsn";
	public static final String JSON_WFMB_TYPE      = "type";
	public static final String JSON_WFMB_CATEGORIE = "categorie";
	public static final String JSON_WFMB_ASSOCIATION = "association";

	/**
	 * Short key "ht", distinct from the full "hotspots" key above.
	 */
	public static final String JSON_UN_HOTSPOT   = "ht";

	public static final String JSON_STATION       = "station";                    // Document
	/**
	 * A station object uses the one-letter keys "s", "n", "p" and "t".
	 */
	public static final String JSON_STATION_N     = "s";                          // Num station
	public static final String JSON_STATION_NOM   = "n";                          // Nom station
	public static final String JSON_STATION_PROGRAM = "p";                              // Numero programme
	public static final String JSON_STATION_TIME  = "t";                          // Duree locale

	public static final String JSON_PROGRAM       = "program";                    // Document
	public static final String JSON_LIGNE_SLOTS        = "slots";               // Tableau des stations
	/**
	 * Several keys share a value: JSON_LIGNE_ETAT equals JSON_STATE, and JSON_LIGNE_ORIGINE equals
	 * JSON_ORIGIN. JSON_LIGNE_DUREE, JSON_LIGNE_RESTANTE and JSON_TIME are all "time", so within
	 * one object these names address the same field.
	 */
	public static final String JSON_LIGNE_ETAT = "state";
	public static final String JSON_LIGNE_ORIGINE= "origin";
	public static final String JSON_LIGNE_DUREE = "time";
	public static final String JSON_LIGNE_NUM ="n";
	public static final String JSON_LIGNE_RANDOM ="rand";
	public static final String JSON_LIGNE_NOM = "name";
	public static final String JSON_LIGNE_RESTANTE ="time";

	public static final String JSON_STATIONS      = "stations";                   // Plusieurs document "station"

	public static final String JSON_LIGNES		= "lines";						// Plusieurs document "line"

	public static final String JSON_LIGNE		= "line";

	public static final String JSON_PROGRAMS      = "programs";                   // Plusieurs document "programs"

	/**
	 * The "wb" and "st" keys together form the access path from a station to its program.
	 */
	public static final String JSON_PGM_WB        = "wb";                         // Station -> program access path
	public static final String JSON_PGM_ST        = "st";                         // Station -> program access path
	public static final String JSON_PGM_ID        = "id";                         // Program station identifier
	public static final String JSON_PGM_DAYS      = "days";                       // Jours de la semaine
	public static final String JSON_PGM_NBDAYS    = "nbdays";                     // N jours de BW
	public static final String JSON_PGM_CYCLE     = "cycle";                      // Jours de pause
	public static final String JSON_PGM_SYNCHRO   = "synchro";                    // jour de debut du cycle
	public static final String JSON_WEB           = "web";                        // Web download file access path
	public static final String JSON_OUT           = "out";                        // Document

	public static final String JSON_WEBSITE       = "site";                       // Hot spot access path
	public static final String JSON_WEBGID        = "gid";                        // Gardenid
	public static final String JSON_WEBURL        = "url";                        // Scripte serveur
	public static final String JSON_RAINDELAY     = "raindelay";                  // Delai en pluie en heures



	/**
	 * Four seconds, the same length as the 4000 ms that NetworkDiscovery passes to JmDNS.list.
	 * That class uses its own constant, so changing this one alone does not change the scan
	 * length.
	 */
	public static final int DUREE_SCAN_MDNS          = 4; // En Secondes
	/**
	 * This pair delimits a div element whose id is fwupmsg; the escaped quotes are part of the
	 * string.
	 */
	public static final String OPENING_TAG			 = "<div id=\"fwupmsg\">";
	public static final String CLOSING_TAG			 = "</div>";


	/**
	 * Connection timeout: 5*1000 gives 5000 ms, or five seconds. The timeout below is 20000 ms,
	 * four times longer.
	 */
	public static final int    HRSTPS_CONNEXION_SOCKET 			= 5*1000; //5000 ms
	public static final int    HRSTPS_TIMEOUT_SOCKET 				= 20*1000; //20000 ms


	/**
	 * HTTP method names, in upper case.
	 */
	public static final String REST_METHOD_GET = "GET";
	public static final String REST_METHOD_POST = "POST";
}
