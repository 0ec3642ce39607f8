/*
 * Holds one site's name and GID and converts them to and from a JSON object with the keys "Site"
 * and "Gid".
 */
package fr.welmevio.solemwf;

import org.json.JSONException;
import org.json.JSONObject;

public class Site {
    private static final String JSON_CTES_SITE = "Site";
    private static final String JSON_CTES_GID = "Gid";

    private String mName;
    private String mGID;

	public Site() {
    }

    public Site(String name, String gid) {
        mName = name;
        mGID = gid;
    }

    public String getName() { return mName; }
    public void setName(String value) { mName = value; }

    public String getGID() { return mGID; }
    public void setGID(String value) { mGID = value; }
    
    public JSONObject jsonEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(JSON_CTES_SITE, mName);
            jo.put(JSON_CTES_GID, mGID);
        }
        catch (JSONException je)
        {
            // Rethrown unchecked, so callers need no try block.
            throw new RuntimeException(je);
        }
        return jo;
    }

    /**
     * Both keys are required, and a missing key throws RuntimeException; if only "Gid" is missing,
     * the name has already been overwritten.
     */
    public void jsonDecode(JSONObject jo) {
        try {
            this.mName = jo.getString(JSON_CTES_SITE);
            this.mGID = jo.getString(JSON_CTES_GID);
        }
        catch (JSONException je)
        {
            throw new RuntimeException(je);
        }
    }

}
