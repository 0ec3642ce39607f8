/*
 * Exposes the library's fixed name and version as constant strings.
 */
package fr.welmevio.wfblbases;

public class LibraryInfo {
    public static String getName() {
        return "WFBLBases";
    }
    public static String getVersion() {
        return "1.0";
    }
}
