package fr.welmevio.wfblbases;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fixed table of 8 slots, indexed 0 to 7. Each slot holds a type, an output count, a serial
 * number and a name.
 */
public class  MBTableauAssociation {
    final static private String JSON_CTES_WFXPX = "wfxpx";
    final static private String JSON_CTES_MTYPE = "mtype";
    final static private String JSON_CTES_MNBOUT = "mnbout";
    final static private String JSON_CTES_NAME = "name";
    final static private String JSON_CTES_MSN = "msn";

    private int[] mTblType = new int[8]; // Type de bus
    private int[] mTblNbOut = new int[8]; // Nb de sorties de ce bus
    private String[] mTblSN = new String[8]; // N° de série
    private String[] mTblNom = new String[8]; // Nom du bus

    /**
     * Getter de mTblType
     *
     * @param iIP de l'IP concernée par le changement (0 à 7)
     */
    public int getType(int iIP) {
        // Out-of-range indices return 0 instead of throwing. The setters ignore them.
        int retValue = 0;
        if (iIP>= 0 && iIP<8)
        {
            retValue = mTblType[iIP];
        }
        return retValue;
    }
    /**
     * Setter de mTblType
     *
     * @param iIP de l'IP concernée par le changement (0 à 7)
     * @param type de l'IP concernée par le changement (0xF0 WFM30 mbwf / 0xF1 WF30 mon module de controle WF31 mon module de controle / donnees au format nn000 ou donne le nombre de sorties et réseau Viameca si il est présent)
     */
    public void setType(int iIP, int type) {
        if (iIP>= 0 && iIP<8) { mTblType[iIP]=type; }
    }

    /**
     * Getter de mTblNbOut
     *
     * @param iIP de l'IP concernée par le changement (0 à 7)
     */
    public int getNbOut(int iIP) {
        int retValue = 0;
        if (iIP>= 0 && iIP<8)
        {
            retValue = mTblNbOut[iIP];
        }
        return retValue;
    }
    /**
     * Setter de mTblNbOut
     *
     * @param iIP de l'IP concernée par le changement (0 à 7)
     * @param nbOut nombre de sorties
     */
    public void setNbOut(int iIP, int nbOut) {
        if (iIP>= 0 && iIP<8) { mTblNbOut[iIP]=nbOut; }
    }

    /**
     * Getter de mTblSN
     *
     * @param iIP de l'IP concernée par le changement (0 à 7)
     */
    public String getSN(int iIP) {
        // Out-of-range indices return an empty string.
        String retValue = "";
        if (iIP>= 0 && iIP<8)
        {
            retValue = mTblSN[iIP];
        }
        return retValue;
    }
    /**
     * Setter de mTblSN
     *
     * @param iIP de l'IP concernée par le changement (0 à 7)
     * @param msn numero de serie
     */
    public void setSN(int iIP, String msn) {
        if (iIP>= 0 && iIP<8) { mTblSN[iIP]=msn; }
    }
    /**
     * Contient le numéro de série indiqué?
     *
     * @param sn Numéro de série
     * @return True si la table contient le numéro de série
     */
    public boolean containsSN(String sn) {
        boolean rlt = false;
        for (int i=0; i<mTblSN.length; i++) {
            // A null serial stored through setSN would throw NullPointerException here. The sn
            // argument itself may be null, and it then matches nothing.
            if(mTblSN[i].equals(sn)) {
                rlt = true;
                break;
            }
        }
        return rlt;
    }

    /**
     * Getter de mTblNom
     *
     * @param iIP de l'IP concernée par le changement (0 à 7)
     */
    public String getNom(int iIP) {
        String retValue = "";
        if (iIP>= 0 && iIP<8)
        {
            retValue = mTblNom[iIP];
        }
        return retValue;
    }
    /**
     * Setter de mTblNom
     *
     * @param iIP de l'IP concernée par le changement (0 à 7)
     * @param nom nom de l'IP
     */
    public void setNom(int iIP, String nom) {
        if (iIP>= 0 && iIP<8) { mTblNom[iIP]=nom; }
    }

    /**
     * Constructeur
     */
    public MBTableauAssociation() {
        doReset();
    }
    /**
     * Réinitialisation des valeurs du tableau d'association
     */
    public void doReset()
    {
        for (int i=0;i<8;i++)
        {
            // 0xF2 is the default type for every slot after a reset.
            mTblType[i] = 0xF2;
            mTblNbOut[i] = 0;
            mTblSN[i] = "";
            mTblNom[i] = "";
        }
    }
    /**
     * Attribution des champs du tableau d'association vers un objet destination
     * @param to objet destination des champs du tableau d'association
     */
    public void copyFieldsTo(MBTableauAssociation to)
    {
        // This is an element-wise copy, so the two tables never share arrays.
        for (int i=0;i<8;i++)
        {
            to.mTblType[i]  = mTblType[i];
            to.mTblNbOut[i] = mTblNbOut[i];
            to.mTblSN[i] = mTblSN[i];
            to.mTblNom[i] = mTblNom[i];
        }
    }

    /**
     * Encodage du tableau d'association en JSON
     * @param jo JSONObject dans lequel ajouter le tableau d'association
     */
    public void jsonEncode(JSONObject jo)
    {
        try {
            // The array always has exactly 8 entries, empty slots included, under the key "wfxpx".
            JSONArray TblWFXIP = new JSONArray();
            for(int i=0; i<8; i++) {
                JSONObject joUnIP = new JSONObject();
                joUnIP.put(JSON_CTES_MTYPE, mTblType[i]);
                joUnIP.put(JSON_CTES_MNBOUT, mTblNbOut[i]);
                joUnIP.put(JSON_CTES_MSN, mTblSN[i]);
                joUnIP.put(JSON_CTES_NAME, mTblNom[i]);
                TblWFXIP.put(joUnIP);
            }
            jo.put(JSON_CTES_WFXPX, TblWFXIP);
        } catch(org.json.JSONException ignored) {}
    }

    /**
     * Décodage depuis du JSON du tableau d'association
     * @@param jo JSONObject à parser
     */
    public void jsonDecode(JSONObject jo)
    {
        try {
            // A missing "wfxpx" key leaves the table unchanged.
            JSONArray jsonST = jo.optJSONArray(JSON_CTES_WFXPX);
            if (jsonST!=null) {
                for (int i = 0; i < jsonST.length(); i++) {
                    // Entries past the eighth are still read and cast but not stored. A non-object
                    // entry throws ClassCastException, which the catch block does not handle.
                    JSONObject joIP = (JSONObject)jsonST.get(i);
                    if (i < 8) {
                        // A missing key aborts the whole decode, leaving earlier slots updated and
                        // later ones as they were.
                        mTblType[i] = joIP.getInt(JSON_CTES_MTYPE);
                        mTblNbOut[i] = joIP.getInt(JSON_CTES_MNBOUT);
                        mTblSN[i] = joIP.getString(JSON_CTES_MSN);
                        mTblNom[i] = joIP.getString(JSON_CTES_NAME);
                    }
                }
            }
        } catch(org.json.JSONException ignored) {}
    }
}
