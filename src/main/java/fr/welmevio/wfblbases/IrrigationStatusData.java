package fr.welmevio.wfblbases;

/**
 * Live irrigation status, plus one anomaly flag per station.
 */
public class IrrigationStatusData {
    /**
     * 0xFF means the OFF mode is not set. Any other accepted value lies in 0 to 15.
     */
    private int mOffState = 0xFF;   // état du mode OFF de l'arrosage
    private boolean mOrgManuel = false;
    private int mEncoursPgm = 0;
    private int mEncoursStation = 0;
    private int mDureeRestante = 0;
    private boolean mSensorAlert = false;
    private boolean[] mStationAnomaly;

    /**
     * Getter de mOffState
     * @return mOffState
     */
    public int getOffState() {
        return mOffState;
    }
    /**
     * Setter de mOffState
     * @param offState état du mode OFF => valeur ou 0xFF
     */
    public void setOffState(int offState) {
        // Values outside 0 to 15 that are not 0xFF are ignored silently, and the previous state is
        // kept.
        if ( (offState >= 0) && (offState <= 15) || (offState == 0xFF) ) {
            mOffState = offState;
        }
    }

    /**
     * Getter de mOrgManuel
     * @return mOrgManuel
     */
    public boolean getOrgManuel() {
        return mOrgManuel;
    }
    /**
     * Setter de mOrgManuel
     * @param bOrgManuel état de l'organisation d'une action manuelle
     */
    public void setOrgManuel(boolean bOrgManuel) {
        mOrgManuel = bOrgManuel;
    }

    /**
     * Getter de mEncoursPgm
     * @return mEncoursPgm
     */
    public int getEncoursPgm() {
        return mEncoursPgm;
    }
    /**
     * Setter de mEncoursPgm
     * @param encoursPgm programme en cours
     */
    public void setEncoursPgm(int encoursPgm) {
        mEncoursPgm = encoursPgm;
    }

    /**
     * Getter de mEncoursStation
     * @return mEncoursStation
     */
    public int getEncoursStation() {
        return mEncoursStation;
    }
    /**
     * Setter de mEncoursStation
     * @param encoursStation numéro de la station en cours
     */
    public void setEncoursStation(int encoursStation) {
        mEncoursStation = encoursStation;
    }

    /**
     * Getter de mDureeRestante
     * @return mDureeRestante
     */
    public int getDureeRestante() {
        return mDureeRestante;
    }
    /**
     * Setter de mDureeRestante
     * @param dureeRestante durée restante
     */
    public void setDureeRestante(int dureeRestante) {
        mDureeRestante = dureeRestante;
    }

    /**
     * Getter de mSensorAlert
     * @return mSensorAlert
     */
    public boolean getSensorAlert() { return mSensorAlert; }
    /**
     * Setter de mSensorAlert
     * @param sensorAlert alerte capteur
     */
    public void setSensorAlert(boolean sensorAlert) { mSensorAlert = sensorAlert; }

    /**
     * Est ce qu'une anomalie a été relevée sur au moins une station
     * @return boolean
     */
    public boolean hasAnomaly() {
        boolean bAnomaly = false;
        for (int i = 0; i < mStationAnomaly.length; i++) {
            if (mStationAnomaly[i]) {
                bAnomaly = true;
                break;
            }
        }
        return bAnomaly;
    }
    /**
     * Getter de mStationAnomaly
     * @param iStation numéro de la station
     * @return mStationAnomaly
     */
    public boolean getStationAnomaly(int iStation) {
        boolean rlt=false;
        // Only the upper bound is checked. A negative index throws ArrayIndexOutOfBoundsException.
        if (iStation < mStationAnomaly.length) {
            rlt = mStationAnomaly[iStation];
        }
        return rlt;
    }
    /**
     * Setter de mStationAnomaly
     * @param iStation numéro de la station
     * @param anomaly anomalie de la station
     */
    public void setStationAnomaly(int iStation, boolean anomaly) {
        // Indices at or past the station count are ignored. A negative index throws.
        if (iStation < mStationAnomaly.length) {
            mStationAnomaly[iStation] = anomaly;
        }
    }

    /**
     * Constructeur
     * @param nbStations Nombre de stations
     */
    public IrrigationStatusData(int nbStations){
        // Java already initializes boolean arrays to false. nbStations must be non-negative, or
        // construction throws.
        mStationAnomaly = new boolean [nbStations];
        for (int i=0; i<mStationAnomaly.length; i++)
        {
            mStationAnomaly[i]=false;
        }
    }

    /**
     * Réinitialisation sans alarme
     */
    public void resetEnCoursSansAlarme() {
        // Unlike resetEnCours, this keeps the sensor alert and the station anomalies.
        mOrgManuel = false;
        mEncoursPgm = 0;
        mEncoursStation = 0;
        mDureeRestante = 0;
    }
    /**
     * Réinitialisation en cours
     */
    public void resetEnCours() {
        mOrgManuel = false;
        mEncoursPgm = 0;
        mEncoursStation = 0;
        mDureeRestante = 0;
        mSensorAlert = false;
        for (int i=0; i<mStationAnomaly.length; i++)
        {
            mStationAnomaly[i]=false;
        }
    }
    /**
     * Réinitialisation anomalie de station
     */
    public void ResetStationAnomaly() {
        for (int i=0; i<mStationAnomaly.length; i++)
        {
            mStationAnomaly[i]=false;
        }
    }

    /**
    * Copie des champs vers un objet destination
    * @param to objet destination
    */
    public void copyFieldsTo(IrrigationStatusData to) {
        to.setOffState(mOffState);
        to.setOrgManuel(mOrgManuel);
        to.setEncoursPgm(mEncoursPgm);
        to.setEncoursStation(mEncoursStation);
        to.setDureeRestante(mDureeRestante);
        to.setSensorAlert(mSensorAlert);

        // Copying iterates over the source length. If the destination has fewer stations, the
        // extra entries are dropped by its setter.
        for (int i=0; i<mStationAnomaly.length; i++)
        {
            to.setStationAnomaly(i, mStationAnomaly[i]);
        }
    }
}
