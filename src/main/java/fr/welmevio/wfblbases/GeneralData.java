/*
 * Holds one device's general settings and status, and moves them between Android geocoder
 * addresses, another instance and two JSON layouts. jsonEncode and jsonDecode form the full local
 * layout, keyed by the JSON_CTES_* names, and carry every field. jsonIJCEncode and jsonIJCDecode
 * form a smaller layout with keys such as "name" and "securityKey", and carry only some fields.
 * The update and sent timestamps feed hasBeenSent, and the latitude and longitude use
 * Double.MAX_VALUE to mean "no location", which isLocationSet checks. RssiRawToLevel turns a dBm
 * reading into the 0 to 4 level kept in mRssi.
 */
package fr.welmevio.wfblbases;

import android.location.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralData {
    /**
     * Written only by the constructor, setJustCreated and jsonDecode, and only jsonEncode writes
     * it out; copyFieldsTo leaves it alone on the target.
     */
    private boolean justCreated = false;

    private String mName = "";
    private String mSsidInstall = "";
    private String mParentSN = "";
    private int mParentMajorVSoft = 0;
    /**
     * The 0 to 5 range is only enforced by setBatterie; both decode methods assign the raw JSON
     * integer directly.
     */
    private int mBatterie = 0;          // 0 à 5
    private String mDateHeureCourante = "";
    private int mWebSrv = 0;
    private String mWebURL = "";
    private String mWebGID = "";
    private String mWebSite = "";
    private boolean mAlarmeHeure = false;
    private boolean mAlarmePile = false;
    /**
     * Sent under the key "securityKey" in the smaller layout and "bluetoothkey" in the full one.
     */
    private int mBluetoothKey = 0;
    /**
     * Holds a level produced by RssiRawToLevel, not a raw dBm value.
     */
    private int mRssi = 0;      // 0 à 4
    /**
     * hasBeenSent parses these two with WFBLUtils.getDateMillis and compares them; the two
     * programming timestamps are only stored, copied and serialized.
     */
    private String updatedAt = "";
    private String sentAt = "";
    private String programmingUpdatedAt = "";
    private String programmingSentAt = "";
    private String locationLabel = "";
    /**
     * Double.MAX_VALUE marks "not set"; the decoders fall back to it when a key is absent.
     */
    private double latitude = Double.MAX_VALUE;
    private double longitude = Double.MAX_VALUE;

    /**
     * The JSON key differs from the field name, and jsonIJCDecode reads this same key.
     */
    public static final String JSON_CTES_UPDATED_AT ="realyUpdatedAt";
    public static final String JSON_CTES_SENT_AT ="sentAt";
    public static final String JSON_CTES_PROGRAMMING_UPDATED_AT ="programmingUpdatedAt";
    public static final String JSON_CTES_PROGRAMMING_SENT_AT ="programmingSentAt";
    public static final String JSON_CTES_G_NAME ="gname";
    public static final String JSON_CTES_SSIDINSTALL ="SsidInstall";
    public static final String JSON_CTES_PARENTSN ="ParentSN";
    public static final String JSON_CTES_PARENTMJORVSOFT ="ParentMajorVSoft";
    public static final String JSON_CTES_BATTERY ="battery";
    public static final String JSON_CTES_WEBSRV ="websrv";
    public static final String JSON_CTES_WEBURL ="weburl";
    public static final String JSON_CTES_WEBGID ="webgid";
    public static final String JSON_CTES_WEBSITE ="website";
    public static final String JSON_CTES_BLUETOOTHKEY ="bluetoothkey";
    public static final String JSON_CTES_RSSI ="rssi";
    public static final String JSON_CTES_LOCATIONLABEL ="address";
    public static final String JSON_CTES_LATITUDE ="latitude";
    public static final String JSON_CTES_LONGITUDE ="longitude";
    public static final String JSON_CTES_JUSTCREATED ="justCreated";

    // délimitations des 4 niveaux
    private static final int RSSILEVELS[] = { -100, -90, -80, -60 };

    // JSON keys used by jsonIJCEncode / jsonIJCDecode
    public static final String JSON_CTES_WEB_NAME ="name";
    /**
     * Same string as JSON_CTES_BATTERY, so both layouts use the key "battery".
     */
    public static final String JSON_CTES_WEB_BATTERY ="battery";
    public static final String JSON_CTES_WEB_BLUETOOTHKEY ="securityKey";

    public String getName(){
        return mName;
    }

    public void setName(String Name){
        mName = Name;
    }

    public int getBatterie() {
        return mBatterie;
    }

    /**
     * An out-of-range value is ignored and the previous one kept; setBatterie(7) leaves mBatterie
     * unchanged.
     */
    public void setBatterie(int Batterie) {
        if( Batterie>=0 && Batterie<=5 ) {
            mBatterie = Batterie;
        }
    }

    public String getSsidInstall(){
        return mSsidInstall;
    }

    public void setSsidInstall(String SsidInstall){
        mSsidInstall = SsidInstall;
    }

    public String getParentSN(){
        return mParentSN;
    }

    public void setParentSN(String ParentSN){
        mParentSN = ParentSN;
    }

    public int getParentMajorVSoft(){
        return mParentMajorVSoft;
    }

    public void setParentMajorVSoft(int ParentMajorVSoft){
        mParentMajorVSoft = ParentMajorVSoft;
    }

    public String getDateHeureCourante(){
       return mDateHeureCourante;
    }

    public void setDateHeureCourante(String DateHeureCourante){
       mDateHeureCourante = DateHeureCourante;
    }

    /**
     * Returns a boxed Boolean built from the primitive field.
     */
    public Boolean getAlarmeHeure(){
       return mAlarmeHeure;
    }

    public void setAlarmeHeure(boolean AlarmeHeure){
       mAlarmeHeure = AlarmeHeure;
    }

    public Boolean getAlarmePile(){
       return mAlarmePile;
    }

    public void setAlarmePile(boolean AlarmePile){
       mAlarmePile = AlarmePile;
    }

    public int getWebSrv() {
        return mWebSrv;
    }

    public void setWebSrv(int WebSrv) {
        mWebSrv = WebSrv;
    }

    public String getWebURL(){
        return mWebURL;
    }

    public void setWebURL(String WebURL){
        mWebURL = WebURL;
    }

    public String getWebGID(){
        return mWebGID;
    }

    public void setWebGID(String WebGID){
        mWebGID = WebGID;
    }

    public String getWebSite(){
        return mWebSite;
    }

    public void setWebSite(String WebSite){
        mWebSite = WebSite;
    }

    public int getBluetoothKey(){
        return mBluetoothKey;
    }

    public void setBluetoothKey(int BluetoothKey){
        mBluetoothKey = BluetoothKey;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * An out-of-range value is ignored and the previous level kept; setRssi(-1) leaves mRssi
     * unchanged.
     */
    public void setRssi(int Rssi) {
        if( Rssi>=0 && Rssi<=4 ) {
            mRssi = Rssi;
        }
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updateTime) {
        updatedAt = updateTime;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentTime) {
        sentAt = sentTime;
    }

    public String getProgrammingUpdatedAt() {
        return programmingUpdatedAt;
    }

    public void setProgrammingUpdatedAt(String updateTime) {
        programmingUpdatedAt = updateTime;
    }

    public String getProgrammingSentAt() {
        return programmingSentAt;
    }

    public void setProgrammingSentAt(String sentTime) {
        programmingSentAt = sentTime;
    }

    public String getLocationLabel() {
        return locationLabel;
    }

    public void setLocationLabel(String label) {
        locationLabel = label;
    }

    public Double getLatitude() {
        return latitude;
    }

    /**
     * lat must not be null, because it is unboxed into the primitive field.
     */
    public void setLatitude(Double lat) {
        latitude = lat;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double lng) {
        longitude = lng;
    }

    static public String getLocationString(Address address) {
        String locationString = "";
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            locationString += address.getAddressLine(i);
            if (i < address.getMaxAddressLineIndex()) {
                locationString += ", ";
            }
        }
        return locationString;
    }

    static public String getLocationStringWithoutFirst(Address address) {
        String locationString = "";
        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
            locationString += address.getAddressLine(i);
            if (i < address.getMaxAddressLineIndex()) {
                locationString += ", ";
            }
        }
        return locationString;
    }

    /**
     * The label always takes the full multi-line form, not the one without the first line.
     */
    public void setLocation(Address address) {
        setLocationLabel(getLocationString(address));
        setLatitude(address.getLatitude());
        setLongitude(address.getLongitude());
    }

    /**
     * All three parts must be present; a label with sentinel coordinates still counts as unset.
     */
    public boolean isLocationSet() {
        return !getLocationLabel().isEmpty()
                && getLatitude() != Double.MAX_VALUE
                && getLongitude() != Double.MAX_VALUE;
    }

    public boolean isJustCreated() { return this.justCreated; }

    public void setJustCreated(boolean justcreated) { this.justCreated = justcreated; }

    /**
     * True only when sentAt is strictly later than updatedAt; equal times count as not sent.
     */
    public boolean hasBeenSent() {
        long lastUpdatedAt = WFBLUtils.getDateMillis(updatedAt);
        long lastSentAt = WFBLUtils.getDateMillis(sentAt);
        return lastSentAt > lastUpdatedAt;
    }

    /**
     * Goes through the target's setters, so a battery or RSSI value outside its range is not
     * copied and the target keeps its own. justCreated is not copied.
     */
    public void copyFieldsTo(GeneralData to) {
        to.setName(mName);
        to.setSsidInstall(mSsidInstall);
        to.setParentSN(mParentSN);
        to.setParentMajorVSoft(mParentMajorVSoft);
        to.setBatterie(mBatterie);
        to.setDateHeureCourante(mDateHeureCourante);
        to.setWebSrv(mWebSrv);
        to.setWebURL(mWebURL);
        to.setWebGID(mWebGID);
        to.setWebSite(mWebSite);
        to.setBluetoothKey(mBluetoothKey);
        to.setRssi(mRssi);
        to.setLocationLabel(locationLabel);
        to.setLatitude(latitude);
        to.setLongitude(longitude);
        to.setUpdatedAt(updatedAt);
        to.setSentAt(sentAt);
        to.setProgrammingUpdatedAt(programmingUpdatedAt);
        to.setProgrammingSentAt(programmingSentAt);
    }

    public GeneralData() {
        justCreated = false;
    }

    /**
     * Any JSONException stops the remaining puts and is swallowed, leaving jo partly filled. One
     * cause is a NaN or infinite coordinate. Keys already in jo are overwritten.
     */
    public void jsonEncode(JSONObject jo)
    {
        try {
            jo.put(JSON_CTES_UPDATED_AT, updatedAt);
            jo.put(JSON_CTES_SENT_AT, sentAt);
            jo.put(JSON_CTES_PROGRAMMING_UPDATED_AT, programmingUpdatedAt);
            jo.put(JSON_CTES_PROGRAMMING_SENT_AT, programmingSentAt);
            jo.put(JSON_CTES_LOCATIONLABEL, locationLabel);
            jo.put(JSON_CTES_LATITUDE, latitude);
            jo.put(JSON_CTES_LONGITUDE, longitude);
            jo.put(JSON_CTES_G_NAME, mName);
            jo.put(JSON_CTES_SSIDINSTALL, mSsidInstall);
            jo.put(JSON_CTES_PARENTSN, mParentSN);
            jo.put(JSON_CTES_PARENTMJORVSOFT, mParentMajorVSoft);
            jo.put(JSON_CTES_BATTERY, mBatterie);
            jo.put(JSON_CTES_WEBSRV, mWebSrv);
            jo.put(JSON_CTES_WEBURL, mWebURL);
            jo.put(JSON_CTES_WEBGID, mWebGID);
            jo.put(JSON_CTES_WEBSITE, mWebSite);
            jo.put(JSON_CTES_BLUETOOTHKEY, mBluetoothKey);
            jo.put(JSON_CTES_RSSI, mRssi);
            jo.put(JSON_CTES_JUSTCREATED, justCreated);
        }
        catch(JSONException ignored) {
        }
    }

    /**
     * Writes only name, battery, security key and RSSI. The RSSI key is the same one the full
     * layout uses.
     */
    public void jsonIJCEncode(JSONObject jo)
    {
        try {
            jo.put(JSON_CTES_WEB_NAME, mName);
            int bat;
            bat = mBatterie;
            jo.put(JSON_CTES_WEB_BATTERY, bat);
            jo.put(JSON_CTES_WEB_BLUETOOTHKEY, mBluetoothKey);
            jo.put(JSON_CTES_RSSI, mRssi);
        }
        catch(JSONException ignored) {
        }
    }

    /**
     * The four timestamps use optString and become "" when absent. Every other read before the
     * coordinates throws on a missing or mistyped key, and the catch ends decoding there. Fields
     * read before the failure are already overwritten and later ones keep their old values, so a
     * missing "address" key leaves location and justCreated untouched.
     */
    public void jsonDecode(JSONObject jo){
        try {
            updatedAt = jo.optString(JSON_CTES_UPDATED_AT);
            sentAt = jo.optString(JSON_CTES_SENT_AT);
            programmingUpdatedAt = jo.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
            programmingSentAt = jo.optString(JSON_CTES_PROGRAMMING_SENT_AT);
            mName = jo.getString(JSON_CTES_G_NAME);
            mSsidInstall = jo.getString(JSON_CTES_SSIDINSTALL);
            mParentSN = jo.getString(JSON_CTES_PARENTSN);
            mParentMajorVSoft = jo.getInt(JSON_CTES_PARENTMJORVSOFT);
            mBatterie = jo.getInt(JSON_CTES_BATTERY);
            mWebSrv = jo.getInt(JSON_CTES_WEBSRV);
            mWebURL = jo.getString(JSON_CTES_WEBURL);
            mWebGID = jo.getString(JSON_CTES_WEBGID);
            mWebSite = jo.getString(JSON_CTES_WEBSITE);
            mBluetoothKey = jo.getInt(JSON_CTES_BLUETOOTHKEY);
            mRssi = jo.getInt(JSON_CTES_RSSI);
            locationLabel = jo.getString(JSON_CTES_LOCATIONLABEL);
            // Absent or non-numeric coordinates become the Double.MAX_VALUE sentinel, so
            // isLocationSet then reports false.
            latitude = jo.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
            longitude = jo.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
            justCreated = jo.getBoolean(JSON_CTES_JUSTCREATED);
        }
        catch(JSONException ignored){
        }
    }

    /**
     * Never throws. A missing string becomes "", a missing integer 0 and a missing coordinate the
     * sentinel. It also reads the timestamp and location keys of the full layout, which
     * jsonIJCEncode does not write. SSID, parent, web fields and justCreated are left as they
     * were.
     */
    public void jsonIJCDecode(JSONObject jo){
        mName = jo.optString(JSON_CTES_WEB_NAME);
        mBatterie = jo.optInt(JSON_CTES_WEB_BATTERY);
        mBluetoothKey = jo.optInt(JSON_CTES_WEB_BLUETOOTHKEY);
        updatedAt = jo.optString(JSON_CTES_UPDATED_AT);
        sentAt = jo.optString(JSON_CTES_SENT_AT);
        programmingUpdatedAt = jo.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
        programmingSentAt = jo.optString(JSON_CTES_PROGRAMMING_SENT_AT);
        mRssi = jo.optInt(JSON_CTES_RSSI);
        locationLabel = jo.optString(JSON_CTES_LOCATIONLABEL);
        latitude = jo.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
        longitude = jo.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
    }

    // convert rssi value (dbm) to level, level is from 0 to 4
    static public int RssiRawToLevel( int rssi ) {

        // Counts how many thresholds the reading reaches, in ascending order. -85 passes -100 and
        // -90 but not -80, giving 2. -50 passes all four, giving 4. -110 passes none, giving 0.
        int l = 0;
        while( l<RSSILEVELS.length && rssi>=RSSILEVELS[l] )
            l++;
        return l;
    }

    public boolean isNameDifferent( String toCmp ) {

        // Case-sensitive comparison; a null toCmp returns true because String.equals(null) is
        // false.
        return !getName().equals( toCmp );
    }
}
