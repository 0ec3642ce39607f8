package fr.welmevio.wfblbases;

import android.content.Context;

/**
 *  Singleton permettant toute classe :
 *  -de recuperer le context de l'application
 *  -de disposer de la chaine qui permet de chercher une ressource nommee dans R.
 * */
public class ApplicationStringSingleton {
    /**
     * Both fields start null, so setContextApp and setPackageNameApp must run before any lookup or
     * every call falls back to the name itself.
     */
    private static Context mContextApp = null;
    private static String  mPackageNameApp = null;

    public static void setContextApp(Context aContextApp) {
        mContextApp = aContextApp;
    }

    public static void setPackageNameApp (String aPackageNameApp) {
        mPackageNameApp = aPackageNameApp;
    }

    // Renvoie la chaine de ressource nommee aString, ou aString si elle est introuvable
    public static String getStringResourceByName(String aString) {
        String ret = aString;
        try {
            // An unknown name yields id 0 and getString(0) throws, so the catch returns aString
            // unchanged; a null context is caught the same way.
            int resId = mContextApp.getResources().getIdentifier(aString, "string", mPackageNameApp);
            ret = mContextApp.getString(resId);
        } catch (Exception e) {
        }
        return ret;
    }
}
