/*
 * Holds the connection state of one base: an address, which links (network, web server, Bluetooth)
 * are known, an online flag derived from them, a query flag, a status time, a DFU flag and the
 * last version asked for update. The link setters keep the online flag consistent with the link
 * flags, and copyFieldsTo moves all of this into another instance through those setters.
 * jsonEncode and jsonDecode round-trip four fields, while jsonIJCDecode reads only an address
 * under a different key.
 */
package fr.welmevio.wfblbases;

import android.bluetooth.BluetoothDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Definit une classe de donnees relative a la communication WFBL et son support,
 *   telles que dans le portefeuille d'un PC
 */
public class CommunicationData {

    // Constante(s)
    private static final String JSON_CTES_IPADRESS = "ipadress";
    /**
     * Read only by jsonIJCDecode; its value lands in mAddress, the same field jsonEncode writes
     * under the ipadress key.
     */
    private static final String JSON_CTES_WEB_ADDRESS = "macAddress";
    private static final String JSON_CTES_ISBYNET     = "isbynet";
    private static final String JSON_CTES_ISBYSRVWEB  = "isbysrvweb";
    public  static final String JSON_CTES_LASTVERSIONASKEDFORUPDATE = "lastVersionAskedForUpdate";

    // Donnee(s) membre(s)
    private String  mAddress;
    private boolean mbIsQueried; // false
    private boolean mbIsOnline;  // false
    private boolean mbByNet;   // types de connexion memorises
    private boolean mbByWebSrv;   //  (net, websrv, bluetooth)
    private boolean mbByBluetooth;
    private String  mLastVersionAskedForUpdate;
    /**
     * Stays 0 from the constructor until setStatusDate is called.
     */
    private long    mStatusDate;
    private boolean mInBleDfu;
    private BluetoothDevice  mBluetoothDevice;
    
    // Constructeur(s)
    public CommunicationData () {
        this.mAddress = "";
        this.mbIsQueried = false;
        this.mbIsOnline = false;
        this.mbByNet = false;
        this.mbByWebSrv = false;
        this.mbByBluetooth = false;
        this.mStatusDate = 0;
        this.mLastVersionAskedForUpdate = "";
        this.mInBleDfu = false;
        this.mBluetoothDevice = null;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String aAddress) {
        this.mAddress = aAddress;
    }

    public boolean isQueried() { return mbIsQueried; }

    public void setIsQueried(boolean aIsQueried) {
        this.mbIsQueried = aIsQueried;
    }

    public boolean isOnline() {
        return mbIsOnline;
    }

    /**
     * Clears the link flags too, so a later setByNet(false) or setByWebSrv(false) keeps the base
     * offline.
     */
    public void setOffLine() {
        this.mbByNet = false;
        this.mbByWebSrv = false;
        this.mbByBluetooth = false;
        mbIsOnline = false;
    }

    /**
     * Touches no link flag: with all three false, the next setByNet(false) lowers the flag again.
     */
    public void setOnline() { this.mbIsOnline = true; }

    public boolean isByNet() {
        return mbByNet;
    }

    public void setByNet(boolean aIsByNet) {
        mbByNet = aIsByNet;
        // Only ever lowers the flag: if net was the sole link, setByNet(false) leaves all three
        // false and online becomes false, while setByNet(true) leaves it unchanged.
        if (!mbByNet && !mbByWebSrv && !mbByBluetooth) mbIsOnline = false;
    }

    public boolean isByWebSrv() {
        return mbByWebSrv;
    }

    public void setByWebSrv(boolean aIsByWebSrv) {
        mbByWebSrv = aIsByWebSrv;
        if (!mbByNet && !mbByWebSrv && !mbByBluetooth) mbIsOnline = false;
    }

    public void setByBluetooth(boolean aIsByBluetooth) {
        mbByBluetooth = aIsByBluetooth;
        // Unlike the net and web setters, this also raises online whenever any link remains, e.g.
        // setByBluetooth(false) with mbByNet true sets online to true.
        if (!mbByNet && !mbByWebSrv && !mbByBluetooth) mbIsOnline = false;
        else mbIsOnline = true;
    }

    public boolean inBleDfu() {
        return mInBleDfu;
    }

    public void setBleDfu(boolean aInDfuMode) {
        mInBleDfu = aInDfuMode;
    }

    public String getLastVersionAskedForUpdate() {
        return mLastVersionAskedForUpdate;
    }

    public void setLastVersionAskedForUpdate(String aFileName) {
        mLastVersionAskedForUpdate = aFileName;
    }

    public long getStatusDate() {
        return mStatusDate;
    }

    public void setStatusDate(long aStatusDate) {
        // Zero means now: the clock time is stored instead, so the stored date is not 0 after this
        // call.
        if (aStatusDate == 0) {
            mStatusDate = System.currentTimeMillis();
        }
        else mStatusDate = aStatusDate;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice aBluetoothDevice) {
        mBluetoothDevice = aBluetoothDevice;
        mbIsOnline = ((mBluetoothDevice != null) ? true : false);
        // Overrides the previous line when the device is null but net or web is still set: online
        // then ends true.
        setByBluetooth((mBluetoothDevice != null) ? true : false);
    }

    public void copyFieldsTo (CommunicationData aModel) {
        aModel.setAddress(new String(this.mAddress));
        aModel.setBluetoothDevice(this.mBluetoothDevice);
        aModel.setByNet(this.mbByNet);
        aModel.setByWebSrv(this.mbByWebSrv);
        // Assigned directly after the link setters so their recomputed flag is replaced by the
        // source's exact value.
        aModel.mbIsOnline = this.mbIsOnline;
        aModel.setIsQueried(this.mbIsQueried);
        aModel.setLastVersionAskedForUpdate(this.mLastVersionAskedForUpdate);
        aModel.setBleDfu(this.mInBleDfu);
        // A source date of 0 becomes the current time in the target, since setStatusDate treats 0
        // as now.
        aModel.setStatusDate(this.mStatusDate);
    }

    /**
     * Bluetooth device, online, queried, DFU and status date are not written; a JSONException
     * skips the remaining puts.
     */
    public void jsonEncode(JSONObject aJC) {
        try {
            aJC.put(JSON_CTES_ISBYNET, mbByNet);
            aJC.put(JSON_CTES_ISBYSRVWEB, mbByWebSrv);
            aJC.put(JSON_CTES_LASTVERSIONASKEDFORUPDATE, mLastVersionAskedForUpdate);
            aJC.put(JSON_CTES_IPADRESS, mAddress);
        } catch (JSONException e) {
        }
    }

    public void jsonIJCEncode(JSONObject aJC) {
        // Rien a encoder
    }

    /**
     * Keys are read in order, so a missing isbysrvweb leaves byNet updated but web, version and
     * address unchanged.
     */
    public void jsonDecode(JSONObject aJC) {
        try {
            // Assigned directly, bypassing the setters, so the online flag is not recomputed from
            // the decoded links.
            mbByNet = aJC.getBoolean(JSON_CTES_ISBYNET);
            mbByWebSrv = aJC.getBoolean(JSON_CTES_ISBYSRVWEB);
            mLastVersionAskedForUpdate = aJC.getString(JSON_CTES_LASTVERSIONASKEDFORUPDATE);
            mAddress = aJC.getString(JSON_CTES_IPADRESS);
        } catch (JSONException e) {
        }
    }

    /**
     * A missing key leaves mAddress unchanged.
     */
    public void jsonIJCDecode(JSONObject aJC) {
        try {
            mAddress = aJC.getString(JSON_CTES_WEB_ADDRESS);
        } catch (JSONException e) {
         }
    }

}
