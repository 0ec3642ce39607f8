/*
 * Static helpers that turn JmDNS service data into node names, addresses, ports and TXT-record
 * values. They also build URL prefixes and read a JSON string with a boolean result. The
 * ServiceInfo helpers fall back step by step so they return usable values instead of null.
 * getJSONValue uses a one-element array as an out parameter, as the request classes in this
 * package do.
 */
package fr.welmevio.httplink;

import javax.jmdns.ServiceInfo;

import java.net.InetAddress;
import java.util.Enumeration;

import org.json.JSONObject;

public class Utils {
    /* A partir de -> _Nom_prov_ID.local
     * Supprime prov et retourne --> _Nom_ID.local
     */
    public static String extractNodeNameFromServiceName(String name)
    {
        // Example: "_a_prov_b" becomes "_a_b"; each replace is one left-to-right pass, so "a___b"
        // becomes "a__b", not "a_b".
        String extracted = name;
        if (name.contains("_prov_")){
            extracted = name.replace("_prov_", "_");
        }

        if (extracted.contains("__")) {
            extracted = extracted.replace("__", "_");
        }

        return extracted;

    }

    /*
     * From http://192.168.240.1
     * return -->192.168.240.1
     * */
    public static String extractIpAddressFromServiceName(String nodeName) {
        String strExtractedIpAddress;

        if (nodeName.contains("http")) {
            String[] strIpAddress = (nodeName.split("http://"));
            if (!strIpAddress.equals(null)) {
                strExtractedIpAddress = strIpAddress[1];
                nodeName = strExtractedIpAddress;
            }
        }

        return nodeName;
    }

    public static String constructUrlPrefix(String ipAddress, String port)
    {
        StringBuilder sb = new StringBuilder();
        if (!ipAddress.startsWith("http://")) {
            sb.append("http://");
        }
        sb.append(ipAddress);

        if (port != null && !"".equals(port.trim())) {
            sb.append(":").append(port);
        }

        return sb.toString();
    }
	
	//############# Fonctions utilitaires lors de la resolution de JMDNS
	   
	public	static String 	ServiceInfo_DonneAdresse(ServiceInfo SrvTrt)
		{
		//Adresse IP à prendre dans mHostAddresses
		String	serviceAddress = "";
		// Order of preference: first the host address string, then the first InetAddress in text
		// form, then the server host name, else an empty string; the result is trimmed.
		String[]	hostAddresses = SrvTrt.getHostAddresses();
		if (hostAddresses.length>0)	serviceAddress = hostAddresses[0];
		else
		{
			InetAddress[] inetAddresses = SrvTrt.getInetAddresses();
			if (inetAddresses.length > 0) {
				serviceAddress = inetAddresses[0].getHostAddress();
				} else {
				// #### Si on récupère le nom de host plutot que l'adresse...
				String serverName = SrvTrt.getServer();
				if (serverName!=null) serviceAddress = serverName;
				}
			}

		return serviceAddress.trim();
	}
	
	public	static int 	ServiceInfo_DonnePort(ServiceInfo SrvTrt)
		{
		int		servicePort = SrvTrt.getPort();
		// A port of zero or less falls back to 80, the HTTP default.
		if (servicePort<=0) servicePort = 80;
		return servicePort;
		}

	
	/**
	 * Matches the TXT key exactly and case-sensitively, returning an empty string when the service
	 * has no TXT data or the key is absent.
	 */
	private	static String 	ServiceInfo_DonneTxtRecord(ServiceInfo SrvTrt, String TxtName_Str)
		{
		String NSerie = "";
		if (SrvTrt.hasData())
		    {
	        Enumeration<String> Test = SrvTrt.getPropertyNames(); 
	        while (Test.hasMoreElements())
	        	{
	        	String NomTxt_R = Test.nextElement();
	        	if (NomTxt_R.equals(TxtName_Str))
	        	    {
		        	NSerie = SrvTrt.getPropertyString(NomTxt_R);
		        	break;
	        	    }
	        	}
		    }
		return NSerie;
		}
    
	public static String ServiceInfo_DonneDescription(ServiceInfo SrvTrt)
		{
		// This and the wrappers below differ only in the TXT key they read: IS, MSN, MID, MAC,
		// LEVEL or DO.
		return ServiceInfo_DonneTxtRecord(SrvTrt, "IS");
		}
	
	public static String ServiceInfo_DonneNumeroSerie(ServiceInfo SrvTrt)
		{
		return ServiceInfo_DonneTxtRecord(SrvTrt, "MSN");
		}
	
	public static String ServiceInfo_DonneMIDSerie(ServiceInfo SrvTrt)
		{
		return ServiceInfo_DonneTxtRecord(SrvTrt, "MID");
		}
	
	public static String ServiceInfo_DonneAdresseMAC(ServiceInfo SrvTrt)
		{
		return ServiceInfo_DonneTxtRecord(SrvTrt, "MAC");
		}
	
	public static String ServiceInfo_DonneNiveau(ServiceInfo SrvTrt)
		{
		return ServiceInfo_DonneTxtRecord(SrvTrt, "LEVEL");
		}
	
	public static String ServiceInfo_DonneFonction(ServiceInfo SrvTrt)
		{
		return ServiceInfo_DonneTxtRecord(SrvTrt, "DO");
		}
	
   ///////////////////////////////////////////////////////////
    /// JSON util
    //////////////////////////////////////////////////////////
    /**
     * Extrait une valeur Json
     * @param jsonFrom  l'objet Json à lire
     * @param cleStr    le nom de la clé à rechercher
     * @param valeurStr la valeur lue
     * @return bRlt     true si la lecture s'est bien passé, false si la clef  n'a pas été trouvée
     */

    public static boolean getJSONValue(JSONObject jsonFrom, String cleStr, String[]valeurStr)
    {
        // valeurStr needs at least one slot; on any failure, such as a missing key, slot 0 becomes
        // an empty string, so callers never see a stale value.
        boolean bRlt = false;
        try {
            valeurStr[0] = jsonFrom.getString(cleStr);
            bRlt = true;
        } catch (Exception e) {
            valeurStr[0] = "";
        }

        return bRlt;
    }

}
