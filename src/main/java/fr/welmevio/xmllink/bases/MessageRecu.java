/*
 * Builds up a reply received in chunks as a UTF-8 string and tells when it is complete. Liaison
 * calls charge for each chunk and then aLire, and initialisation empties the buffer.
 */
package fr.welmevio.xmllink.bases;

import fr.welmevio.wfblbases.SuiviErreurs;

public class MessageRecu {
    private String mMessage ;
    public String TAG = MessageRecu.class.getSimpleName();
    public MessageRecu()
    {
        initialisation();
    }
    public void initialisation()
    {
        mMessage = "";
    }
    public void charge( int lng, byte[] trame )
    {
        try {
            // Only the first lng bytes of trame are decoded and appended.
            mMessage = mMessage + new String(trame,0,lng,"UTF-8");
        }
        catch( Exception ex  ) {
            SuiviErreurs.traiteErreurClassique( TAG , "Charge" , ex, 0 );
        }
    }
    public boolean aLire()
    {
        boolean bRlt = false;
        // The check compares the last six characters, ignoring case. Below six characters
        // substring throws, the error is logged and false is returned.
        try {
            // le message est complet quand il se termine par la balise fermante wfbe
            if (mMessage.substring(mMessage.length() - 6).equalsIgnoreCase("/wfbe>"))
            {
                bRlt = true;
            }
        }
        catch( Exception ex  ) {
            SuiviErreurs.traiteErreurClassique( TAG , "aLire" , ex, 0 );
        }
        return bRlt;
    }
    public String donneDatas() {
      return mMessage;
    }
}
