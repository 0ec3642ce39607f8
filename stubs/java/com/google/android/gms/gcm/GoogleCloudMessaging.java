// Stand-in for the Google Play services GCM library class of the same name, which is not served,
// for this project's build.
package com.google.android.gms.gcm;

/**
 * Only the scope constant; no messaging methods.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
