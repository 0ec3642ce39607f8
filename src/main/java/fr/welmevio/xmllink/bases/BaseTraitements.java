/*
 * Defines one processing step driven by an XML_BaseMaitreActions parent. The parent calls
 * lanceTraitement to start it, DonneesRecues when a reply has arrived and FinTraitement at the
 * end, and each of these runs a protected stage method that subclasses can override. The stages
 * notify the parent of the start and of the end, passing mCode, mResultatCode and
 * mResultatParametre. Shared helpers parse the wfbe and informations elements of a received XML
 * reply into the parent's mMDToUse and mGDToUse objects, and build a date and time attribute
 * string. The entry points and helpers with a body catch their own exceptions and report them to
 * SuiviErreurs instead of throwing.
 */
package fr.welmevio.xmllink.bases;

import fr.welmevio.wfblbases.SuiviErreurs;

import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;

public class BaseTraitements {
    public String TAG = BaseTraitements.class.getSimpleName();
    // Membres prives
    private boolean mbFirstE1 = true;
    // Membres protégés
    protected XML_BaseMaitreActions mParent;
    /**
     * Identifies the kind of step. ListeTraitements looks steps up by this value, and it is sent
     * with both parent notifications. It defaults to 1.
     */
    protected int mCode ;
    /**
     * Stays 0 until etape1 runs and then becomes 1. ListeTraitements reads it, and 1 is the
     * previous result that commandeUnTraitement requires before launching a step.
     */
    protected int mResultatCode ;
    protected int mResultatParametre;
    protected int mVHrsTps;

    public BaseTraitements(XML_BaseMaitreActions Parent)
    {
        mParent = Parent;
        mCode = 1;
        mResultatCode = 0 ;

        mResultatParametre = 0;

        mVHrsTps = 5;
    }
    public int getCodeResultat(){return mResultatCode;}
    public int getCodeTraitement(){return mCode;}

    /**
     * initialiseDonnees runs before the first stage so a subclass can prepare its data. An
     * exception from either one is logged and swallowed.
     */
    public void lanceTraitement() {
        try {
            initialiseDonnees();
            etape1InitialiseTraitement();
        }
        catch( Exception ex  ) {
            SuiviErreurs.traiteErreurClassique( TAG , "lanceTraitement" , ex, 0 );
        }
    }

    /**
     * Called once the parent has received data. The default wait stage does nothing, so a subclass
     * overrides etape2AttendFinTraitement to use the reply.
     */
    public void DonneesRecues() {
        try {
            etape2AttendFinTraitement();
        }
        catch( Exception ex  ) {
            SuiviErreurs.traiteErreurClassique( TAG , "DonneesRecues" , ex, 0 );
        }
    }
    protected void etape1InitialiseTraitement()
    {
        try {
            // Later calls skip the notification but still set the result to 1.
            if( mbFirstE1 && mParent != null ) {
                mParent.notifieDebutTraitement(mCode);
            }
            mbFirstE1 = false;
            mResultatCode = 1 ;
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique( TAG , "etape_1_InitialiseTraitement", ex, 0 );
        }
    }

    protected void etape2AttendFinTraitement(){}

