package fr.welmevio.blelink.bl.bases;

import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * One outgoing frame with its state: 0 free, 1 to be sent, 2 waiting for an acknowledgement. It
 * also holds its retry count and its timeout in seconds.
 */
public class MessageAEmettre
{
    //region Declarations
    public String 	TAG = MessageAEmettre.class.getSimpleName();

    private short 		msRefNbEnv = 2;
    // Traitements globaux
    private byte 		myEt;
    private short 		msNbEnv;
    private int 		mValHTps;
    private long 		mlCptHtps;
    private int 		mLng;
    // Tableau de stockage
    private byte[] 		mTblMess = new byte[20];
    //endregion
    //region Constructeur
    public MessageAEmettre()
    {
        initialisation();   // Mettre à jour les données de base
    }
    //endregion
    //region Getteurs/setteurs
    /**
     * Retourner le nombre de valeurs du message
     */
    public int getLng()
    {
        return mLng;
    }
    //endregion
    //region Traitements du message
    /**
     * Initialiser les données de stockage du message
     */
    public void initialisation()
    {
        myEt = 0;
        msNbEnv = msRefNbEnv;
        mValHTps = 0;
        mLng = 0;
    }

    /**
     * Changer le nombre de reprises pour l'émission des trames
     * @param sNb Nombre de reprise maximales
     */
    public void changeReferenceReemissions(short sNb)
    {
        try
        {
            // Only 1 or 2 sends are accepted; other values are ignored. An accepted value resets
            // the message.
            if((sNb >= 1) && (sNb <= 2))
            {
                msRefNbEnv = sNb; initialisation();
            }
        }
        catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "ChangeReferenceReemissions", ex, 0);}
    }

    public boolean estDisponible()
    {
        // 0 : libre
        return myEt == 0;
    }

    /**
     * Charger une trame à émettre
     */
    public void charge(int lng, int valHtps, byte[] trame)
    {
        try
        {
            myEt = 1;
            mLng = lng; mValHTps = valHtps;
            // Any overflow of trame or of the buffer is caught and only logged, leaving the state
            // at 1.
            for(int i = 0; i < lng; i++) mTblMess[i] = trame[i];
            checksum();
        }
        catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "Charge", ex, 0);}
    }

    /**
     * Charger une trame à émettre sans ajout de Checksum
     */
    public void chargeNG(int lng, int valHtps, byte[] trame)
    {
        try
        {
            myEt = 1;
            mLng = lng; mValHTps = valHtps;
            for(int i = 0; i < lng; i++) mTblMess[i] = trame[i];
        }
        catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "Charge", ex, 0);}
    }

    /**
     * Calculer le Checksum de la trame
     */
    private void checksum()
    {
        int 		CK=0;
        int			i, octet;

        try
        {
            for(i = 0; i < mLng; i++)
            {
                // Bytes are summed as unsigned values. For example, bytes 0xFF and 0x02 give 257,
                // which is appended as 01 01.
                octet = mTblMess[i]; octet = 0xFF & octet;
                CK += octet;
            }

            // Checksum ajouté en fin de trame : octet de poids faible puis octet de poids fort
            mTblMess[mLng] = (byte) (CK%256); mLng++;
            mTblMess[mLng] = (byte) (CK/256); mLng++;
        }
        catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "Checksum", ex, 0);}
    }

    /**
     * Traitement des n tentatives possibles d'émission de la trame
     * @return True s'il reste encore des tentatives d'émission
     */
    public boolean gereReemissions()
    {
        boolean 	bRlt = false;
        long 		lValeurHrsTps;

        try
        {
            // msNbEnv counts the sends still allowed, including the first one, so a reference of 2
            // gives one retry.
            if (msNbEnv > 0) msNbEnv--;
            if (msNbEnv == 0)
            {
                initialisation();
                bRlt = false;
            }
            else
            {
                // Charge à émettre avec nouvel horaire
                lValeurHrsTps = mValHTps * 1000;
                myEt = 1;
                mlCptHtps = System.currentTimeMillis(); mlCptHtps += lValeurHrsTps;
                bRlt = true;
            }
        }
        catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "GereReemissions", ex, 0);}

        return bRlt;
    }

    /**
     * Traiter l'attente d'acquittement
     * @return 0: Toujours en attente, 1: Nouvelle tentative, 2: Echec final
     */
    public short traiteAttenteAcquit()
    {
        short 	  sRlt = 0;
        Boolean   bRet;

        try
        {
            // A timeout is only checked while an acknowledgement is awaited (state 2).
            if((myEt == 2)  && (mlCptHtps < System.currentTimeMillis()))
            {
                bRet = gereReemissions();
                if (bRet) sRlt = 1;
                else
                {
                    sRlt = 2;
                    initialisation();
                }
            }
        }
        catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "TraiteAttenteAcquit", ex, 0);}

        return sRlt;
    }

    /**
     * Détecter si la trame est à envoyer
     */
    public boolean bAEmettre()
    {
        return (myEt == 1);
    }

    /**
     * Lire la trame
     * @param message Tableau des octets à envoyer
     * @return La taille du message à envoyer
     */
    public int lit(byte[] message)
    {
        // The destination array must hold at least getLng() bytes.
        for(int i = 0; i < mLng; i++) message[i] = mTblMess[i];
        return mLng;
    }

    /**
     * Traiter le départ d'une émission
     */
    public void traiteDepart()
    {
        long lValeurHrsTps;

        try
        {
            // Changement d'état : attente d'acquittement
            lValeurHrsTps = mValHTps * 1000;
            mlCptHtps = System.currentTimeMillis(); mlCptHtps += lValeurHrsTps;
            myEt = 2;
        }
        catch(Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "TraiteDepart", ex, 0);}
    }
    //endregion
}
