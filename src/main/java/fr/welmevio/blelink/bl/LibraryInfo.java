/*
 * Returns this library's name and version as fixed strings from static getters.
 */
package fr.welmevio.blelink.bl;

public class LibraryInfo {
    public static String getName(){
        return "BLELink";
    }
    public static String getversion(){
        return "1.2";
    }

}
