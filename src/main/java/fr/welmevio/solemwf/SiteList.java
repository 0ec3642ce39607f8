/*
 * Keeps an ordered list of Site objects, looks them up by GID or by name, and writes or reads them
 * as a "Sites" JSON array inside a caller's object.
 */
package fr.welmevio.solemwf;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection de sites
 * 
 */
public class SiteList {
    private static final String JSON_CTES_SITES = "Sites";
    
    /**
     * Public and directly mutable; nothing prevents two sites with the same GID or the same name.
     */
    public ArrayList<Site> mList = new ArrayList<Site>();

    /**
     * Linear scan, as in the two lookups below; with duplicates the first match wins, and no match
     * gives false or null.
     */
    public boolean isGIDExist(String GID) {
        boolean ret = false;
        for (Site s : mList) {
            if (s.getGID().equals(GID)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public Site getSiteFromGID(String siteGID) {
        Site site = null;
        for (Site s : mList) {
            if (s.getGID().equals(siteGID)) {
                site = s;
                break;
            }
        }
        return site;
    }

    
    public Site getSiteFromName(String siteName) {
        Site site = null;
        for (Site s : mList) {
            if (s.getName().equals(siteName)) {
                site = s;
                break;
            }
        }
        return site;
    }

    /**
     * A JSONException is dropped without notice, leaving jo without the Sites key.
     */
    public void jsonEncode(JSONObject jo) {
        try {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < mList.size(); i++) {
                ja.put(mList.get(i).jsonEncode());
            }
            jo.put(JSON_CTES_SITES, ja);
        }
        catch (JSONException e) {}
    }

    /**
     * Appends to the current list without clearing it, so decoding twice duplicates entries. A
     * missing array or a bad entry throws RuntimeException, and entries decoded before it stay in
     * the list.
     */
    public void jsonDecode(JSONObject jo) {
        try {
            JSONArray ja = jo.getJSONArray(JSON_CTES_SITES);
            for (int i = 0; i < ja.length(); i++) {
                Site site = new Site();
                site.jsonDecode((JSONObject) ja.get(i));
                mList.add(site);
            }
        }
        catch (JSONException je)
        {
            throw new RuntimeException(je);
        }

    }
}
