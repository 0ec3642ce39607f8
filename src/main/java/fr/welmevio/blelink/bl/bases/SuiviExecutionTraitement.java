/*
 * Holds one public boolean flag, false until a caller sets it.
 */
package fr.welmevio.blelink.bl.bases;

public class SuiviExecutionTraitement
{
    //region Declarations
    public boolean 		mbFinTraitements = false;
    //endregion
}
