package fr.welmevio.blelink.bl.bases;

import fr.welmevio.wfblbases.SuiviErreurs;

/**
 * A received frame; its stored length excludes the 2 trailing checksum bytes.
 */
public class MessageRecu
{
    //region Declarations
    public String 	TAG = MessageRecu.class.getSimpleName();

    // Messages globaux
    private int 			mLng;

    // TABLEAU DE STOCKAGE
    private byte[]        	mTblMess = new byte[20];
    //endregion
    //region Constructeur
    public MessageRecu()
    {
        initialisation();   // Mettre à jour les données de base
    }
    //endregion
    //region Fonctions Bases
    /**
     * Mettre à zéro les informations du message
     */
    public void initialisation()
    {
        mLng = 0;
    }

    /**
     * Charger une trame créée dans la classe
     */
    public void charge(int lng, byte[] trame)
    {
        try
        {
            // Chargement. Longueur sans les 2 octets de Checksum
            mLng = lng - 2;
            for (int i = 0; i < mLng; i++) mTblMess[i] = trame[i];
        } catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "Charge", ex, 0);}
    }

    /**
     * Savoir si le message devant être lu correspond au type attendu
     * @param yCode Le type de mesage attendu.
     * @return 0: Aucun message 1: Oui, le message correspond 2: Non, ce n'est pas le cas
     */
    public short aLire(byte yCode)
    {
        short 	sRlt = 0;

        try
        {
            // Par défaut regarde le 1er octet
            if (mLng > 0)
            {
                // The first byte is the message code.
                if (mTblMess[0] == yCode) sRlt = 1;
                else sRlt = 2;
            }
        } catch (Exception ex) {SuiviErreurs.traiteErreurClassique(TAG, "ALire", ex, 0);}

        return sRlt;
    }

    /**
     * Récupérer les données (A REVOIR EN FONCTION DU CODE)
     * @param datas Tableau recevant les données, sans les 2 premiers octets du message
     */
    public void donneDatas(byte [] datas)
    {
        try
        {
            // Copies bytes 2 up to mLng-1, so datas needs at least mLng-2 slots.
            for(int i = 2; i < mLng; i++) datas[i-2] = mTblMess[i];
        }
        catch (Exception ex){SuiviErreurs.traiteErreurClassique(TAG, "DonneDatas", ex, 0);}
    }
    //endregion
}
