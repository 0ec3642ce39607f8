package fr.welmevio.wfblbases;

/**
 * State of a bus detection, together with the product it found.
 */
public class MBStatusData {
    private boolean mDetection_EnCours;
    private int mDetection_Categorie;
    private String mDetected_Type;
    private String mDetected_MSN;
    private String mDetected_Nom;

    /**
     * Getter de mDetection_EnCours
     * @return mDetection_EnCours
     */
    public boolean getDetectionEnCours() {
        return mDetection_EnCours;
    }
    /**
     * Setter de mDetection_EnCours
     * @param detectionEnCours détection en cours (true=oui / false=non)
     */
    public void setDetectionEnCours(boolean detectionEnCours) {
        mDetection_EnCours = detectionEnCours;
    }

    /**
     * Getter de mDetection_Categorie
     * @return mDetection_Categorie
     */
    public int getCategorieDetectee() {
        return mDetection_Categorie;
    }
    /**
     * Setter de mDetection_Categorie
     *
     * @param categorieDetectee Categorie de bus à detecter
     */
    public void setCategorieDetectee(int categorieDetectee) {
        mDetection_Categorie = categorieDetectee;
    }

    /**
     * Getter de mDetected_Type
     * @return mDetected_Type
     */
    public String getDetectedType() {
        return mDetected_Type;
    }
    /**
     * Setter de mDetected_Type
     * @param detectedType type de bus
     */
    public void setDetectedType(String detectedType) {
        mDetected_Type = detectedType;
    }

    /**
     * Getter de mDetected_MSN
     * @return mDetected_MSN
     */
    public String getDetectedMSN() {
        return mDetected_MSN;
    }
    /**
     * Setter de mDetected_MSN
     * @param detectedMSN numéro de série
     */
    public void setDetectedMSN(String detectedMSN) {
        mDetected_MSN = detectedMSN;
    }

    /**
     * Getter de mDetected_Nom
     * @return mDetected_Nom
     */
    public String getDetectedNom() {
        return mDetected_Nom;
    }
    /**
     * Setter de mDetected_Nom
     * @param detectedNom nom du bus
     */
    public void setDetectedNom(String detectedNom) {
        mDetected_Nom = detectedNom;
    }

    /**
     * Constructeur
     */
    public MBStatusData() {
        doReset();
    }

    /**
     * Réinitialisation des données
     */
    public void doReset() {
        mDetection_EnCours = false;
        // The default detection category is 1, not 0.
        mDetection_Categorie = 1;
        mDetected_Type = "";
        mDetected_MSN = "";
        mDetected_Nom = "";
    }

    /**
     * Attribution des champs à un objet destination
     * @param to objet destination des champs
     */
    public void copyFieldsTo(MBStatusData to) {
        // The strings are shared between the two objects rather than duplicated. Strings are
        // immutable, so this is harmless.
        to.mDetection_EnCours = mDetection_EnCours;
        to.mDetection_Categorie = mDetection_Categorie;
        to.mDetected_Type = mDetected_Type;
        to.mDetected_MSN = mDetected_MSN;
        to.mDetected_Nom = mDetected_Nom;
    }

    /**
     * Est ce que l'on a un produit détecté?
     *
     * @return boolean
     */
    public boolean estProduitDetecte()
    {
        // A product counts as detected if any one of type, name or serial is non-empty. A null
        // field set through a setter throws NullPointerException here.
        return (!mDetected_Type.equals("") || !mDetected_Nom.equals("") || !mDetected_MSN.equals(""));
    }
}
