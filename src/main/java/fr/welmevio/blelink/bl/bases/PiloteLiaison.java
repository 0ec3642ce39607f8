package fr.welmevio.blelink.bl.bases;

public class PiloteLiaison
{
    //################ ATTRIBUS ################

    // Variables de fonctionnement MODBUS sur le maître
    public 		short 		msNbReemissions;	// Nombre de réémission avant abandon sur le maître
    public		int			mCleSecurite;

    //################ CONSTRUCTEUR ################

    public PiloteLiaison()
    {
        msNbReemissions = 2;
        mCleSecurite = 0;
    }

    /**
     * Copy constructor; pFrom must not be null.
     */
    public PiloteLiaison(PiloteLiaison pFrom)
    {
        msNbReemissions = pFrom.msNbReemissions;
        mCleSecurite = pFrom.mCleSecurite;
    }
}
