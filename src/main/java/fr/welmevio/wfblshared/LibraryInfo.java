/*
 * Reports a fixed library name and version string.
 */
package fr.welmevio.wfblshared;

public class LibraryInfo
{
	public static String getName()
	{
		return "WFBLShared";
	}

	public static String getVersion()
	{
		return "1.0";
	}
}
