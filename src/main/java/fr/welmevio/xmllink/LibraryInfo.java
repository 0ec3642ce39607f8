/*
 * Returns this library's fixed name and version strings.
 */
package fr.welmevio.xmllink;

public class LibraryInfo {
    static public String getName() {
        return "XMLLink";
    }

    static public String getVersion() {
        return "1.0";
    }
}
