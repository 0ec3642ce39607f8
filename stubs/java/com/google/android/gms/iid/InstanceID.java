// Stand-in for the Google Play services Instance ID library class of the same name, which is not
// served, for this project's build. Tokens are made locally: a random UUID per sender and scope,
// kept in SharedPreferences so the same token comes back until the app data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.InstanceID";

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Extras are ignored and no IOException is ever thrown here, whereas the library asks a
        // server and throws on failure.
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
