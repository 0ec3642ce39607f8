/*
 * Gives the library's fixed name and version. getFWversions joins the resource entry names of five
 * bundled raw firmware files into one newline-separated string; the names come from R, so renaming
 * a raw file changes this text.
 */
package fr.welmevio.httplink;

import android.content.Context;

public class LibraryInfo {
    public static String getName() {
        return "HTTPLink";
    }

    public static String getVersion() {
        return "1.0";
    }

	public static String getFWversions(Context context){
		return String.format("%s\n%s\n%s\n%s\n%s", 
				context.getResources().getResourceEntryName(R.raw.wf_is_4_2_5_app1).toString(),
				context.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_eu_app1).toString(),
				context.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_us_app1).toString(),
				context.getResources().getResourceEntryName(R.raw.wf_ol_4_2_5_app1).toString(),
				context.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9).toString());
		
	}
}
