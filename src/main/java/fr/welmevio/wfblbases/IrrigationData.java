/*
 * Holds the configuration of an irrigation controller: one station object per valve (the count is
 * fixed by the constructor), a fixed array of programs, twelve monthly water-budget percentages, a
 * master-valve delay, a calendar day off and a programming type. Two JSON formats are supported: a
 * full one with station objects and the justCreated flag, and a web one that carries only station
 * names. Default names come from localized string resources, "<programme> A" to "C" for the first
 * three programs and "<station> n" for stations. The EU helpers and date aggregates scan only the
 * leading run of named programs, and the copy and compare methods walk two instances index by
 * index.
 */
package fr.welmevio.wfblbases;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contient les données programmes/stations
 */
public class IrrigationData {


    /**
     * Public keys used by both JSON formats; the justCreated key is written and read only by the
     * full format.
     */
    public static final String JSON_CTES_JUSTCREATED = "justCreated";
    public static final String JSON_CTES_PROGRAMMATIONTYPE = "programmationType";

    /**
     * Keys of the full format, read back by jsonDecode; "programs", "monthWaterBudget" and the
     * calendar keys are spelled the same in the web format.
     */
    private static final String JSON_CTES_VALVES = "valves";
    private static final String JSON_CTES_PROGRAMS = "programs";
    private static final String JSON_CTES_MONTHWB = "monthWaterBudget";
    private static final String JSON_CTES_TMV = "tempoMasterValve";
    private static final String JSON_CTES_CALENDARDAYOFFDAY = "calendarDayOffDay";
    private static final String JSON_CTES_CALENDARDAYOFFMONTH = "calendarDayOffMonth";

    /**
     * Keys of the web format; stations are carried under "stationsName" as a plain array of
     * strings, not as objects.
     */
    private static final String JSON_CTES_WEB_VALVES = "stationsName";
    private static final String JSON_CTES_WEB_PROGRAMS = "programs";
    private static final String JSON_CTES_WEB_MONTHWB = "monthWaterBudget";
    private static final String JSON_CTES_WEB_TMV = "tempoMasterValve";
    public static final String JSON_CTES_WEB_PROGRAMMATIONTYPE = "programmationType";
    private static final String JSON_CTES_WEB_CALENDARDAYOFFDAY = "calendarDayOffDay";
    private static final String JSON_CTES_WEB_CALENDARDAYOFFMONTH = "calendarDayOffMonth";

    /**
     * Its length is set once in the constructor, and the copy methods index the destination with
     * this length.
     */
    public IrrigationStation[] mStations;

    /**
     * Set only through the setter and by jsonDecode; resetAll, isReset, the copy methods and the
     * compare methods all ignore it.
     */
    private boolean justCreated = false;

    /**
     * Public and replaced by deleteProgram, so a reference taken earlier keeps pointing to the
     * previous array.
     */
    public IrrigationProgram[] mPrograms;

    // Saison, Calendrier
    public int[] mMonthWB;
    public int mTempoMasterValve; // minuteur avant ouverture vanne(s) pilote(s)

    public int mProgrammationType;

    /**
     * The value -1 in either field marks "no day off"; isReset treats any other value as a change
     * from the defaults.
     */
    public int mCalendarDayOffDay;
    public int mCalendarDayOffMonth;

    /**
     * Sets the number of programs only when the constructor runs; changing it afterwards does not
     * resize mPrograms.
     */
    public int irriMax = 12;

    /**
     * Constructeur
     * @param nbStations Nbre de vannes/stations
     */
    public IrrigationData(int nbStations)
    {
        // Dynamique, par rapport au nbre de stations
        mStations = new IrrigationStation[nbStations];

        // irriMax is already 12 here, because field initializers run before the constructor body.
        mPrograms = new IrrigationProgram[irriMax];

        for (int i = 0; i < mStations.length; i++)
        {
            mStations[i] = new IrrigationStation();
        }
        for (int j = 0; j < irriMax; j++)
        {
            mPrograms[j] = new IrrigationProgram();
        }

        // Twelve entries, one per month; resetAll below sets each one to 100.
        mMonthWB = new int[12];
        mTempoMasterValve = 2;

        mCalendarDayOffDay = -1;
        mCalendarDayOffMonth = -1;

        // mProgrammationType is set only here and by the decoders; resetAll leaves it unchanged.
        mProgrammationType = 0;

        justCreated = false;

        // Overwrites names, month budgets, delay and day-off fields with defaults, so
        // ApplicationStringSingleton must be able to resolve "programme" and "station" when the
        // object is built.
        this.resetAll();
    }

