/*
 * Builds a manual irrigation command as an action code plus its arguments: 0 stop, 1 test, 2
 * station, 3 programme, 4 fault acknowledgement. Each method sets only its own fields, so values
 * from earlier calls stay in the others.
 */
package fr.welmevio.httplink;

public class CommandeManuelleIrrigation {
    public int mAction;
    public int mStation;
    public int mProgramme;
    public int mDuree;

    public CommandeManuelleIrrigation(){
        mAction    = 0;
        mDuree     = 0;
        mProgramme = 0;
        mStation   = 0;
    }


    public void testDemande(int duree){
        mAction    = 1;
        mDuree     = duree;
    }


    public void manuelStationDemande(int indStation, int duree){
        mAction  = 2;
        // Station indexes are stored 1-based, so index 0 is sent as station 1; acquitDefautVoie
        // does the same.
        mStation = indStation+1;
        mDuree   = duree;
    }


    public void manuelProgrammeDemande(int programme){
        mAction    = 3;
        mProgramme = programme;
    }


    public void acquitDefautVoie(int Station){
        mAction  = 4;
        mStation = Station+1;
    }


    public void arretDemande(){
        mAction = 0;
    }


}
