/*
 * Shared constants for the XML link to the modules. SOCKET_PORT_WF is the TCP port that every
 * connection uses. TLL_TRAME_XML is the size of the read buffer. HRSTEMPS_XML_SECTEUR holds the
 * read timeouts tried in turn. XML_END_TO_COMPARE marks the end of a complete reply, and the
 * XMLTAG_ names are keys into the parsed reply bundles.
 */
package fr.welmevio.xmllink;

public class CtesXMLWF {
	public static final int TRT_IDENTIFICATION = 1;
	public static final int FINTRAITEMENT      = 3;

	public static final int HORSTEMPS_GENERAL  = 5;
	public static final int HORSTEMPS_CONNECT  = 400;
	public static final int NBREEMISSIONS      = 3;

	public static final int   SOCKET_PORT_WF  = 8255;
    /**
     * This is the size of one read, not a cap on the reply, because TcpManager adds up reads until
     * it sees the end marker.
     */
    public static final int   TLL_TRAME_XML   = 4096;
    /**
     * Read timeouts in milliseconds, one for each send attempt and tried in order, so one request
     * can wait up to 1000 + 2000 + 4000 ms.
     */
    public static final int[] HRSTEMPS_XML_SECTEUR = {1000, 2000, 4000};
	/**
	 * The last six characters of the reply are compared without regard to case, which is the
	 * length of this marker.
	 */
	public static final String XML_END_TO_COMPARE = "/wfbe>";

	public static final String XMLTAG_WFBE           = "wfbe";

   	public static final String XMLTAG_INFORMATIONS   = "informations";
	public static final String XMLTAG_DATE           = "date";
	public static final String XMLTAG_HEURE          = "heure";
	public static final String XMLTAG_ERREURS        = "erreurs";
	public static final String XMLTAG_ERREUR         = "erreur";
	public static final String XMLTAG_HOTSPOTS       = "hotspots";
	public static final String XMLTAG_HOTSPOT        = "hotspot";
	public static final String XMLTAG_TYPE           = "type";

	public static final String XMLTAG_NOM             = "nom";
	public static final String XMLTAG_SSID            = "ssid";
	public static final String XMLTAG_MODE            = "modewifi";
	public static final String XMLTAG_MADRESSE        = "adressemac";
	public static final String XMLTAG_MSN             = "numeroserie";
	public static final String XMLTAG_VSOFT           = "software";
	public static final String XMLTAG_IHARD           = "hardware";
	public static final String XMLTAG_SECURITE        = "securite";

}
