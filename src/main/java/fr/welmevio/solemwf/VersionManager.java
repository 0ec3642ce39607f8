/*
 * Decides, from a product's model data (type, output count and major, minor and build software
 * version), whether its firmware must be updated and whether the app holds a newer one.
 * isUpdateAvailable sends types for which Product.isBluetooth is true to isBleUpdateAvailable,
 * which compares against a version string from BLDFU.donneVersions. Other types go to
 * isWfUpdateAvailable, which compares against the triple from getWFVersionAvailableForType. Every
 * check reads prod.mMD directly and catches any exception, so a failing lookup or parse answers
 * false rather than throwing. isUpdateObligatory does not depend on what is bundled and only tests
 * fixed version ranges per type.
 */
package fr.welmevio.solemwf;

import android.content.Context;

import fr.welmevio.solemwf.com.BLDFU;
import fr.welmevio.wfblshared.Product;

public class VersionManager {

    /**
     * Answers true whatever product and name are given.
     */
    public static boolean mustAskForUpdate(Context context, Product prod, String iName) {
        return true;
    }

    /**
     * Bluetooth types are always obligatory. Each other listed type has its own set of versions
     * that force an update, and an unlisted type answers false.
     */
    public static boolean isUpdateObligatory(Context context, Product prod)
    {
        if (Product.isBluetooth(prod.mMD.getType())) {
            return true;
        }

        boolean ret = false;

        try {
            // For type 82, any version up to and including 1.1 forces an update: 0.9 and 1.1 do,
            // 1.2 does not.
            if (prod.mMD.getType() == 82)
            {
                if ((prod.mMD.getMajorVSoft() < 1) || ((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() <= 1)))
                {
                    ret = true;
                }
            }
            else if (prod.mMD.getType() == 18)
            {
                // With at most six outputs, exactly 1.12 or 1.13, or a 4.x below 4.2.5, is
                // obligatory; with more outputs only the 4.x range applies. Since && binds tighter
                // than ||, the last clause reads major == 4 and (minor < 2, or minor == 2 and
                // build < 5): 4.1.9 and 4.2.4 qualify, 4.2.5 does not.
                if (prod.mMD.getNbOut() <= 6) {
                    if (((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() == 12)) ||
                            ((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() == 13)) ||
                            (prod.mMD.getMajorVSoft() == 4) && ((prod.mMD.getMinorVSoft() < 2) ||
                                    ((prod.mMD.getMinorVSoft() == 2) && (prod.mMD.getBuildVSoft() < 5)))) {
                        ret = true;
                    }
                }
                else
                {
                    if ((prod.mMD.getMajorVSoft() == 4) && ((prod.mMD.getMinorVSoft() < 2) ||
                            ((prod.mMD.getMinorVSoft() == 2) && (prod.mMD.getBuildVSoft() < 5))))
                    {
                        ret = true;
                    }
                }
            }
            else if (prod.mMD.getType() == 67)
            {
                // Type 67 forces exactly 1.13, exactly 1.14, and the same 4.x-below-4.2.5 range.
                if (((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() == 13)) ||
                        ((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() == 14)) ||
                        (prod.mMD.getMajorVSoft() == 4) && ((prod.mMD.getMinorVSoft() < 2) ||
                                ((prod.mMD.getMinorVSoft() == 2) && (prod.mMD.getBuildVSoft() < 5))))
                {
                    ret = true;
                }
            }
            else if (prod.mMD.getType() == 1)
            {
                // Types 1 and 9 share one rule, exactly 1.17 or 4.x below 4.2.5, while
                // getWFVersionAvailableForType offers 4.2.6 for them, so a 4.2.5 device is offered
                // that version but not forced to take it.
                if (((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() == 17)) ||
                        ((prod.mMD.getMajorVSoft() == 4) && ((prod.mMD.getMinorVSoft() < 2) ||
                                ((prod.mMD.getMinorVSoft() == 2) && (prod.mMD.getBuildVSoft() < 5)))))
                {
                    ret = true;
                }
            }
            else if (prod.mMD.getType() == 9)
            {
                if (((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() == 17)) ||
                        ((prod.mMD.getMajorVSoft() == 4) && ((prod.mMD.getMinorVSoft() < 2) ||
                                ((prod.mMD.getMinorVSoft() == 2) && (prod.mMD.getBuildVSoft() < 5)))))
                {
                    ret = true;
                }
            }
        } catch(Exception e) {

        }

        // Stays false for unlisted types and when reading the model data throws.
        return ret;
    }

