package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Station settings with two JSON layouts: capitalized keys for local storage and lower-case keys
 * for the IJC format. Also parcelable for passing between Android components.
 */
public class IrrigationStation implements Parcelable {
    final static private  String JSON_CTES_NAME = "Name";
    final static private  String JSON_CTES_PGM = "Pgm";
    final static private  String JSON_CTES_DURATION = "Duration";
    final static private  String JSON_CTES_USEMASTERVALVE = "UseMasterValve";
    final static private  String JSON_CTES_USESENSOR = "UseSensor";

    final static private  String JSON_CTES_WEB_NAME = "name";
    final static private  String JSON_CTES_WEB_PGM = "program";
    final static private  String JSON_CTES_WEB_DURATION = "duration";
    final static private  String JSON_CTES_WEB_USEMASTERVALVE = "useMasterValve";
    final static private  String JSON_CTES_WEB_USESENSOR = "useSensor";

    /**
     * Words that may open a default station name. A name starting with one of them followed by a
     * space gets that word replaced by the localized "station" resource.
     */
    private static String[] trads = { "Station", "Sekce", "Station", "Estación", "Station", "Stanica", "Kör", "Stazione", "Sekcja", "Estação", "Zona", "Zona irigaţie", "İstasyon", "Станция" };
    private String mName;
    private int mPgm;
    private int mDuration;
    private boolean mUseMasterValve;
    private boolean mUseSensor;

    /**
     * Runs on every getName call and rewrites mName in place. Only the first match is replaced, so
     * "Zona 3" becomes the localized word plus " 3". A name equal to just the word, with no
     * trailing space, is left unchanged.
     */
    private void checkTrads() {
        for (String trad : trads) {
            // The trailing space is required, so "Stationnement" does not match. replaceFirst
            // treats trad as a regex, and the listed words contain no metacharacters.
            if (mName.startsWith(trad + " ")) {
                mName = mName.replaceFirst(trad, ApplicationStringSingleton.getStringResourceByName("station"));
                break;
            }
        }
    }

    /**
     * Getter de mName
     * @return mName
     */
    public String getName() { checkTrads(); return mName; }
    /**
     * Setter de mName
     * @param name valeur du mName
     */
    public void setName(final String name) {
        mName = name;
    }

    /**
     * Getter de mPgm
     * @return mPgm
     */
    public int getPgm() {
        return mPgm;
    }
    /**
     * Setter de mPgm
     * @param value valeur du mPgm
     */
    public void setPgm(int value) {
        // Values below 3 are kept as is, including negatives. Anything 3 or above falls back to 0.
        if (value < 3) {
            mPgm = value;
        } else {
            mPgm = 0;
        }
    }

    /**
     * Getter de mDuration
     * @return mDuration
     */
    public int getDuration() {
        return mDuration;
    }
    /**
     * Setter de mDuration
     * @param value valeur du mDuration
     */
    public void setDuration(int value) {
        // The accepted range is 0 to 720 inclusive. Out-of-range values, for example -1 or 721,
        // become 0 rather than being clamped.
        if (!(value < 0 || value > 720)) {
            mDuration = value;
        } else {
            mDuration = 0;
        }
    }

    /**
     * Setter de mUseMasterValve
     * @param used valeur du mUseMasterValve
     */
    public void setUseMasterValve(boolean used) {
        mUseMasterValve = used;
    }
    /**
     * Getter de mUseMasterValve
     * @return mUseMasterValve
     */
    public boolean getUseMasterValve() {
        return mUseMasterValve;
    }

    /**
     * Setter de mUseSensor
     * @param used valeur du mUseSensor
     */
    public void setUseSensor(boolean used) { mUseSensor = used; }
    /**
     * Getter de mUseSensor
     * @return mUseSensor
     */
    public boolean getUseSensor() {
        return mUseSensor;
    }

    /**
     * Constructor
     */
    public IrrigationStation() {
        resetAll();
    }

    /**
     * Initialisation des valeurs de la station
     */
    public void resetAll() {
        mName = "";
        mPgm = 0;
        mDuration = 0;
        mUseMasterValve = true;
        mUseSensor = true;
    }
    /**
     * Vérification si une station est à son état par défaut ou pas
     */
    public boolean isReset() {
       // Only the two flags are checked. A station with a name, program or duration still counts
       // as reset when both flags are true.
       return mUseMasterValve && mUseSensor;
    }
    /**
     * Copie des valeurs de la station dans un autre
     * @param dstValve station cible
     */
    public void copyFieldsToValve(IrrigationStation dstValve) {
        // This assigns the name directly and skips the destination's setter. Program and duration
        // go through their setters, so out-of-range values are normalized on the copy.
        dstValve.mName = new String( mName ); // copie du nom
        dstValve.setPgm( mPgm );
        dstValve.setDuration(mDuration);
        dstValve.setUseMasterValve(mUseMasterValve);
        dstValve.setUseSensor(mUseSensor);
    }
    /**
     * Vérifie que cette station est différente d'une autre
     * @param dstValve station cible
     */
    public boolean isDifferent( IrrigationStation dstValve ) {
        // Program and duration are not compared. getName may rewrite either name through
        // checkTrads before the comparison.
        return !dstValve.getName().equals(getName()) || dstValve.mUseMasterValve != mUseMasterValve || dstValve.mUseSensor != mUseSensor;
    }

