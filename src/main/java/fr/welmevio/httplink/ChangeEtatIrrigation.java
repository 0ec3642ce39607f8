/*
 * Holds an irrigation on/off request and a rain delay, defaulting to on with no delay; the fields
 * are public and set directly.
 */
package fr.welmevio.httplink;

public class ChangeEtatIrrigation {
    public boolean mbON;
    public int mRainDelay;


    // ======================================================================================================
    // le constructeur
    // ======================================================================================================
    public ChangeEtatIrrigation(){
        mbON = true;
        mRainDelay = 0;
    }


}