    public void FinTraitement() {
        try {
            etape3FinTraitement();
        }
        catch( Exception ex  ) {
            SuiviErreurs.traiteErreurClassique( TAG , "FinTraitement" , ex, 0 );
        }
    }
    protected void etape3FinTraitement()
    {
        try {
            // The end notification carries the code, the result code and the result parameter.
            // signaleUneFinTraitement then tells the parent that one step has finished.
            mParent.notifieFinTraitement(mCode,mResultatCode,mResultatParametre);
            if( mParent != null ) {
                mParent.signaleUneFinTraitement();
            }
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique( TAG , "etape_3_FinTraitement", ex, 0 );
        }
    }
    /**
     * Builds attribute text of the form date="YYYY-MM-DD" heure="HH:MM:SS" from the device clock,
     * followed by a space. On failure it returns an empty string.
     */
    protected String donneDateHeure() {
        String dhText = "";
        try {
            Calendar now = Calendar.getInstance();
            // Calendar months start at 0, hence the +1.
            dhText = String.format("date=\"%04d-%02d-%02d\" heure=\"%02d:%02d:%02d\" "
                    , now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1, now.get(Calendar.DAY_OF_MONTH)
                    , now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        }
        catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique( TAG , "donneDateHeure" , ex, 0 );
        }
        return dhText;
    }
    /**
     * Empty hooks for subclasses that decode binary frames; the base class does nothing with the
     * bytes.
     */
    protected void decodeTrameEtatIrrigation(byte[] data){}
    protected void DecodeDatasIrrigation_TrameType1(byte[] dataRec, int iPgm){}
    /**
     * Reads the attributes of the wfbe element. numeroserie becomes the serial number of mMDToUse,
     * and date and heure are joined with a T into the current date-time of mGDToUse. A missing
     * date or heure stays empty, so with neither present the stored value is just "T". Any other
     * attribute is ignored.
     */
    protected void decodeElementWFBE(XmlPullParser xpp)
    {
        try {
            String date = "";
            String heure = "";

            for( int i=0; i < xpp.getAttributeCount(); i++ ) {
                if( xpp.getAttributeName(i).equals("numeroserie")) {
                    String mSN = xpp.getAttributeValue(i);
                    mParent.mMDToUse.setSN(mSN);
                }
                else if( xpp.getAttributeName(i).equals("date")) {
                    date = xpp.getAttributeValue(i);
                }
                else if( xpp.getAttributeName(i).equals("heure")) {
                    heure =  xpp.getAttributeValue(i);
                }
            }
            mParent.mGDToUse.setDateHeureCourante( date + "T" + heure);
        }
        catch( Exception ex) {
            SuiviErreurs.traiteErreurClassique( TAG , "decodeElementWFBE", ex, 0 );
        }
    }
    /**
     * Copies the informations attributes into mMDToUse and mGDToUse. type sets a numeric type and
     * an output count, adressemac, hardware and software fill device fields, and nom sets the
     * name. modewifi, ssid and securite are read but not stored. An exception ends the loop, so
     * attributes after the failing one are not applied.
     */
    protected void decodeElementInformations(XmlPullParser xpp)
    {
        try {
            for( int i=0; i < xpp.getAttributeCount(); i++ ) {
                if( xpp.getAttributeName(i).equals("type")) {
                    String util = xpp.getAttributeValue(i);
                    int nbOut;
                    // le dernier caractère du type donne le nombre de sorties
                    if ( util.contains("WF-OL") ) {
                        mParent.mMDToUse.setType(67);
                        nbOut = Integer.parseInt( util.substring(util.length() - 1));
                    }
                    else if ( util.contains("WF-MB-US") ) {

                        mParent.mMDToUse.setType(9);
                        nbOut = 0;
                    }
                    else if ( util.contains("WF-MB-EU") ) {
                        mParent.mMDToUse.setType(1);
                        nbOut = 0;
                    }
                    else if ( util.contains("WF-IP-EU") ) {
                        mParent.mMDToUse.setType(242);
                        nbOut = Integer.parseInt( util.substring(util.length() - 1));
                    }
                    else if ( util.contains("WF-IP-US") ) {
                        mParent.mMDToUse.setType(250);
                        nbOut = Integer.parseInt( util.substring(util.length() - 1));
                    }
                    else {
                        mParent.mMDToUse.setType(18);
                        nbOut = Integer.parseInt( util.substring(util.length() - 1));
                    }
                    mParent.mMDToUse.setNbOut(nbOut);
                }
                else if( xpp.getAttributeName(i).equals("adressemac")) {
                    String util = xpp.getAttributeValue(i);
                    mParent.mMDToUse.setAddress(util);
                }
                else if( xpp.getAttributeName(i).equals("nom")) {
                    String util = xpp.getAttributeValue(i);
                    mParent.mGDToUse.setName(util);
                }
                else if( xpp.getAttributeName(i).equals("hardware")) {
                    String util = xpp.getAttributeValue(i);
                    // Only the last character of the hardware value is kept, and an empty value
                    // throws here.
                    char c = util.charAt(util.length()-1);
                    mParent.mMDToUse.setIHard(c);
                }
                else if( xpp.getAttributeName(i).equals("software")) {
                    String util = xpp.getAttributeValue(i);
                    mParent.mMDToUse.setVSoft(util);
                }
                else if( xpp.getAttributeName(i).equals("modewifi")) {
                    xpp.getAttributeValue(i);
                }
                else if( xpp.getAttributeName(i).equals("ssid")) {
                    xpp.getAttributeValue(i);
                }
                else if( xpp.getAttributeName(i).equals("securite")) {
                    xpp.getAttributeValue(i);
                }
            }
        }
        catch( Exception ex) {
            SuiviErreurs.traiteErreurClassique( TAG , "decodeElementInformations", ex, 0 );
        }
    }

    /**
     * Hook called at the start of lanceTraitement; it is empty by default.
     */
    protected void initialiseDonnees(){}
}