    /**
     * Tag JustCreated
     * @return boolean
     */
    public boolean isJustCreated() { return justCreated; }

    /***
     * Set justCreated bool
     * @param justcreated true or false
     */
    public void setJustCreated(boolean justcreated) { justCreated = justcreated; }


    /**
     * Reset all values to default
     */
    public void resetAll() {
        String name;

        for (int i = 0; i < mPrograms.length; i++) {
            mPrograms[i].resetAll();

            // Only the first three programs get a default name; for i = 1, (char) ('A' + 1) gives
            // 'B', so the name becomes "<programme> B".
            if (i < 3) {
                name = String.format("%s %s",
                        ApplicationStringSingleton.getStringResourceByName("programme"),
                        (char) ((int) 'A' + i));
                mPrograms[i].setName(name);
            }
            else
            {
                // Programmes créés sans nom : on réinitialise seulement l'ID
                if(!mPrograms[i].getId().isEmpty()) {
                    mPrograms[i].setId("");
                }
            }
        }

        for (int i = 0; i < mStations.length; i++)
        {
            // Every station is renamed "<station> n" with a 1-based n, so index 0 becomes
            // "<station> 1".
            mStations[i].resetAll();

            name = String.format("%s %d",
                    ApplicationStringSingleton.getStringResourceByName("station"),
                    i + 1);
            mStations[i].setName(name);
        }

        // The value 100 is the default monthly budget that isReset and both decoders also use.
        for (int i = 0; i < mMonthWB.length; i++) {
            mMonthWB[i] = 100;
        }

        mTempoMasterValve = 2;

        mCalendarDayOffDay = -1;
        mCalendarDayOffMonth = -1;
    }

    /**
     * Retourne la date de la dernière update (sur les programmes)
     * @return date de la dernière update
     */
    public long getLastUpdatedAt()
    {
        // Takes the largest getDateMillis over the named-program prefix; it returns 0 when no
        // program is named or when no date exceeds 0.
        long l = 0;

        // The bound is recomputed on every iteration, and it stops at the first unnamed program,
        // so later programs are never read.
        for (int i = 0; i < numberOfSettedWateringPrograms(); i++)
        {
            if (WFBLUtils.getDateMillis(mPrograms[i].getUpdatedAt()) > l)
                l = WFBLUtils.getDateMillis(mPrograms[i].getUpdatedAt());
        }

        return l;
    }

    /**
     * Retourne la date du dernier envoi (sur les programmes)
     * @return date du dernier envoi
     */
    public long getLastSentAt()
    {
        // Same scan as getLastUpdatedAt, applied to the sent dates.
        long l = 0;

        for (int i = 0; i < numberOfSettedWateringPrograms(); i++)
        {
            if (WFBLUtils.getDateMillis(mPrograms[i].getSentAt()) > l)
                l = WFBLUtils.getDateMillis(mPrograms[i].getSentAt());
        }

        return l;
    }


    /**
     * Vérifie si les paramètres de l'utilisateur sont aux valeurs par défaut
     * @return Retourne [true] si tout est par défaut, sinon [false]
     */
    public boolean isReset() {
        // b stays false until every check passes, so any early return reports "not default".
        boolean b = false;
        String name;

        for (int i = 0; i < mPrograms.length; i++) {
            if (!mPrograms[i].isReset())
                return b;
            // Mirrors resetAll: the first three programs must carry their default letter names,
            // and later ones must have an empty name.
            if (i < 3)
            {
                name = String.format("%s %s",
                        ApplicationStringSingleton.getStringResourceByName("programme"),
                        (char) ((int) 'A' + i));
                if (!name.equals(mPrograms[i].getName()))
                    return b;
            }
            else {
                if (!mPrograms[i].getName().isEmpty())
                    return b;
            }
        }

        for (int i = 0; i < mStations.length; i++)
        {
            if (!mStations[i].isReset())
                return b;

            name = String.format("%s %d",
                    ApplicationStringSingleton.getStringResourceByName("station"),
                    i + 1);
            if (!name.equals(mStations[i].getName()))
                return b;
        }

        for (int i = 0; i < mMonthWB.length; i++) {
            if (mMonthWB[i] != 100)
                return b;
        }

        // mTempoMasterValve and mProgrammationType are not part of this check.
        if ((mCalendarDayOffDay != -1) || (mCalendarDayOffMonth != -1))
            return b;

        b = true;

        return b;
    }

