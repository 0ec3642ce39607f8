package fr.welmevio.xmllink.bases;

/**
 * Set to true by ListeTraitements when the run of steps ends.
 */
public class SuiviExecutionTraitement {
    // cette class retourne l'etat final d'execution de tous les traitements.
    public boolean mbFinTraitements;

    public SuiviExecutionTraitement()
    {
        mbFinTraitements = false ;
    }
}
