/*
 * Declares an empty utility class that has no members.
 */
package fr.welmevio.xmllink;

public class Utils {

    }