    /***
     * Copie des paramètres vers...
     * @param to destination
     */
    public void copyFieldsTo(IrrigationData to)
    {
        // The destination must have at least as many stations and programs as this object,
        // otherwise indexing it throws ArrayIndexOutOfBoundsException; justCreated is not copied.
        for (int i = 0; i < mStations.length; i++)
        {
            mStations[i].copyFieldsToValve(to.mStations[i]);
        }

        for (int i = 0; i < mPrograms.length ; i++) {
            mPrograms[i].copyFieldsToProgram(to.mPrograms[i]);
        }

        for (int i = 0; i < mMonthWB.length; i++)
        {
            to.mMonthWB[i] = mMonthWB[i];
        }

        to.mTempoMasterValve = mTempoMasterValve;

        to.mCalendarDayOffDay = mCalendarDayOffDay;
        to.mCalendarDayOffMonth = mCalendarDayOffMonth;
        to.mProgrammationType = mProgrammationType;
    }

    /**
     * Copies the same fields as copyFieldsTo except stations, which are left untouched in the
     * destination: their durations as well as their names.
     */
    public void copyFieldsWithoutStationsNameTo(IrrigationData to)
    {
        // Programmes
        for (int i = 0; i < mPrograms.length ; i++) {
            mPrograms[i].copyFieldsToProgram(to.mPrograms[i]); // le to est la 'destination'
        }
        for (int i = 0; i < mMonthWB.length; i++) { to.mMonthWB[i] = mMonthWB[i]; }

        to.mTempoMasterValve = mTempoMasterValve;

        to.mCalendarDayOffDay = mCalendarDayOffDay;
        to.mCalendarDayOffMonth = mCalendarDayOffMonth;

        to.mProgrammationType = mProgrammationType;
    }

    /***
     * Copie les noms des stations vers l'objet destination
     * @param to destination
     */
    public void copyStationsNameTo(IrrigationData to)
    {
        // Bounded by both lengths, so differing station counts are tolerated and extra destination
        // stations keep their names.
        for (int i = 0; i < mStations.length && i < to.mStations.length; i++)
            to.mStations[i].setName(mStations[i].getName());
    }

    /**
     * Retourne les différences entre deux "objets"
     * @param toCmp "objet" à comparer
     * @return [true] s'il une différence, sinon [false]
     */
    public boolean isProgramDifferent(IrrigationData toCmp)
    {
        // Starts at true so that a size mismatch or any early return reports a difference; only
        // reaching the end sets false. justCreated is not compared.
        boolean b = true;

        if (mStations.length == toCmp.mStations.length
                && mPrograms.length == toCmp.mPrograms.length)
        {
            for (int i = 0; i < mStations.length; i++)
            {
                if (mStations[i].isDifferent(toCmp.mStations[i])) { return b; }
            }

            for (int i = 0; i < mPrograms.length; i++) {
                if (mPrograms[i].isDifferent(toCmp.mPrograms[i])) { return b; }
            }

            // Assumes toCmp.mMonthWB has at least as many entries as this one; both hold 12 when
            // built by the constructor.
            for (int i = 0; i < mMonthWB.length; i++)
            {
                if (mMonthWB[i] != toCmp.mMonthWB[i])
                {
                    return b;
                }
            }

            if (mTempoMasterValve != toCmp.mTempoMasterValve) {
                return b;
            }

            if (mCalendarDayOffDay != toCmp.mCalendarDayOffDay) { return b; }
            if (mCalendarDayOffMonth != toCmp.mCalendarDayOffMonth) { return b; }

            if (mProgrammationType != toCmp.mProgrammationType) { return b; }


            b = false;
        }
        return b;
    }

