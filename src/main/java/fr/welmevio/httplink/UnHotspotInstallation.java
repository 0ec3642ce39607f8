/*
 * Public-field entry for WFEnInstallation.listeHotSpots; the constructor sets empty strings, zero
 * ints and false, so no field starts null.
 */
package fr.welmevio.httplink;

public class UnHotspotInstallation {
    public 	String		mSSID;
    public 	String		mAdresseMAC;
    public 	int			mRSSI;
    public 	int			mCanal;
    public 	String		mSecurite;
    public 	boolean		mbChecked;

    public UnHotspotInstallation()
    {
        mSSID = "";
        mAdresseMAC = "";
        mRSSI = 0;
        mCanal = 0;
        mSecurite = "";
        mbChecked = false;
        }

    }
