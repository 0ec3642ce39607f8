/*
 * Holds an association flag, defaulting to association, and eight string slots that all start
 * empty rather than null.
 */
package fr.welmevio.httplink;

public class CommandeAssociation {
    public boolean mbAssociation;
    public String[] mTblAssocieDissocie;

    public CommandeAssociation(){
        mbAssociation = true;
        mTblAssocieDissocie = new String[8];
        for(int i=0; i< mTblAssocieDissocie.length; i++){
            mTblAssocieDissocie[i] = "";
        }
    }
}