    /**
     * Encodage de cette station en JSON
     * @return JSONObject
     */
    public JSONObject jsonEncode() {
        JSONObject jo = new JSONObject();
        // put only throws JSONException for non-finite numbers, and only ints and booleans are
        // written here, so the catch is never reached in practice.
        try {
            jo.put(JSON_CTES_NAME, mName);
            jo.put(JSON_CTES_PGM, mPgm);
            jo.put(JSON_CTES_DURATION, mDuration);
            jo.put(JSON_CTES_USEMASTERVALVE, mUseMasterValve);
            jo.put(JSON_CTES_USESENSOR, mUseSensor);
        } catch (org.json.JSONException ignored) {}
        return jo;
    }
    /**
     * Encodage de cette station en JSON spécial IJC
     * @return JSONObject
     */
    public JSONObject jsonIJCEncode()
    {
        JSONObject jo = new JSONObject();
        try {
            jo.put(JSON_CTES_WEB_NAME, mName);
            jo.put(JSON_CTES_WEB_PGM, mPgm);
            jo.put(JSON_CTES_WEB_DURATION, mDuration);
            jo.put(JSON_CTES_WEB_USEMASTERVALVE, mUseMasterValve);
            jo.put(JSON_CTES_WEB_USESENSOR, mUseSensor);
        } catch(org.json.JSONException ignored) {}
        return jo;
    }

    /**
     * Décodage depuis du JSON de cette station
     * @param jo JSONObject à parser
     */
    public void jsonDecode(JSONObject jo) {
        // One try block covers all keys. A missing key stops decoding there, so the earlier fields
        // are updated and the later ones keep their old values. No range checks are applied on
        // decode.
        try {
            mName = jo.getString(JSON_CTES_NAME);
            mPgm = jo.getInt(JSON_CTES_PGM);
            mDuration = jo.getInt(JSON_CTES_DURATION);
            mUseMasterValve = jo.getBoolean(JSON_CTES_USEMASTERVALVE);
            mUseSensor = jo.getBoolean(JSON_CTES_USESENSOR);
        } catch (org.json.JSONException ignored) {}
    }

    /**
     * Décodage depuis du JSON spécial IJC de cette station
     * @param jo JSONObject à parser
     */
    public void jsonIJCDecode(JSONObject jo) {
        // Each key has its own try, so a missing key leaves only that field unchanged while the
        // others still decode.
        try {
            mName = jo.getString(JSON_CTES_WEB_NAME);
        } catch (org.json.JSONException ignored) {}
        try {
            mPgm = jo.getInt(JSON_CTES_WEB_PGM);
        } catch (org.json.JSONException ignored) {}
        try {
            mDuration = jo.getInt(JSON_CTES_WEB_DURATION);
        } catch (org.json.JSONException ignored) {}
        try {
            mUseMasterValve = jo.getBoolean(JSON_CTES_WEB_USEMASTERVALVE);
        } catch (org.json.JSONException ignored) {}
        try {
            mUseSensor = jo.getBoolean(JSON_CTES_WEB_USESENSOR);
        } catch (org.json.JSONException ignored) {}
    }

    // Surcharge de Parcelable
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        out.writeInt(mPgm);
        out.writeInt(mDuration);

        // The field order and the two-element boolean array must match the Parcel constructor
        // exactly.
        boolean[] booleans = new boolean[2];
        booleans[0] = mUseMasterValve;
        booleans[1] = mUseSensor;
        out.writeBooleanArray(booleans);
    }

    public static final Parcelable.Creator<IrrigationStation> CREATOR = new Parcelable.Creator<IrrigationStation>() {
        public IrrigationStation createFromParcel(Parcel in) {
            return new IrrigationStation(in);
        }

        public IrrigationStation[] newArray(int size) {
            return new IrrigationStation[size];
        }
    };

    private IrrigationStation(Parcel in) {
        mName = in.readString();
        mPgm = in.readInt();
        mDuration = in.readInt();

        // readBooleanArray needs an array of the same length that was written, two here, or the
        // read fails.
        boolean[] booleans = new boolean[2];
        in.readBooleanArray(booleans);
        mUseMasterValve = booleans[0];
        mUseSensor = booleans[1];
    }

}
