/*
 * Holds the parent's ordered list of steps and drives them by index. ajoutTraitement creates a
 * step from its code, and commandeUnTraitement launches step ind when the previous result allows
 * it. DatasRecues and FinTraitement forward the data-received and end events to the step at the
 * same index. Completion is reported through the shared SuiviExecutionTraitement flag and through
 * the result codes returned to the caller. Errors are logged to SuiviErreurs instead of thrown.
 */
package fr.welmevio.xmllink.bases;

import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.xmllink.traitements.Trt_Identification;

import java.util.ArrayList;

public class ListeTraitements {
    public String TAG = ListeTraitements.class.getSimpleName();
    private XML_BaseMaitreActions mParent;

    private ArrayList<BaseTraitements> mTraitements;

    public ListeTraitements(XML_BaseMaitreActions Parent)
    {
        mParent = Parent;
        mTraitements = new ArrayList<BaseTraitements>();
    }

    public void razTraitements() { mTraitements.clear();
    }

    private boolean traitementDefini()
    {
        return (mTraitements.size() > 0 );
    }

    /**
     * Only code 1 is known, and it builds a Trt_Identification; any other code adds nothing.
     */
    public void ajoutTraitement( int codeTrt )
    {
        try {
            BaseTraitements NewTrt = null;
            switch (codeTrt) {
                case 1:
                    NewTrt = new Trt_Identification(mParent);
                    break;
            }
            if (NewTrt != null) {
                mTraitements.add(NewTrt);
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "ajoutTraitement", ex, 0);
        }
    }
    /**
     * Returns the result code of step ind, or 10 when ind is past the end. A negative ind throws
     * inside the method, is logged, and also gives 10.
     */
    public int resultatsDernierTraitement(int ind) {
        int Rlt = 10;
        try {
            if( ind < mTraitements.size() ) {
                Rlt = mTraitements.get(ind).getCodeResultat();
            }
        }
        catch( Exception ex  ) {
            SuiviErreurs.traiteErreurClassique( TAG , "resultatsDernierTraitement" , ex, 0 );
        }
        return Rlt;
    }
    public boolean traitementAExecuter(int ind)
    {
        return (ind < mTraitements.size() );
    }

    /**
     * Returns the most recently added step, or null when the list is empty.
     */
    public BaseTraitements getLastCharged()
    {
        return ( (mTraitements.size() > 0 ) ? mTraitements.get(mTraitements.size()-1) : null );
    }

    /**
     * Searches from the newest step backwards, so when several steps share a code the last one
     * added is returned. Returns null when none matches.
     */
    public BaseTraitements getParCodeTraitement(short sCode) {
        BaseTraitements Rlt = null;
        try {
            if( mTraitements.size() > 0 ) {
                for( int i = mTraitements.size()-1 ; i>= 0 ; i-- ) {
                    if( mTraitements.get(i).getCodeTraitement() == sCode ) {
                        Rlt =  mTraitements.get(i);
                        break;
                    }
                }
            }
        }
        catch( Exception ex  ) {
            SuiviErreurs.traiteErreurClassique( TAG , "getParCodeTraitement" , ex, 0 );
        }
        return Rlt;
    }

    /**
     * With an empty list, the run is marked finished and 1 is returned. With steps, a previous
     * result of 1 launches step ind and is passed back unchanged; any other previous result marks
     * the run finished and returns 13. For example, a previous result of 0 gives 13 without
     * launching anything.
     */
    public int commandeUnTraitement(int ind, SuiviExecutionTraitement suiviExecution, int ResultatDernierTraitement)
    {
        int Resultat = ResultatDernierTraitement;
        try {
            if( traitementDefini() )
            {
                if ( ResultatDernierTraitement == 1 )
                {
                    mTraitements.get(ind).lanceTraitement();
                }
                else
                {
                    suiviExecution.mbFinTraitements = true;
                    Resultat = 13;
                }
            }
            else {
                suiviExecution.mbFinTraitements = true;
                Resultat = 1;
            }
        }
        catch( Exception ex  ) {
            SuiviErreurs.traiteErreurClassique( TAG , "commandeUnTraitement" , ex, 0 );
        }
        return( Resultat );
    }

    /**
     * ind must be a valid index; otherwise get throws and the error is only logged.
     */
    public void DatasRecues( int ind )
    {
        try
        {
            mTraitements.get(ind).DonneesRecues();
        }
        catch( Exception ex  ) {
            SuiviErreurs.traiteErreurClassique( TAG , "DatasRecues" , ex, 0 );
        }
    }

    public void FinTraitement( int ind )
    {
        try
        {
            mTraitements.get(ind).FinTraitement();
        }
        catch( Exception ex  ) {
            SuiviErreurs.traiteErreurClassique( TAG , "FinTraitement" , ex, 0 );
        }
    }


    private boolean interrompTraitementEnCours() {
        return false;
    }

    public void stopAction() {
    }
}