    /**
     * Only dispatches; the result is whatever the Bluetooth or WF comparison returns.
     */
    public static boolean isUpdateAvailable(Context context, Product prod, String iName)
    {
        boolean ret = false;

        if (Product.isBluetooth(prod.mMD.getType())) {
            ret = isBleUpdateAvailable(context, prod, iName);
        } else {
            ret = isWfUpdateAvailable(context, prod);
        }

        return ret;
    }

    /**
     * Parses the version held for this type and name as "major.minor.build"; a null string, fewer
     * than three parts or a non-number lands in the catch and gives false.
     */
    public static boolean isBleUpdateAvailable(Context context, Product prod, String iName) {
        boolean ret = false;

        try {
            String verBind = BLDFU.donneVersions(context, prod.mMD.getType(), iName);

            String[] tabVersionBin = verBind.split("\\.");

            int appMajor = Integer.valueOf(tabVersionBin[0]);
            int appMinor = Integer.valueOf(tabVersionBin[1]);
            int appBuild = Integer.valueOf(tabVersionBin[2]);

            // When all three device numbers are below 90, the comparison is ordered: device 1.3.9
            // against 1.4.0 gives true (3 < 4), while 1.5.0 gives false, because a newer device
            // falls through with ret unchanged.
            if ((prod.mMD.getMajorVSoft() < 90) && (prod.mMD.getMinorVSoft() < 90) && (prod.mMD.getBuildVSoft() < 90))
            {
                if (prod.mMD.getMajorVSoft() < appMajor)
                {
                    ret = true;
                }
                else if (prod.mMD.getMajorVSoft() == appMajor)
                {
                    if (prod.mMD.getMinorVSoft() < appMinor)
                    {
                        ret = true;
                    }
                    else if (prod.mMD.getMinorVSoft() == appMinor)
                    {
                        if (prod.mMD.getBuildVSoft() < appBuild)
                        {
                            ret = true;
                        }
                        else
                        {
                            ret = false;
                        }
                    }
                }
            }
            else if (((prod.mMD.getMajorVSoft() == appMajor) && (prod.mMD.getMinorVSoft() == appMinor) && (prod.mMD.getBuildVSoft() == appBuild)))
            {
                ret = false;
            }
            else
            {
                // If any device number is 90 or more, only an exact match counts as up to date;
                // any other value, higher or lower, is reported as an update, so 95.0.0 against
                // 1.4.0 gives true.
                ret = true;
            }
        } catch(Exception e) {

        }

        return ret;
    }