    /***
     * JSON encode
     * @param jo JSONObject
     */
    public void jsonEncode(JSONObject jo)
    {
        // Writes into the caller's object rather than returning a new one; a JSONException is
        // rethrown unchecked.
        try {
            JSONArray jv = new JSONArray();
            for (int i = 0; i < mStations.length; i++) {
                JSONObject j = mStations[i].jsonEncode();
                jv.put(j);
            }
            jo.put(JSON_CTES_VALVES, jv);

            JSONArray jp = new JSONArray();
            for (int i = 0; i < mPrograms.length; i++) {
                JSONObject j = mPrograms[i].jsonEncode();
                jp.put(j);
            }
            jo.put(JSON_CTES_PROGRAMS, jp);

            JSONArray mwb = new JSONArray();
            for (int i = 0; i < mMonthWB.length; i++) {
                mwb.put(mMonthWB[i]);
            }
            jo.put(JSON_CTES_MONTHWB, mwb);

            jo.put(JSON_CTES_TMV, mTempoMasterValve);
            jo.put(JSON_CTES_CALENDARDAYOFFDAY, mCalendarDayOffDay);
            jo.put(JSON_CTES_CALENDARDAYOFFMONTH, mCalendarDayOffMonth);
            jo.put(JSON_CTES_PROGRAMMATIONTYPE, mProgrammationType);

            // ajout Justcreated
            jo.put(JSON_CTES_JUSTCREATED, justCreated);
        }
        catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    /***
     * JSON encode pour transferer les données vers IJC
     * @param jo JSONObject
     */
    public void jsonIJCEncode(JSONObject jo)
    {
        // Sends only station names, encodes programs with their web encoder, and omits
        // justCreated.
        try {
            JSONArray jv = new JSONArray();
            for (int i = 0; i < mStations.length; i++) {
                // seuls les noms des stations sont transmis
                jv.put(mStations[i].getName());
            }
            jo.put(JSON_CTES_WEB_VALVES, jv);

            JSONArray jp = new JSONArray();
            for (int i = 0; i < mPrograms.length; i++) {
                JSONObject j = mPrograms[i].jsonIJCEncode();
                jp.put(j);
            }
            jo.put(JSON_CTES_WEB_PROGRAMS, jp);

            JSONArray mwb = new JSONArray();
            for (int i = 0; i < mMonthWB.length; i++) {
                mwb.put(mMonthWB[i]);
            }
            jo.put(JSON_CTES_WEB_MONTHWB, mwb);
            jo.put(JSON_CTES_WEB_TMV, mTempoMasterValve);
            jo.put(JSON_CTES_WEB_CALENDARDAYOFFDAY, mCalendarDayOffDay);
            jo.put(JSON_CTES_WEB_CALENDARDAYOFFMONTH, mCalendarDayOffMonth);
            jo.put(JSON_CTES_WEB_PROGRAMMATIONTYPE, mProgrammationType);
        }
        catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    /***
     * JSON decode
     * @param jo JSONObject
     */
    public void jsonDecode(JSONObject jo) {
        // Everything sits in one try block, so the first missing or mistyped key silently stops
        // decoding. Fields handled before it keep their new values, and later ones keep their
        // previous values. If "valves" is missing, nothing at all is reset.
        String name;
        try {
            JSONArray jv = jo.getJSONArray(JSON_CTES_VALVES);

            // Stations are reset and given default names first, so stations beyond the JSON
            // array's length end up with defaults.
            for (int i = 0; i < mStations.length; i++) {
                mStations[i].resetAll();

                name = String.format("%s %d",
                        ApplicationStringSingleton.getStringResourceByName("station"),
                        i + 1);
                mStations[i].setName(name);
            }

            // Decodes only min(array length, station count) entries; an empty decoded name falls
            // back to the default "<station> n".
            for (int i = 0; i < jv.length() && i < mStations.length; i++) {
                JSONObject j = jv.getJSONObject(i);
                mStations[i].jsonDecode(j);

                name = mStations[i].getName();

                if (name == null || name.equals("")) {
                    name = String.format("%s %d",
                            ApplicationStringSingleton.getStringResourceByName("station"),
                            i + 1);
                    mStations[i].setName(name);
                }
            }

            JSONArray jp = jo.getJSONArray(JSON_CTES_PROGRAMS);

            // Programs are fully reset before decoding, and the first three get their letter names
            // back, so a short JSON array leaves the remaining programs at their defaults.
            for (int i = 0; i < mPrograms.length; i++)
            {
                mPrograms[i].resetAll(); // reset de tout

                if (i < 3) 
                {
                    name = String.format("%s %s",
                            ApplicationStringSingleton.getStringResourceByName("programme"),
                            (char) ((int) 'A' + i));
                    mPrograms[i].setName(name); // réinit le nom si déjà créé
                }
            }

            for (int i = 0; i < jp.length() && i < mPrograms.length; i++)
        {
            JSONObject j = jp.getJSONObject(i);
            mPrograms[i].jsonDecode(j);

            // An empty name is replaced only for the first three programs; later ones may stay
            // unnamed, and that shortens numberOfSettedWateringPrograms.
            if (i < 3) { // au delà ce sont des programmes créés
                name = mPrograms[i].getName();
                if (name == null || name.isEmpty()) {
                    name = String.format("%s %s",
                            ApplicationStringSingleton.getStringResourceByName("programme"),
                            (char) ((int) 'A' + i));
                    mPrograms[i].setName(name);
                }
            }
        }

            JSONArray wbm = jo.getJSONArray(JSON_CTES_MONTHWB);

            // Month budgets are reset to 100 first; with 8 values in the JSON, months 9 to 12 stay
            // at 100.
            for (int i = 0; i < mMonthWB.length; i++) {
                mMonthWB[i] = 100;
            }
            for (int i = 0; i < wbm.length() && i < mMonthWB.length; i++) {
                mMonthWB[i] = wbm.getInt(i);
            }
            mTempoMasterValve = jo.getInt(JSON_CTES_TMV);
            mCalendarDayOffDay = jo.getInt(JSON_CTES_CALENDARDAYOFFDAY);
            mCalendarDayOffMonth = jo.getInt(JSON_CTES_CALENDARDAYOFFMONTH);
            mProgrammationType = jo.getInt(JSON_CTES_PROGRAMMATIONTYPE);

            // Read last, so any missing earlier key leaves justCreated at its previous value.
            justCreated = jo.getBoolean(JSON_CTES_JUSTCREATED);

        }
        catch (JSONException je) {
        }
    }

    /***
     * JSON decode pour IJC
     * @param jo JSONObject
     */
    public void jsonIJCDecode(JSONObject jo) {
        // Each section has its own try block, so a missing or malformed key skips only that
        // section and the rest is still decoded.
        JSONArray jv;
        String name;

        // The reset runs outside the try, so even without a "stationsName" array every station
        // comes back with its default name.
        for (int i = 0; i < mStations.length; i++) {
            mStations[i].resetAll();

            name = String.format("%s %d",
                    ApplicationStringSingleton.getStringResourceByName("station"),
                    i + 1);
            mStations[i].setName(name);

        }
        try {
            jv = jo.getJSONArray(JSON_CTES_WEB_VALVES);
            // seuls les noms des stations sont reçus
            for (int i = 0; i < jv.length() && i < mStations.length; i++) {
                // A non-string element makes getString throw, which stops the loop; stations after
                // it keep the default names set above.
                mStations[i].setName(jv.getString(i));

                name = mStations[i].getName();

                if (name == null || name.equals("")) {
                    name = String.format("%s %d",
                            ApplicationStringSingleton.getStringResourceByName("station"),
                            i + 1);
                    mStations[i].setName(name);
                }
            }
        }
        catch (JSONException je) {
        }

        // Programs are always reset, even when the "programs" key is missing.
        for (int i = 0; i < mPrograms.length; i++)
        {
            mPrograms[i].resetAll(); // reset de TOUT donc
            if (i < 3)
            {
                name = String.format("%s %s",
                        ApplicationStringSingleton.getStringResourceByName("programme"),
                        (char) ((int) 'A' + i));
                mPrograms[i].setName(name); // réinit le nom si déjà créé
            }
        }

        try {
            JSONArray jp = jo.getJSONArray(JSON_CTES_WEB_PROGRAMS);
            for (int i = 0; i < jp.length() && i < mPrograms.length; i++)
            {
                JSONObject j = jp.getJSONObject(i);
                mPrograms[i].jsonIJCDecode(j);

                if (i < 3) { // au delà ce sont des programmes créés
                    name = mPrograms[i].getName();
                    if (name == null || name.isEmpty()) {
                        name = String.format("%s %s",
                                ApplicationStringSingleton.getStringResourceByName("programme"),
                                (char) ((int) 'A' + i));
                        mPrograms[i].setName(name);
                    }
                }
            }
        }
        catch (JSONException je) {
        }

        // Month budgets are always reset to 100 before the optional overwrite below.
        for (int i = 0; i < mMonthWB.length; i++) { // 12 mois
            mMonthWB[i] = 100;
        }

        try {
            JSONArray wbm = jo.getJSONArray(JSON_CTES_WEB_MONTHWB);
            for (int i = 0; i < wbm.length() && i < mMonthWB.length; i++) // 12 mois
            {
                mMonthWB[i] = wbm.getInt(i);
            }
        }
        catch (JSONException je) {
        }

        // Unlike the arrays, the scalars are not reset first: a missing key keeps the previous
        // value.
        try {
            mTempoMasterValve = jo.getInt(JSON_CTES_WEB_TMV);
        }
        catch (JSONException je) {
        }

        try {
            mCalendarDayOffDay = jo.getInt(JSON_CTES_WEB_CALENDARDAYOFFDAY);
        }
        catch (JSONException je) {
        }

        try {
            mCalendarDayOffMonth = jo.getInt(JSON_CTES_WEB_CALENDARDAYOFFMONTH);
        }
        catch (JSONException je) {
        }

        try {
            mProgrammationType = jo.getInt(JSON_CTES_WEB_PROGRAMMATIONTYPE);
        }
        catch (JSONException je) {
        }
    }
    /**
     * Retourne le temps en seconde d'arrosage pour une station donnée
     * @param i index de la station
     * @return durée du premier programme qui arrose la station, sinon 0
     */
    public int getEUWateringDurationForStationAtIndex(int i) {
        // Returns the duration of the first named program that gives station i a non-zero
        // duration. convertStationsToEUIIrri stores seconds, so a 5-minute station reads back as
        // 300. It returns 0 when no program waters the station.
        int d = 0;
        for (int j = 0; j < numberOfSettedWateringPrograms(); j++) {
            if (mPrograms[j].getDureeStation(i) != 0) {
                d = mPrograms[j].getDureeStation(i);
                break;
            }
        }
        return d;
    }

    /***
     * Retourne l'index du programme dans lequel la station donnée se trouve
     * @param i index de la station
     * @return index du programme, 0 par défaut
     */
    public int getEUProgramIndexForStationAtIndex(int i) {
        // Returns 0 both when program 0 holds the station and when no program does; pair it with
        // the duration method to tell the two cases apart.
        int j;
        for (j = 0; j < numberOfSettedWateringPrograms(); j++) {
            if (mPrograms[j].getDureeStation(i) != 0) {
                return j;
            }
        }
        return 0;
    }

    /***
     * Attache une station à un programme
     * @param i index de la station
     * @param duration durée du programme associé
     * @param programIndex index du programme
     */
    public void setEUProgramForStationAtIndex(int i, int duration, int programIndex) {
        // Keeps a station in at most one program: every program, named or not, is cleared except
        // programIndex. An out-of-range index or a duration of 0 removes the station from every
        // program.
        for (int j = 0; j < mPrograms.length; j++) {
            if (j == programIndex) {
                mPrograms[j].setDureeStation(i, duration);
            } else {
                mPrograms[j].setDureeStation(i, 0);
            }
        }
    }

    /***
     * Retourne le nombre de programmes d'arrosage settés
     * @return nombre de programmes nommés consécutifs
     */
    public int numberOfSettedWateringPrograms() {
        // Counts the leading run of programs that are non-null and named. With names "A", "B", ""
        // and "X", the result is 2, because the scan stops at the first gap.
        int i;
        for (i = 0; i < mPrograms.length; i++) {
            if (mPrograms[i] == null || mPrograms[i].getName().isEmpty()) {
                return i;
            }
        }
        return mPrograms.length;
    }


    /**
     * Converti le mode station en program European
     */
    public void convertStationsToEUIIrri()
    {
        // Rewrites program durations from each station's own program index and duration; a station
        // whose index matches no program ends up with 0 in every program.
        int j, indiceProg;

        for (int i = 0; i < mStations.length; i++)
        {
            // On recupere l'indice du program contenant la vanne i
            indiceProg = mStations[i].getPgm();

            // Boucle sur les programmes
            // A chaque station, on met le bon temps pour la vanne dans son programme, et 0 pour les autres
            for (j = 0; j < mPrograms.length; j++)
            {
                if (j == indiceProg)
                {
                    // The factor 60 converts the station's minutes to seconds, so 10 minutes
                    // becomes 600.
                    mPrograms[j].setDureeStation(i, mStations[i].getDuration() * 60); // minutes -> secondes
                }
                else
                {
                    mPrograms[j].setDureeStation(i, 0);
                }
            }
        }
    }

    /**
     * Compare les noms des stations de deux objets du même type
     * @param toCompare objet à comparer
     * @return true si différences, false sinon
     */
    public boolean areStationsNameDifferent(IrrigationData toCompare)
    {
        // Compares names only, up to the shorter station array; extra stations on either side are
        // ignored.
        for (int i = 0; i < mStations.length && i < toCompare.mStations.length; i++)
        {
            if (!(toCompare.mStations[i].getName().equals(mStations[i].getName()))) // uniquement le nom
                return true;
        }

        return false;
    }

    /***
     * Compare deux "objets" (sans les stations)
     * @param toCmp "objet" à comparer
     * @return true si différence sinon false
     */
    public boolean isProgrammingDifferent(IrrigationData toCmp)
    {
        // Same comparison as isProgramDifferent without stations; only the program counts must
        // match, and a mismatch reports a difference.
        boolean b = true;

        if ( mPrograms.length == toCmp.mPrograms.length)
        {

            for (int i = 0; i < mPrograms.length; i++) {
                if (mPrograms[i].isDifferent(toCmp.mPrograms[i]))
                    return b;
            }

            for (int i = 0; i < mMonthWB.length; i++)
            { if (mMonthWB[i] != toCmp.mMonthWB[i]) return b ; }

            if (mTempoMasterValve != toCmp.mTempoMasterValve) {
                return b ;
            }

            if (mCalendarDayOffDay != toCmp.mCalendarDayOffDay) { return b ; }
            if (mCalendarDayOffMonth != toCmp.mCalendarDayOffMonth) { return b ; }

            if (mProgrammationType != toCmp.mProgrammationType) { return b ; }

            b = false;
        }
        return b;
    }

    /***
     * Supprime un programme et décale les suivants
     * @param index index du programme à supprimer
     */
    public void deleteProgram(int index)
    {
        // Builds a new array of the same length: entries before index stay, later ones shift down
        // by one, and a fresh empty program fills the last slot. With 12 programs and index 2,
        // temp[2..10] receives old[3..11] and temp[11] is new. An index at or past the end leaves
        // the order unchanged, and a negative index drops program 0. Names are not reassigned, so
        // after deleting index 0 the former "B" program sits first with its old name.
        IrrigationProgram[] temp = new IrrigationProgram[mPrograms.length];

        for (int i = 0; i < mPrograms.length; i++)
        {
            if (i < index)
                temp[i] = mPrograms[i];
            else if (i + 1 < mPrograms.length)
                temp[i] = mPrograms[i + 1];
            else temp[i] = new IrrigationProgram();
        }
        // Replaces the reference; the previous array itself is not modified.
        mPrograms = temp;
    }
}
