/*
 * Reads and writes a module's irrigation configuration, made of three programs plus one entry per
 * output station, through its irricfg endpoint. For POST, constituePOST turns an IrrigationData
 * into {"programs":[...],"stations":[...]} using ecritProgramme and ecritStation. For GET and POST
 * replies, litReponse parses the same two arrays back into mParent.mIDToUse with litProgramme and
 * litStation, fills in default names and calls convertStationsToEUIIrri. Program ids are 0-based
 * and station numbers 1-based in the JSON, and day masks go through WFBLUtils.week07to71 on write
 * and week71to07 on read.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.WFBLUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Classe gérant l'interrogation de l'url dédiée à la configuration
 * d'irrigation (programmes et stations)
 */

public class URLIrricfg extends BaseGestionURL {
    /**
     * Constructeur basique : on ne fait que mettre des infos en necessitant pas le traitement (background)
     *
     * @param Parent (input) Le HTTP_BaseLink appelant
     */
    public URLIrricfg(HTTP_BaseLink Parent, Handler clientNotificationHandler) {
        super(Parent, clientNotificationHandler);
        mTAG = URLIrricfg.class.getSimpleName();
        mCodeURL = 12;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#constitueGET()
     */
    protected boolean constitueGET() {
        return true;
    }

    /**
     * Builds one program object with the given id. The days mask goes through week07to71 and is
     * kept to its low 8 bits (0 to 255), and every start time in the program's array is sent in
     * order. Returns null on any exception, which constituePOST treats as a failure.
     */
    private JSONObject ecritProgramme(int iD, IrrigationProgram toWr) {

        JSONObject pgm = new JSONObject();
        try {
            pgm.put("id", iD);
            pgm.put("wb", toWr.getWaterBudget());
            pgm.put("cycle", toWr.getCycle());
            int days = WFBLUtils.week07to71(toWr.getWeekDays()) & 0xFF;
            pgm.put("days", days);
            pgm.put("nbdays", toWr.getPeriodLength());
            pgm.put("synchro", toWr.getSynchroDay());

            JSONArray TblST = new JSONArray();
            int[] ST = toWr.getStartTimes();
            for (int i = 0; i < ST.length; i++) {
                TblST.put(ST[i]);
            }
            pgm.put("st", TblST);
        } catch (Exception ignored) {
            pgm = null;
        }
        return pgm;
    }

    /**
     * Builds the entry for station index iD, where "s" is 1-based, so index 0 is sent as 1. The
     * name comes from mStations[iD], while the program and the duration come from the EU
     * accessors.
     */
    private JSONObject ecritStation(int iD, IrrigationData toWr) {

        JSONObject station = new JSONObject();
        try {
            station.put("s", iD + 1);
            station.put("n", toWr.mStations[iD].getName());
            // on stock les numero de pgrm dans l'ordre depart
            station.put("p", toWr.getEUProgramIndexForStationAtIndex(iD));
            // The duration is split by 3600 and then by 60 and written as HH:MM with the seconds
            // dropped, e.g. 5430 gives "01:30"; litStation reads "01:30" back as 90 (hours*60 +
            // minutes).
            String utilStr = String.format("%02d:%02d", toWr.getEUWateringDurationForStationAtIndex(iD) / 3600, (toWr.getEUWateringDurationForStationAtIndex(iD) % 3600) / 60);
            station.put("t", utilStr);
        } catch (Exception ignored) {
            station = null;
        }
        return station;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#constituePOST(java.lang.Object)
     */
    protected boolean constituePOST(Object commande) {

        /* en POST on transmet la liste des programmes et des stations
         */
        boolean bRlt = true;
        try {
            // A null command, a command of the wrong type or a null mMDToUse throws inside the
            // try, and the method returns false.
            IrrigationData toWrite = (IrrigationData) commande;

            // liste des programmes
            JSONArray TblPgmes = new JSONArray();
            // liste des stations
            JSONArray TblStations = new JSONArray();
            JSONObject jsonTo = new JSONObject();

            // recupere les programmes
            for (int i = 0; i < 3; i++) {
                // Programs 0, 1 and 2 are always sent, so mPrograms needs at least three entries.
                // The first program that fails stops the loop and leaves bRlt false.
                if (bRlt) {
                    // on stock le pgm à la place indice dans le tableau
                    JSONObject pgmToWr = ecritProgramme(i, toWrite.mPrograms[i]);
                    if (pgmToWr != null)
                        TblPgmes.put(pgmToWr);
                    else
                        bRlt = false;
                } else
                    break;
            }

            // recupere les stations
            for (int i = 0; i < mParent.mMDToUse.getNbOut(); i++) {
                // One station is sent per output reported by mMDToUse.getNbOut(), e.g. 4 outputs
                // send stations 1 to 4. This loop also stops at once if a program has already
                // failed.
                if (bRlt) {
                    // EU
                    JSONObject stationToWr = ecritStation(i, toWrite);
                    if (stationToWr != null)
                        TblStations.put(stationToWr);
                    else
                        bRlt = false;
                } else
                    break;

            }

            // mPostRequest is written only when every program and every station was built, so a
            // failure leaves the previous body unchanged.
            if (bRlt) {
                jsonTo.put("programs", TblPgmes);
                jsonTo.put("stations", TblStations);
                mPostRequest = jsonTo.toString();
            }
        } catch (Exception ex) {
            bRlt = false;
        }

        return bRlt;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#donneURL()
     */
    protected String donneURL() {
        String result = "";
        try {
            if (mParent.mCDToUse != null && mParent.mMDToUse != null) {
                // Types 250 and 242 append SN characters 4 to 9 to the path. A shorter SN throws,
                // is logged and gives the empty URL, as does a null mCDToUse or mMDToUse.
                if (mParent.mMDToUse.getType() == 250 || mParent.mMDToUse.getType() == 242) {
                    // on ajoute une partie du msn du module
                    String SNToAdd = mParent.mMDToUse.getSN().substring(4, 10);
                    if (!mbUseServeur)
                        result = "http://" + mParent.mCDToUse.getAddress() + "/v1/module/" + mParent.mMDToUse.getIDWeb() + "/irricfg/" + SNToAdd;
                    else
                        result = mURLServeurStr + "/api/module/" + mParent.mMDToUse.getIDWeb() + "/irricfg/" + SNToAdd;
                } else {
                    // le reste...
                    if (!mbUseServeur)
                        result = "http://" + mParent.mCDToUse.getAddress() + "/v1/module/" + mParent.mMDToUse.getIDWeb() + "/irricfg";
                    else
                        result = mURLServeurStr + "/api/module/" + mParent.mMDToUse.getIDWeb() + "/irricfg";
                }
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(mTAG, "donneURL", ex, 0);
        }
        return result;
    }

    /**
     * Updates, in place, the program at the index given by its "id". Ids 0 to 2 are applied; any
     * other id is skipped but still returns true. A missing id, an unparsable number or a missing
     * "st" array returns false. Fields absent from the reply keep their current values.
     */
    private boolean litProgramme(JSONObject jsoPgme, IrrigationProgram[] tabPgmes) {
        boolean bRlt = false;
        try {
            String[] utilRead = new String[1];
            bRlt = Utils.getJSONValue(jsoPgme, "id", utilRead);
            if (bRlt) {
                // on va stocker le pgme numero ID à l'indice ID de notre tableau
                int id = Integer.parseInt(utilRead[0]);
                if (id >= 0 && id < 3) {
                    IrrigationProgram pgmeLu = tabPgmes[id];

                    if (Utils.getJSONValue(jsoPgme, "wb", utilRead))
                        pgmeLu.setWaterBudget(Integer.parseInt(utilRead[0]));

                    if (Utils.getJSONValue(jsoPgme, "cycle", utilRead))
                        pgmeLu.setCycle(Integer.parseInt(utilRead[0]));

                    // Days arrive in the week71 layout and are stored after week71to07, the
                    // reverse of the conversion ecritProgramme applies.
                    if (Utils.getJSONValue(jsoPgme, "days", utilRead)) {
                        int days = Integer.parseInt(utilRead[0]);
                        int days07 = WFBLUtils.week71to07(days);
                        pgmeLu.setWeekDays(days07);
                    }

                    if (Utils.getJSONValue(jsoPgme, "nbdays", utilRead))
                        pgmeLu.setPeriodLength(Integer.parseInt(utilRead[0]));

                    if (Utils.getJSONValue(jsoPgme, "synchro", utilRead))
                        pgmeLu.setSynchroDay(Integer.parseInt(utilRead[0]));


                    JSONArray jsonST = jsoPgme.getJSONArray("st");
                    if (jsonST != null) {
                        // Room for eight start times; more than eight in the response overflows
                        // the array and the program fails. Times not sent stay unused (-1).
                        int[] tabST = {-1, -1, -1, -1, -1, -1, -1, -1};
                        for (int i = 0; i < jsonST.length(); i++) {
                            int st = jsonST.getInt(i);
                            tabST[i] = st;
                        }
                        pgmeLu.setStartTimes(tabST);
                    }

                    pgmeLu.copyFieldsToProgram(tabPgmes[id]);
                }
            }
        } catch (Exception ex) {
            bRlt = false;
        }
        return bRlt;
    }

    /**
     * Updates the station whose 1-based "s" number matches, e.g. "s":3 edits tabStation[2]. A
     * number of 0 or one past the array end returns false, unlike litProgramme, which skips
     * out-of-range ids. An empty name leaves the current name in place.
     */
    private boolean litStation(JSONObject jsoStation, IrrigationStation[] tabStation) {
        boolean bRlt = false;
        try {
            String[] utilRead = new String[1];
            bRlt = Utils.getJSONValue(jsoStation, "s", utilRead);
            if (bRlt) {
                // on va stocker la station numero ID à l'indice ID-1 de notre tableau
                int id = Integer.parseInt(utilRead[0]);
                id--;
                if (id >= 0 && id < tabStation.length) {
                    IrrigationStation stationLue = tabStation[id];

                    if (Utils.getJSONValue(jsoStation, "n", utilRead)) {
                        if (!utilRead[0].equals(""))
                            stationLue.setName(utilRead[0]);
                    }

                    if (Utils.getJSONValue(jsoStation, "p", utilRead))
                        stationLue.setPgm(Integer.parseInt(utilRead[0]));

                    // The time must be two-digit hours, one separator character and then the
                    // minutes, e.g. "01:30" becomes 90. A value such as "1:30" fails to parse, and
                    // the method returns false.
                    if (Utils.getJSONValue(jsoStation, "t", utilRead)) {
                        int heures = Integer.parseInt(utilRead[0].substring(0, 2));
                        int minutes = Integer.parseInt(utilRead[0].substring(3));
                        stationLue.setDuration(heures * 60 + minutes);
                    }

                    stationLue.copyFieldsToValve(tabStation[id]);
                } else
                    bRlt = false;
            }
        } catch (Exception ex) {
            bRlt = false;
        }

        return bRlt;
    }


    /**
     * Used by both the GET and POST readers. An "error" key returns its value as the code.
     * Unparsable JSON, a missing "programs" or "stations" array, or a non-numeric error value
     * gives 19. If mIDToUse is null, only the "error" check is made and 200 is returned.
     */
    private int litReponse(String s) {

        int errorCode = 19;
        try {
            errorCode = 200;
            boolean bRlt = true;

            // on parse la reponse
            JSONObject jsonObj = new JSONObject(s);
            // pour tests des valeurs
            String[] utilRead = new String[1];
            if (!Utils.getJSONValue(jsonObj, "error", utilRead)) {
                // tt est OK, on va lire les programmes et les stations
                if (mParent.mIDToUse != null) {
                    JSONArray jsonPgmes = jsonObj.getJSONArray("programs");
                    if (jsonPgmes != null) {
                        // recupere les programmes
                        for (int i = 0; i < jsonPgmes.length(); i++) {
                            // bRlt is shared by the program loop and the station loop, so after
                            // the first program that fails, no station is read either.
                            if (bRlt) {
                                JSONObject jsontab = (JSONObject) jsonPgmes.get(i);
                                // on stocke dans le tableau des programmes à l'indice
                                // basé sur le numéro du programme
                                bRlt = litProgramme(jsontab, mParent.mIDToUse.mPrograms);
                            } else
                                break;
                        }

                        // on met un nom par défaut aux programmes qui n'en ont pas
                        for (int i = 0; i < mParent.mIDToUse.mPrograms.length; i++) {
                            // Only the first three programs get a default name: the "programme"
                            // resource followed by a letter, e.g. index 1 gives "<programme> B".
                            // Names already set are written back unchanged.
                            if (i >= 0 && i < 3) {
                                String DefaultName = mParent.mIDToUse.mPrograms[i].getName();
                                if (DefaultName == null || DefaultName.equals(""))
                                    DefaultName = String.format("%s %s", ApplicationStringSingleton.getStringResourceByName("programme"), (char) ('A' + i));

                                mParent.mIDToUse.mPrograms[i].setName(DefaultName);
                            }
                        }
                    }

                    JSONArray jsonStations = jsonObj.getJSONArray("stations");
                    if (jsonStations != null) {
                        // recupere les stations
                        for (int i = 0; i < jsonStations.length(); i++) {
                            if (bRlt) {
                                JSONObject jsontab = (JSONObject) jsonStations.get(i);
                                bRlt = litStation(jsontab, mParent.mIDToUse.mStations);
                            } else
                                break;
                        }

                        // comme pour les programmes, on met un nom par défaut
                        // aux stations qui n'en ont pas
                        for (int i = 0; i < mParent.mIDToUse.mStations.length; i++) {
                            // Default station names are numbered from 1, matching the 1-based "s"
                            // numbers, and they cover every slot of mStations, not only the
                            // stations present in the reply.
                            String DefaultName = mParent.mIDToUse.mStations[i].getName();
                            if (DefaultName == null || DefaultName.equals(""))
                                DefaultName = String.format("%s %d", ApplicationStringSingleton.getStringResourceByName("station"), i + 1);
                            mParent.mIDToUse.mStations[i].setName(DefaultName);
                        }
                    }

                    // copie les données dans les stations
                    mParent.mIDToUse.convertStationsToEUIIrri();

                    // errorcode : si une des actions ci dessus n'a pas fonctionné : on retourne une erreur interne
                    if (!bRlt) {
                        // By the time this runs, convertStationsToEUIIrri has already been called,
                        // so values read before the failure stay in mIDToUse while the caller gets
                        // 19.
                        errorCode = 19;
                    }
                }
            } else {
                int err = Integer.parseInt(utilRead[0]);
                errorCode = err;
            }
        } catch (Exception ex) {
            errorCode = 19;
        }
        return errorCode;
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#litReponseGET(java.lang.String)
     */
    protected int litReponseGET(String s) {
        // GET and POST replies are both parsed as a full configuration, so both go through
        // litReponse.
        return litReponse(s);
    }

    /* (non-Javadoc)
     * @see fr.welmevio.httplink.BaseGestionURL#litReponsePOST(java.lang.String)
     */
    protected int litReponsePOST(String s) {
        return litReponse(s);
    }
}