    /**
     * Applies a per-type minimum before looking up the bundled version; below it versionAvailable
     * stays null and the answer is false.
     */
    protected static boolean isWfUpdateAvailable(Context context, Product prod) {
        boolean ret = false;

        try {
            int [] versionAvailable = null;
            if (prod.mMD.getType() == 18)
            {
                // Type 18 with at most six outputs needs at least 1.12 (1.x with minor at least
                // 12, or any major above 1); with more outputs there is no minimum.
                if (prod.mMD.getNbOut() <= 6)
                {
                    if (((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() >= 12)) || (prod.mMD.getMajorVSoft() > 1))
                    {
                        versionAvailable = getWFVersionAvailableForType(context, prod.mMD.getType(), prod.mMD.getNbOut());
                    }
                }
                else
                {
                    versionAvailable = getWFVersionAvailableForType(context, prod.mMD.getType(), prod.mMD.getNbOut());
                }
            }
            else if (prod.mMD.getType() == 67)
            {
                // Type 67 needs at least 1.13, by the same "1.x with large enough minor, or major
                // above 1" test.
                if (((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() >= 13)) || (prod.mMD.getMajorVSoft() > 1))
                {
                    versionAvailable = getWFVersionAvailableForType(context, prod.mMD.getType(), prod.mMD.getNbOut());
                }
            }
            else if (prod.mMD.getType() == 1)
            {
                // Types 1 and 9 each need at least 1.17.
                if (((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() >= 17)) || (prod.mMD.getMajorVSoft() > 1))
                {
                    versionAvailable = getWFVersionAvailableForType(context, prod.mMD.getType(), prod.mMD.getNbOut());
                }
            }
            else if (prod.mMD.getType() == 9)
            {
                if (((prod.mMD.getMajorVSoft() == 1) && (prod.mMD.getMinorVSoft() >= 17)) || (prod.mMD.getMajorVSoft() > 1))
                {
                    versionAvailable = getWFVersionAvailableForType(context, prod.mMD.getType(), prod.mMD.getNbOut());
                }
            }

            // Compares major, then minor, then build, and sets true only when the device is
            // strictly older. Device 4.2.4 against {4,2,5} reaches the build test, and 4 < 5 gives
            // true; 4.2.5 or 4.3.0 leaves false. The array must hold at least three entries.
            if (versionAvailable != null) {
                if (prod.mMD.getMajorVSoft() < versionAvailable[0])
                {
                    ret = true;
                }
                else
                {
                    if (prod.mMD.getMajorVSoft() == versionAvailable[0])
                    {
                        if (prod.mMD.getMinorVSoft() < versionAvailable[1])
                        {
                            ret = true;
                        }
                        else
                        {
                            if (prod.mMD.getMinorVSoft() == versionAvailable[1])
                            {
                                if (prod.mMD.getBuildVSoft() < versionAvailable[2])
                                {
                                    ret = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {

        }

        return ret;
    }

    /**
     * Maps a type, plus the output count for type 18, to the bundled firmware version as {major,
     * minor, build}. The triple is written in the code; the raw resource reference only decides,
     * through a non-empty entry name, whether it is returned. Unlisted types give null, which
     * isWfUpdateAvailable treats as no update.
     */
    public static int [] getWFVersionAvailableForType(Context context, int prodType, int nbOut) {
        int [] ret = null;

        if (prodType == 18)
        {
            // At most six outputs and more than six use different resources but report the same
            // {4,2,5}.
            if (nbOut <= 6)
            {
                String value = context.getResources().getResourceEntryName(R.raw.wf_is_4_2_5_app1);
                if (!value.isEmpty())
                {
                    ret = new int[] {4,2,5};
                }
            }
            else
            {
                String value = context.getResources().getResourceEntryName(R.raw.wf_is_912_4_2_5_app1);
                if (!value.isEmpty())
                {
                    ret = new int[] {4,2,5};
                }
            }
        }
        else if (prodType == 67)
        {
            String value = context.getResources().getResourceEntryName(R.raw.wf_ol_4_2_5_app1);
            if (!value.isEmpty())
            {
                ret = new int[] {4,2,5};
            }
        }
        else if (prodType == 1)
        {
            // Types 1 and 9 both report {4,2,6}, each gated by its own resource.
            String value = context.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_eu_app1);
            if (!value.isEmpty())
            {
                ret = new int[] {4,2,6};
            }
        }
        else if (prodType == 9)
        {
            String value = context.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_us_app1);
            if (!value.isEmpty())
            {
                ret = new int[] {4,2,6};
            }
        }

        return ret;
    }

}
